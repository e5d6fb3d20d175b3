/*
 * Drives Main.main with help, malformed and missing arguments, capturing what it prints through
 * Fixtures.output. It also checks that a password encrypted to hex with the public key reads back
 * through Config. With no arguments, main shows the bundled config and reads a yes or no from
 * System.in, which answer() supplies.
 */
package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	/**
	 * The prefix that every usage message is expected to start with.
	 */
	private static final String USAGE = "usage: java -jar certs.jar";

	@TempDir
	Path dir;

	private static String answer(String answer) throws Exception {
		InputStream in = System.in;
		// One answer line on stdin for main's prompt. The real stream is restored afterwards even
		// if main throws.
		System.setIn(new ByteArrayInputStream((answer + "\n").getBytes()));
		try {
			return Fixtures.output(() -> Main.main(new String[0]));
		} finally {
			System.setIn(in);
		}
	}

	@Test
	void helpPrintsUsageThenReadme() throws Exception {
		String help = Fixtures.output(() -> Main.main(new String[] {"--help"}));
		assertTrue(help.startsWith(USAGE));
		assertTrue(help.contains("KEY_CERTIFICATES"));
		assertTrue(help.contains("keystore path=hex password from -e"));
	}

	@Test
	void wrongCallsPrintUsage() throws Exception {
		// The three cases are -p without a file, an unknown option, and a stray extra argument.
		for (String[] args : new String[][] {{"-p"}, {"-x", "file"}, {"-p", "a.properties", "b"}})
			assertTrue(Fixtures.output(() -> Main.main(args)).startsWith(USAGE), String.join(" ", args));
	}

	@Test
	void noArgumentsShowsBundledConfigAndOnlyYesRunsIt() throws Exception {
		// 'n' prints the config and usage but never starts a check, while 'Yes' runs the check
		// with nothing configured.
		String no = answer("n");
		assertTrue(no.contains("EMAIL_HOST=localhost"));
		assertTrue(no.contains(USAGE));
		assertFalse(no.contains("No Keystores"));

		String yes = answer("Yes");
		assertTrue(yes.contains("EMAIL_HOST=localhost"));
		assertTrue(yes.contains("No Keystores or certificates provided"));
		assertFalse(yes.contains(USAGE));
	}

	@Test
	void encryptedPasswordIsDecryptedFromKeystoreFile() throws Exception {
		Fixtures.keyFiles(dir);
		String algorithm = new Config().getENCRYPTION_ALGORITHM();
		// The algorithm is the one a no-argument Config carries. A password containing '=' must
		// still come back whole from the lowercase hex.
		String hex = Services.encrypt("s3cret=pass", dir.resolve("public_key.der").toString(), algorithm);
		assertTrue(hex.matches("[0-9a-f]+"));
		Path keystores = Files.write(dir.resolve("keystores.properties"), ("app.p12=" + hex + "\n").getBytes());
		Config config = Fixtures.config(dir, "PUBLIC_KEYFILE=" + dir.resolve("public_key.der"),
				"PRIVATE_KEYFILE=" + dir.resolve("private_key.der"), "KEYSTORE_FILE=" + keystores);
		// The map is keyed by the path exactly as written in the file.
		assertEquals("s3cret=pass", config.getKEYSTORES().get("app.p12"));
	}
}

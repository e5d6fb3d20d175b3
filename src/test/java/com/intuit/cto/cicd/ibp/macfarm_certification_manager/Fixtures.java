package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test fixtures made at test time, relative to today: keystores and certificate files from keytool,
 * an RSA key pair as DER files, config files, and the output of a run.
 */
class Fixtures {

	interface Run {
		void run() throws Exception;
	}

	/** Adds a self-signed certificate under alias to the PKCS#12 keystore, valid from startdate (keytool's form) for days. */
	static String keystore(Path dir, String name, String password, String alias, String startdate, int days) throws Exception {
		String path = dir.resolve(name).toString();
		keytool("-genkeypair", "-keystore", path, "-storepass", password, "-alias", alias, "-dname", "CN=" + alias,
				"-keyalg", "EC", "-startdate", startdate, "-validity", String.valueOf(days));
		return path;
	}

	/** Writes the certificate of alias to a PEM file. */
	static String certificateFile(String keystore, String password, String alias, Path file) throws Exception {
		keytool("-exportcert", "-rfc", "-keystore", keystore, "-storepass", password, "-alias", alias, "-file", file.toString());
		return file.toString();
	}

	static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		// Uses the keytool of the JVM running the tests, so no PATH lookup is needed.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout. The whole output is read before waitFor, so a full pipe
		// cannot block the process. A nonzero exit throws with that output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0)
			throw new IllegalStateException(output);
	}

	/** Writes public_key.der (X.509) and private_key.der (PKCS#8) into dir. */
	static void keyFiles(Path dir) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		Files.write(dir.resolve("public_key.der"), pair.getPublic().getEncoded());
		Files.write(dir.resolve("private_key.der"), pair.getPrivate().getEncoded());
	}

	static Config config(Path dir, String... lines) throws Exception {
		// A unique temp name lets several configs share one test directory.
		Path file = Files.createTempFile(dir, "config", ".properties");
		Files.write(file, Arrays.asList(lines));
		return new Config(file.toString());
	}

	/** What run prints on System.out (and System.err, where the code prints its errors). */
	static String output(Run run) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush sends each println into the buffer at once.
		PrintStream capture = new PrintStream(buffer, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			run.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}
}

/*
 * Runs Session checks end to end against keystores and PEM files that Fixtures builds with keytool
 * relative to today. The tests assert on the printed status lines and on the mails a GreenMail
 * SMTPS server receives. Each test gets a fresh temp directory and a fresh mail server, started
 * before it and stopped after it, so the received messages belong to that test alone. config()
 * appends the mail host, port and two recipients to each test's own lines, so every run can send
 * mail. One test drives Certificate.checkCertExpiry directly across the threshold, and another
 * feeds unreadable keystores, a missing console and a closed port to show that the check carries
 * on.
 */
package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckTest {

	/**
	 * Milliseconds in a day, 86,400,000. The long literal makes 30 * DAY, which is 2,592,000,000,
	 * a long rather than an overflowing int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@TempDir
	Path dir;

	private MailServer mailServer;

	@BeforeEach
	void startMailServer() throws Exception {
		// A new server for each test, on a port picked when it starts, so received() counts only
		// this test's mails.
		mailServer = new MailServer();
	}

	@AfterEach
	void stopMailServer() throws Exception {
		mailServer.stop();
	}

	/** A config that mails through GreenMail's SMTPS server, with the given lines. */
	private Config config(String... lines) throws Exception {
		// The given lines come first. The three extra slots start null and are filled with the
		// mail settings below.
		String[] all = Arrays.copyOf(lines, lines.length + 3);
		all[lines.length] = "EMAIL_HOST=localhost";
		all[lines.length + 1] = "EMAIL_PORT=" + mailServer.port();
		all[lines.length + 2] = "EMAIL_RECIPIENTS=ops@example.test,admin@example.test";
		Config config = Fixtures.config(dir, all);
		// GreenMail's dummy SSL socket factory lets the SMTPS connection to the local test server
		// complete.
		config.setSOCKET_FACTORY_CLASS("com.icegreen.greenmail.util.DummySSLSocketFactory");
		return config;
	}

	@Test
	void checkPrintsEachStatusAndMailsEveryRecipientOfEachExpiringCertificate() throws Exception {
		// 'old' began 400 days ago and lasted 100 days, so it expired 300 days ago. 'soon' ends 10
		// days from now and is expected to report as expiring soon.
		String store = Fixtures.keystore(dir, "app.p12", "storepass", "old", "-400d", 100);
		Fixtures.keystore(dir, "app.p12", "storepass", "soon", "-1d", 11);
		// This secret-key entry in the same store holds no certificate. Only the two certificate
		// entries are expected to be reported and mailed.
		Fixtures.keytool("-genseckey", "-keystore", store, "-storepass", "storepass", "-alias", "secret", "-keyalg", "AES", "-keysize", "128");
		String year = Fixtures.certificateFile(Fixtures.keystore(dir, "year.p12", "yearpass", "year", "-1d", 366),
				"yearpass", "year", dir.resolve("year.pem"));
		Fixtures.keyFiles(dir);
		// The store password is encrypted to hex with the public key, the form Config decrypts
		// with the private key when it reads KEYSTORE_FILE.
		String hex = Services.encrypt("storepass", dir.resolve("public_key.der").toString(), "RSA/ECB/OAEPWithSHA1AndMGF1Padding");
		Path keystores = Files.write(dir.resolve("keystores.properties"), (store + "=" + hex + "\n").getBytes());
		Config config = config("PUBLIC_KEYFILE=" + dir.resolve("public_key.der"), "PRIVATE_KEYFILE=" + dir.resolve("private_key.der"),
				"KEYSTORE_FILE=" + keystores, "EXTERNAL_CERTIFICATES=" + year, "EMAIL_SENDER=certs@example.test");

		String out = Fixtures.output(() -> new Session(config).start());

		assertTrue(out.contains("Certificate 'old' expried on"), out);
		// The expected counts, 9 and 364, are each one below the 10 and 365 days that keytool's
		// dates leave after today.
		assertTrue(out.contains("Certificate 'soon' is expiring soon. It is only valid for 9 more days"), out);
		assertTrue(out.contains("Certificate 'year.pem' is valid for 364 more days"), out);
		MimeMessage[] received = mailServer.received();
		// Two mails, for 'old' and 'soon', each arrive once per recipient. The still-valid
		// 'year.pem' sends none.
		assertEquals(4, received.length);
		String bodies = "";
		for (MimeMessage message : received) {
			assertEquals("certs@example.test", message.getFrom()[0].toString());
			assertEquals("Certificate Expiration Notice", message.getSubject());
			assertEquals("ops@example.test, admin@example.test", message.getHeader("To", ", "));
			// The bodies are joined because the order of arrival is not asserted.
			bodies += message.getContent();
		}
		assertTrue(bodies.contains("The certificate old expired on"), bodies);
		assertTrue(bodies.contains("The certificate soon is about to expire on"), bodies);
	}

	@Test
	void scheduledCheckRunsAtOnceWhenTheHourHasPassed() throws Exception {
		String year = Fixtures.certificateFile(Fixtures.keystore(dir, "year.p12", "yearpass", "year", "-1d", 366),
				"yearpass", "year", dir.resolve("year.pem"));
		// Hour 0 has passed at any later hour of the day, which is the case in which the check is
		// expected to run at once rather than wait.
		Config config = config("AUTO_SCHEDULE=true", "AUTO_SCHEDULE_TIME=0", "EXTERNAL_CERTIFICATES=" + year);

		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Only System.out is captured, with autoflush on, so buffer.size() grows as soon as the
		// check prints.
		System.setOut(new PrintStream(buffer, true));
		try {
			new Session(config).start();
			// start() may return before the scheduled run prints, so this polls every 50 ms, for
			// up to 10 seconds, until anything appears.
			for (int i = 0; i < 200 && buffer.size() == 0; i++)
				Thread.sleep(50);
		} finally {
			System.setOut(out);
		}

		assertTrue(buffer.toString().contains("Certificate 'year.pem' is valid for"), buffer.toString());
	}

	@Test
	void keyCertificatesNarrowTheCheckToTheirAliases() throws Exception {
		String store = Fixtures.keystore(dir, "app.p12", "storepass", "first", "-1d", 100);
		Fixtures.keystore(dir, "app.p12", "storepass", "second", "-1d", 100);
		Config config = config("KEY_CERTIFICATES=second");
		// The plain password goes straight into the loaded map, skipping the encrypted keystore
		// file.
		config.getKEYSTORES().put(store, "storepass");

		String out = Fixtures.output(() -> new Session(config).start());

		assertTrue(out.contains("Certificate 'second' is valid"), out);
		// 'first' sits in the same store but is not named in KEY_CERTIFICATES.
		assertFalse(out.contains("'first'"), out);
	}

	@Test
	void thresholdEdges() throws Exception {
		String store = Fixtures.keystore(dir, "edge.p12", "storepass", "edge", "-1d", 100);
		Store keystore = new Store(store, "storepass", null);
		Config config = config("EXPIRATION_THRESHOLD_IN_DAYS=30");
		long now = System.currentTimeMillis();
		// Each date is one minute off an edge, either 30 days from now or now itself, so the
		// milliseconds before the check runs can't carry it across. Thirty days plus a minute is
		// VALID, thirty days minus a minute and one minute ahead are EXPIRING_SOON, and a minute
		// ago is EXPIRED.
		Object[][] cases = {
				{now + 30 * DAY + 60000, CertificateStatus.VALID},
				{now + 30 * DAY - 60000, CertificateStatus.EXPIRING_SOON},
				{now + 60000, CertificateStatus.EXPIRING_SOON},
				{now - 60000, CertificateStatus.EXPIRED}};
		for (Object[] edge : cases) {
			// The same certificate is reused, and each case overwrites its expiration date before
			// checking.
			Certificate cert = keystore.certs.get(0);
			cert.setExpirationDate(new Date((Long) edge[0]));
			// The output is captured only to keep it off the console.
			Fixtures.output(() -> cert.checkCertExpiry(config));
			assertEquals(edge[1], cert.getStatus(), new Date((Long) edge[0]).toString());
		}
	}

	@Test
	void checkGoesOnPastKeystoresItCannotOpenAndAnUnreachableMailServer() throws Exception {
		String year = Fixtures.certificateFile(Fixtures.keystore(dir, "gone.p12", "gonepass", "gone", "-400d", 100),
				"gonepass", "gone", dir.resolve("gone.pem"));
		String out = Fixtures.output(() -> {
			Fixtures.keyFiles(dir);
			// A plain password sits where hex is expected, which the test expects to fail with a
			// DecoderException.
			Path plain = Files.write(dir.resolve("keystores.properties"), "gone.p12=gonepass\n".getBytes()); /* not the hex from -e */
			/* the test JVM has no console to ask for MORE_KEYSTORES' passwords */
			Config check = config("EXTERNAL_CERTIFICATES=" + year, "MORE_KEYSTORES=" + dir.resolve("more.p12"), "KEYSTORE_FILE=" + plain,
					"PUBLIC_KEYFILE=" + dir.resolve("public_key.der"), "PRIVATE_KEYFILE=" + dir.resolve("private_key.der"));
			// Port 1 has no mail server, which gives the connection failure asserted below.
			check.setEMAIL_PORT("1");
			// A path with no file and a real store with the wrong password are each expected to
			// fail on their own without stopping the rest.
			check.getKEYSTORES().put(dir.resolve("missing.p12").toString(), "storepass");
			check.getKEYSTORES().put(dir.resolve("gone.p12").toString(), "wrongpass");
			new Session(check).start();
		});

		assertTrue(out.contains("No console to ask for the passwords of MORE_KEYSTORES"), out);
		assertTrue(out.contains("DecoderException"), out);
		assertTrue(out.contains("FileNotFoundException"), out);
		assertTrue(out.contains("keystore password was incorrect"), out);
		assertTrue(out.contains("Couldn't connect to host"), out);
		// The external certificate is still checked after all of those failures.
		assertTrue(out.contains("Certificate 'gone.pem' expried on"), out);
	}

	@Test
	void configWithoutKeyFilesOrAnythingToCheck() throws Exception {
		String out = Fixtures.output(() -> {
			// With no key files configured, the hex entry can't be decrypted, so KEYSTORES stays
			// empty.
			Config config = config("KEYSTORE_FILE=" + Files.write(dir.resolve("keystores.properties"), "app.p12=00\n".getBytes()));
			assertTrue(config.getKEYSTORES().isEmpty());
			new Session(config).start();
		});

		assertTrue(out.contains("Path to the public or private key file was not provided"), out);
		assertTrue(out.contains("No Keystores or certificates provided"), out);
	}
}

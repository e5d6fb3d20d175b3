package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * GreenMail's SMTPS server on a free port, loaded by a class loader of its own: Email holds javax.mail's default
 * session with an Authenticator, and GreenMail asks for the default session without one, which javax.mail
 * refuses to a second caller within one class loader.
 */
class MailServer {

	private final Object greenMail;

	MailServer() throws Exception {
		// The jars of these classes make up the separate loader: GreenMail, javax.mail, activation
		// and slf4j.
		Class<?>[] parts = {GreenMail.class, javax.mail.Session.class, javax.activation.DataHandler.class, org.slf4j.Logger.class};
		URL[] jars = new URL[parts.length];
		for (int i = 0; i < parts.length; i++)
			jars[i] = parts[i].getProtectionDomain().getCodeSource().getLocation();
		// The parent is the platform loader, so these classes are loaded afresh here instead of
		// being taken from the test class path.
		ClassLoader loader = new URLClassLoader(jars, ClassLoader.getPlatformClassLoader());
		Class<?> setup = loader.loadClass(ServerSetup.class.getName());
		// dynamicPort swaps the fixed 3465 for a free port.
		Object smtps = setup.getMethod("dynamicPort").invoke(setup.getConstructor(int.class, String.class, String.class)
				.newInstance(3465, "localhost", ServerSetup.PROTOCOL_SMTPS));
		greenMail = loader.loadClass(GreenMail.class.getName()).getConstructor(setup).newInstance(smtps);
		greenMail.getClass().getMethod("setUser", String.class, String.class).invoke(greenMail, "username", "password");
		call(greenMail, "start");
	}

	private static Object call(Object target, String method) throws Exception {
		return target.getClass().getMethod(method).invoke(target);
	}

	int port() throws Exception {
		return (Integer) call(call(greenMail, "getSmtps"), "getPort");
	}

	/** The messages received, one for each recipient of each mail. */
	MimeMessage[] received() throws Exception {
		Object[] messages = (Object[]) call(greenMail, "getReceivedMessages");
		MimeMessage[] copies = new MimeMessage[messages.length];
		for (int i = 0; i < messages.length; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The messages belong to the other loader's MimeMessage class and cannot be cast. They
			// are written out and parsed again as this loader's MimeMessage.
			messages[i].getClass().getMethod("writeTo", OutputStream.class).invoke(messages[i], bytes);
			copies[i] = new MimeMessage(null, new ByteArrayInputStream(bytes.toByteArray()));
		}
		return copies;
	}

	void stop() throws Exception {
		call(greenMail, "stop");
	}
}

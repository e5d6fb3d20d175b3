/*
 * Provides RSA-style encryption and decryption helpers with hex encoding, loading of DER key and
 * certificate files, classpath resource reading, and the notification text for certificates that
 * are expired or about to expire. The string variants of encrypt and decrypt load a key from a
 * file, convert text to UTF-8 bytes or hex, and delegate to the byte-level variants.
 * encryptPassword reads hidden console input and encrypts it with the public key file and
 * algorithm from Config. sendMail builds a plain-text message whose wording depends on whether the
 * certificate status is EXPIRED, and hands it to Email.
 */
package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

import java.io.BufferedInputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Scanner;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.util.encoders.Hex;

public class Services {

	 /**
	  * A new Cipher is created on each call, so calls share no state; the key must suit the
	  * algorithm string, and readPrivateKey always yields an RSA key.
	  */
	 public static byte[] decrypt(PrivateKey key, byte[] ciphertext, String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(ciphertext);
	}
    /**
     * Inverse of the string encrypt: the hex is decoded, decrypted with the private key read from
     * the file, and read back as UTF-8, so encrypt("abc", pub, alg) followed by decrypt with the
     * matching private key file and the same alg gives "abc".
     */
    public static String decrypt(String hexCiphertext, String privateKeyFile, String algorithm)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, IOException {
		byte[] decrypted = decrypt(readPrivateKey(privateKeyFile), Hex.decode(hexCiphertext), algorithm);
		return new String(decrypted, "UTF-8");
	}
	public static byte[] encrypt(PublicKey key, byte[] plaintext, String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, key);

		return cipher.doFinal(plaintext);
	}
	/**
	 * The hex form has two characters per ciphertext byte; with a 2048-bit RSA key the ciphertext
	 * is 256 bytes, giving 512 hex characters.
	 */
	public static String encrypt(String plaintext, String publicKeyFile, String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, IOException {
		byte[] encrypted = encrypt(readPublicKey(publicKeyFile), plaintext.getBytes("UTF-8"), algorithm);
		return new String(Hex.encode(encrypted), "UTF-8");
	}

	/**
	 * Any crypto or I/O failure prints a stack trace and returns null instead of throwing, so
	 * callers must handle a null result.
	 */
	public static String encryptPassword(Config config)
	{
    	Console console = System.console();
        console.printf("Please enter the string you want to encrypt: ");
        // readPassword does not echo the typed characters to the terminal.
        char[] chars = console.readPassword();
        String password = new String(chars);
        String encryption = null;
        try {
			encryption = Services.encrypt(password, config.getPublicKeyFile(),config.getENCRYPTION_ALGORITHM());
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
				| BadPaddingException | InvalidKeySpecException | IOException e) {
			e.printStackTrace();
		}
        return encryption;
	}
	/**
	 * HTML counterpart of generateMessage. Math.abs drops the sign of the value from
	 * calculateExpirationDateFromNow, so both wordings show the same magnitude whether the date is
	 * past or future.
	 */
	private static String generateHTMLMessage(Certificate cert)
	{
		StringBuilder message = new StringBuilder();
		if(cert.hasStatus(CertificateStatus.EXPIRED))
		{
			// Certificate has expired
			message.append("<p><i>Hello Morgan,</i>" + "<br>" + "The certificate " + cert.getAlias() + " expired on " + cert.getExpirationDate() + " which was " + Math.abs(cert.calculateExpirationDateFromNow()) + " ago. Please update the certificate as soon as possible" + "<br><br>" + "Thanks" + "<br>" + "Morgan" + "</p>" );
		}
		else
		{
			// Certificate will expire in the future
			message.append("<p>Hello Morgan," + "<br>" + "The certificate " + cert.getAlias() + " will expire on " + cert.getExpirationDate() + " which is " + Math.abs(cert.calculateExpirationDateFromNow()) + " from now. Please update the certificate as soon as possible" + "<br><br>" + "Thanks" + "<br>" + "Morgan" + "</p>" );
		}
		return message.toString();
	}
	/**
	 * Every status other than EXPIRED takes the "about to expire" wording.
	 */
	private static String generateMessage(Certificate cert)
	{
		StringBuilder message = new StringBuilder();
		if(cert.hasStatus(CertificateStatus.EXPIRED))
		{
			// Certificate has expired
			message.append("Hi Morgan," + "\n\n The certificate " + cert.getAlias() + " expired on " + cert.getExpirationDate() + " which was " + Math.abs(cert.calculateExpirationDateFromNow()) + " ago. Please update the certificate as soon as possible" + "\n\nThanks" + "\n" + "Morgan" );
		}
		else
		{
			// Certificate will expire in the future
			message.append("Hi Morgan," + "\n\n The certificate " + cert.getAlias() + " is about to expire on " + cert.getExpirationDate() + " which is " + Math.abs(cert.calculateExpirationDateFromNow()) + " from now. Please update the certificate as soon as possible" + "\n\nThanks" + "\n" + "Morgan" );
		}
		return message.toString();
	}
	/**
	 * CertificateFactory parses one certificate from the stream. The finally block closes the
	 * buffered stream, and with it the file stream, even when parsing throws.
	 */
	public static X509Certificate generateX509Cert(String file_path) throws CertificateException, IOException 
	{
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream is = new FileInputStream(new File(file_path));
		BufferedInputStream input = new BufferedInputStream(is);
		X509Certificate cert;
		try
		{
		    cert = (X509Certificate) cf.generateCertificate(input);
		}
		finally {
		    input.close();
		}
		return cert;
	}
	/**
	 * Reads a classpath resource, not a filesystem path. The \\A delimiter matches only at the
	 * start of input, so next() returns the whole content as one token, and an empty resource
	 * yields "".
	 */
	public static String getFileContent(String file) throws URISyntaxException, FileNotFoundException
	{
		InputStream is = Services.class.getClassLoader().getResourceAsStream(file);
		Scanner scanner = new Scanner(is).useDelimiter("\\A"); 
		String content =  scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return content;
	}
	/**
	 * Returns only the last path element, e.g. "/a/b/store.jks" gives "store.jks".
	 */
	public static String getFileName(String path) throws IOException 
	{
		Path file_path = Paths.get(path);
		return file_path.getFileName().toString();
	}
	public static byte[] readFileBytes(String filename) throws IOException {
		Path path = Paths.get(filename);
		return Files.readAllBytes(path);
	}
	/**
	 * The file must hold raw DER PKCS#8 bytes, not PEM text. The key algorithm is fixed to RSA
	 * whatever cipher algorithm is passed to decrypt.
	 */
	public static PrivateKey readPrivateKey(String filename) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		 PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(readFileBytes(filename));
		 KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		 return keyFactory.generatePrivate(keySpec);
	}
	/**
	 * Expects DER X.509 SubjectPublicKeyInfo bytes; as with the private key, the algorithm is
	 * fixed to RSA.
	 */
	public static PublicKey readPublicKey(String filename) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(readFileBytes(filename));
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(publicSpec);
	}
	public static void sendMail(Certificate cert, Config config)
	{
		String message = Services.generateMessage(cert);
		Email mail = new Email(message, config);
		mail.send();
	}
}

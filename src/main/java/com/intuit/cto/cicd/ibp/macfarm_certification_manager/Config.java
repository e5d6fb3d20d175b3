/*
 * Loads settings from a properties stream, either the bundled config.properties resource or a
 * given file, into fields with defaults for every key that can be absent. Key order matters during
 * loading: the algorithm and private key path are read first because decrypting keystore passwords
 * depends on them. Keystore paths and passwords then go into one map, first from an encrypted
 * keystore file and then from console prompts. Comma-separated keys become String arrays, and the
 * stream is closed whatever happens.
 */
package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

import java.io.Console;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.util.encoders.DecoderException;

/**
 * Config Class
 * parses config.properties file and initializes all other class properties
 *
 */
public class Config {

	private boolean AUTO_SCHEDULE;
	private int AUTO_SCHEDULE_TIME;
	private long AUTO_SCHEDULE_FREQUENCY;
	private String EMAIL_HOST;
	private String EMAIL_PASSWORD;
	private String EMAIL_PORT;
	private String[] EMAIL_RECIEPIENTS;
	private String EMAIL_SENDER;
	private String EMAIL_SUBJECT;
	private String EMAIL_USERNAME;
	private boolean ENCRYPTION;
	private String ENCRYPTION_ALGORITHM;
	private int EXPIRATION_THRESHOLD_IN_DAYS;
	private String[] EXTERNAL_CERTIFICATES;
	private String[] KEY_CERTIFICATES;
	private String KEYSTORE_FILE;
	/**
	 * Created here so init can add entries from the keystore file and the console into the same
	 * map; keys are keystore paths and values are plain passwords.
	 */
	private HashMap<String,String> KEYSTORES = new HashMap<>();
	private String privateKeyFile;
	private String publicKeyFile;
	/**
	 * Neither this nor SOCKET_FACTORY_CLASS is read from the properties, so these defaults hold
	 * unless a setter changes them.
	 */
	private boolean SMTP_AUTH = true;
	private String SOCKET_FACTORY_CLASS = "javax.net.ssl.SSLSocketFactory";


	/* Constructors */
	public Config(){
		// Reads config.properties from the classpath rather than the working directory.
		InputStream is = getClass().getClassLoader().getResourceAsStream("config.properties");
		init(is);
	}

	public Config(String filename) throws FileNotFoundException{
		InputStream is = new FileInputStream(filename);
		init(is);
	}

	/**
	 * @param str
	 * @return calls common decrypt method from Services class and returns the decrypted String
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidKeySpecException
	 * @throws IOException
	 */
	private String decrypt(String str) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, IOException{
		// Depends on privateKeyFile and ENCRYPTION_ALGORITHM, so it only works after init has set
		// both.
		return Services.decrypt(str, this.privateKeyFile, this.ENCRYPTION_ALGORITHM);
	}

	/**
	 * Getters
	 */
	public long getAUTO_SCHEDULE_FREQUENCY() {
		return AUTO_SCHEDULE_FREQUENCY;
	}

	public int getAUTO_SCHEDULE_TIME() {
		return AUTO_SCHEDULE_TIME;
	}

	public String getEMAIL_HOST() {
		return EMAIL_HOST;
	}

	public String getEMAIL_PASSWORD() {
		return EMAIL_PASSWORD;
	}

	public String getEMAIL_PORT() {
		return EMAIL_PORT;
	}

	public String[] getEMAIL_RECIEPIENTS() {
		return EMAIL_RECIEPIENTS;
	}

	public String getEMAIL_SENDER() {
		return EMAIL_SENDER;
	}

	public String getEMAIL_SUBJECT() {
		return EMAIL_SUBJECT;
	}

	public String getEMAIL_USERNAME() {
		return EMAIL_USERNAME;
	}

	public String getENCRYPTION_ALGORITHM() {
		return ENCRYPTION_ALGORITHM;
	}

	public int getEXPIRATION_THRESHOLD_IN_DAYS() {
		return EXPIRATION_THRESHOLD_IN_DAYS;
	}

	public String[] getEXTERNAL_CERTIFICATES() {
		return EXTERNAL_CERTIFICATES;
	}

	public String[] getKEY_CERTIFICATES() {
		return KEY_CERTIFICATES;
	}

	public String getKEYSTORE_FILE() {
		return KEYSTORE_FILE;
	}

	/**
	 * Returns the keystore file's entries with each value decrypted, or null when either key file
	 * path is missing or any read or decrypt step fails.
	 */
	private HashMap<String,String> getKeystores(String file) {

		// Both paths must be set even though decrypt only uses the private key file.
		if(this.privateKeyFile != null && this.publicKeyFile != null){
			Properties prop = new Properties();
			InputStream input = null;
			HashMap<String, String> keystores = new HashMap<String,String>();
			try {
				input = new FileInputStream(file);
				prop.load(input);
				Enumeration<?> e = prop.propertyNames();
				while(e.hasMoreElements()){
					String key = (String) e.nextElement();
					String password = prop.getProperty(key);
					// The property name is kept as the keystore path and only the value is
					// decrypted.
					keystores.put(key, decrypt(password));
				}
				return keystores;
			} catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException | DecoderException ex) {
				ex.printStackTrace();
			}finally{
				if(input!=null){
					try{
						input.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
			}
		}

		else{
			System.out.println("Path to the public or private key file was not provided. Please addit to the configuration file and try again.");
		}
		return null;
	}

	public HashMap<String, String> getKEYSTORES() {
		return KEYSTORES;
	}

	public String getPrivateKeyFile(){
		return this.privateKeyFile;
	}

	public String getPublicKeyFile(){
		return this.publicKeyFile;
	}

	public String getSOCKET_FACTORY_CLASS() {
		return SOCKET_FACTORY_CLASS;
	}

	/**
	 * Parses a given inputStream and closes it afterwards.
	 * Shared by both constructors.
	 * @param is
	 */
	private void init(InputStream is){
		// Without a key in the properties, each field gets the default given here; a non-numeric
		// value for the number keys throws NumberFormatException, which the IOException catch does
		// not handle.
		Properties prop = new Properties();
		try {
			prop.load(is);
			this.ENCRYPTION_ALGORITHM = prop.getProperty("ENCRYPTION_ALGORITHM", "RSA/ECB/OAEPWithSHA1AndMGF1Padding");
			this.KEYSTORE_FILE = prop.getProperty("KEYSTORE_FILE", null);
			this.AUTO_SCHEDULE = Boolean.valueOf(prop.getProperty("AUTO_SCHEDULE", "false"));
			this.AUTO_SCHEDULE_TIME = Integer.valueOf(prop.getProperty("AUTO_SCHEDULE_TIME", "4"));
			this.AUTO_SCHEDULE_FREQUENCY = Long.valueOf(prop.getProperty("AUTO_SCHEDULE_FREQUENCY", "1"));
			this.EXPIRATION_THRESHOLD_IN_DAYS = Integer.valueOf(prop.getProperty("EXPIRATION_THRESHOLD_IN_DAYS", "30"));
			this.EMAIL_USERNAME = prop.getProperty("EMAIL_USERNAME", "username");
			this.EMAIL_PASSWORD = prop.getProperty("EMAIL_PASSWORD", "password");
			this.EMAIL_SUBJECT = prop.getProperty("EMAIL_SUBJECT", "Certificate Expiration Notice");
			this.EMAIL_HOST = prop.getProperty("EMAIL_HOST", "mailout.example");
			this.EMAIL_PORT = prop.getProperty("EMAIL_PORT", "25");
			this.EMAIL_SENDER = prop.getProperty("EMAIL_SENDER", "cert-admin@mail.example");
			// The key read is EMAIL_RECIPIENTS, while the field and getter keep the RECIEPIENTS
			// spelling.
			this.EMAIL_RECIEPIENTS = parse(prop.getProperty("EMAIL_RECIPIENTS", "cert-admin@mail.example"));
			// Both key paths are read before the keystore file is loaded, because getKeystores and
			// decrypt need them.
			this.publicKeyFile = prop.getProperty("PUBLIC_KEYFILE", null);
			this.privateKeyFile = prop.getProperty("PRIVATE_KEYFILE", null);

			/* This reads a file that contains all your keystores and their passwords */
			if(this.KEYSTORE_FILE != null){
				HashMap<String,String> map = getKeystores(this.KEYSTORE_FILE);
				// Merged with putAll only when loading succeeded, so a failure leaves KEYSTORES
				// empty instead of null.
				if(map !=null)
					this.KEYSTORES.putAll(map);
			}

			/* Prompts the user on the console for the password of each additional keystore */
			String[] keys = parse(prop.getProperty("MORE_KEYSTORES", null));
			// Null when MORE_KEYSTORES is absent; an empty value still yields one empty path and
			// one prompt.
			if(keys != null){
				Console console = System.console();
				if(console == null)
					System.out.println("No console to ask for the passwords of MORE_KEYSTORES. Those keystores are not checked.");
				// The console check in the loop condition skips every prompt when no console
				// exists, so none of these keystores get an entry.
				for (int i = 0; console != null && i < keys.length; i++){
					console.printf("Please enter the password for the keystore '%s': ", Services.getFileName(keys[i]));
					char[] chars = console.readPassword();
					// put overwrites, so a path that also appears in the keystore file ends up
					// with the password typed here.
					KEYSTORES.put(keys[i], new String(chars)); /* add the key(path to keystore) & value(password) to the KEYSTORES Hashmap */
				}
			}

			this.EXTERNAL_CERTIFICATES = parse(prop.getProperty("EXTERNAL_CERTIFICATES", null)); /* Gets a list of external certificates */
			this.KEY_CERTIFICATES = parse(prop.getProperty("KEY_CERTIFICATES", null)); /* Gets a list of key certificates */
		} catch (IOException ex) {
			// An I/O failure stops parsing there, so fields after that point keep their Java
			// defaults rather than the defaults above.
			ex.printStackTrace();
		}finally{
			// Closed here on every path, so callers must not reuse the stream passed to the
			// constructors.
			if(is!=null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @return true if auto-scheduling should be turned on. default is no
	 */
	public boolean isAUTO_SCHEDULE() {
		return AUTO_SCHEDULE;
	}
	/**
	 * @return true if encryption is enabled
	 */
	public boolean isENCRYPTION() {
		return ENCRYPTION;
	}

	public boolean isSMTP_AUTH() {
		return SMTP_AUTH;
	}

	/**
	 * @param property a comma separated list of items
	 * @return an array of elements in the comma separated list provided via the param
	 */
	private String[] parse(String property){
		String[] properties = null;
		if(property!=null){
			// Items are not trimmed: "a.jks, b.jks" gives "a.jks" and " b.jks" with a leading
			// space.
			properties = property.split(",");
		}
		return properties;
	}

	/*
	 * Setters
	 */
	public void setAUTO_SCHEDULE(boolean aUTO_SCHEDULE) {
		AUTO_SCHEDULE = aUTO_SCHEDULE;
	}

	public void setAUTO_SCHEDULE_FREQUENCY(long aUTO_SCHEDULE_FREQUENCY) {
		AUTO_SCHEDULE_FREQUENCY = aUTO_SCHEDULE_FREQUENCY;
	}

	public void setAUTO_SCHEDULE_TIME(int aUTO_SCHEDULE_TIME) {
		AUTO_SCHEDULE_TIME = aUTO_SCHEDULE_TIME;
	}

	public void setEMAIL_HOST(String eMAIL_HOST) {
		EMAIL_HOST = eMAIL_HOST;
	}

	public void setEMAIL_PASSWORD(String eMAIL_PASSWORD) {
		EMAIL_PASSWORD = eMAIL_PASSWORD;
	}

	public void setEMAIL_PORT(String eMAIL_PORT) {
		EMAIL_PORT = eMAIL_PORT;
	}

	public void setEMAIL_RECIEPIENTS(String[] eMAIL_RECIEPIENTS) {
		EMAIL_RECIEPIENTS = eMAIL_RECIEPIENTS;
	}

	public void setEMAIL_SENDER(String eMAIL_SENDER) {
		EMAIL_SENDER = eMAIL_SENDER;
	}

	public void setEMAIL_SUBJECT(String eMAIL_SUBJECT) {
		EMAIL_SUBJECT = eMAIL_SUBJECT;
	}

	public void setEMAIL_USERNAME(String eMAIL_USERNAME) {
		EMAIL_USERNAME = eMAIL_USERNAME;
	}

	public void setENCRYPTION(boolean eNCRYPTION) {
		ENCRYPTION = eNCRYPTION;
	}

	public void setENCRYPTION_ALGORITHM(String eNCRYPTION_ALGORITHM) {
		ENCRYPTION_ALGORITHM = eNCRYPTION_ALGORITHM;
	}

	public void setEXPIRATION_THRESHOLD_IN_DAYS(int eXPIRATION_THRESHOLD_IN_DAYS) {
		EXPIRATION_THRESHOLD_IN_DAYS = eXPIRATION_THRESHOLD_IN_DAYS;
	}

	public void setEXTERNAL_CERTIFICATES(String[] eXTERNAL_CERTIFICATES) {
		EXTERNAL_CERTIFICATES = eXTERNAL_CERTIFICATES;
	}

	public void setKEY_CERTIFICATES(String[] kEY_CERTIFICATES) {
		KEY_CERTIFICATES = kEY_CERTIFICATES;
	}

	public void setKEYSTORE_FILE(String kEYSTORE_FILE) {
		KEYSTORE_FILE = kEYSTORE_FILE;
	}

	public void setKEYSTORES(HashMap<String, String> kEYSTORES) {
		KEYSTORES = kEYSTORES;
	}

	public void setPrivateKeyFile(String privateKeyFile){
		this.privateKeyFile = privateKeyFile;
	}

	public void setPublicKeyFile(String publicKeyFile){
		this.publicKeyFile = publicKeyFile;
	}

	public void setSMTP_AUTH(boolean sMTP_AUTH) {
		SMTP_AUTH = sMTP_AUTH;
	}

	public void setSOCKET_FACTORY_CLASS(String sOCKET_FACTORY_CLASS) {
		SOCKET_FACTORY_CLASS = sOCKET_FACTORY_CLASS;
	}

}

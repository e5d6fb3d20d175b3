/*
 * Loads a keystore of the JVM default type from a file and wraps each certificate entry as a
 * Certificate in certs, optionally keeping only the listed aliases. certifyExpiration then checks
 * each wrapped certificate whose status is still UNKNOWN. Errors are printed rather than thrown. A
 * failed load returns early and leaves certs empty, so a later certifyExpiration does nothing.
 */
package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

public class Store 
{
	/**
	 * Filled only by the constructor, in the order the keystore enumerates its aliases.
	 */
	ArrayList<Certificate> certs = new ArrayList<Certificate>();
	public Store(String path, String password, String[] key_certs)
	{
		File file = new File(path);
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
        KeyStore keystore = null;
		try {
			// The default type comes from the keystore.type security property.
			keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		}
        try {
			keystore.load(is, password.toCharArray());
		} catch (NoSuchAlgorithmException | CertificateException | IOException e1) {
			e1.printStackTrace();
			return;
		}
        Enumeration<String> enumeration = null;
		try {
			enumeration = keystore.aliases();
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		}
        while(enumeration.hasMoreElements()) 
        {
            String alias = enumeration.nextElement();
            // A null key_certs keeps every alias. Otherwise the match is exact and case-sensitive,
            // so {"web"} keeps "web" but skips "Web".
            if(key_certs != null && !Arrays.asList(key_certs).contains(alias))
            	continue;
            X509Certificate certificate = null;
			try {
				certificate = (X509Certificate) keystore.getCertificate(alias);
			} catch (KeyStoreException e1) {
				e1.printStackTrace();
			}
			if(certificate == null) /* an entry with no certificate, such as a secret key */
				continue;
			certs.add(new Certificate(certificate, alias));
        }
	}
	public void certifyExpiration(Config config)
	{
		for(Certificate cert: certs)
		{
			// Only certificates whose status is still UNKNOWN are passed on for an expiry check.
			if(cert.hasStatus(CertificateStatus.UNKNOWN))
			{
				cert.checkCertExpiry(config);
			}
		}
	}
}

/*
 * Wraps an X509Certificate loaded from a file or passed in, copying its notBefore and notAfter
 * dates and an alias into fields. checkCertExpiry compares the stored expiration date with the
 * current time and the Config threshold, sets the status, prints a line and, for expired or
 * soon-expiring certificates, calls Services.sendMail with this object. The status stays UNKNOWN
 * until checkCertExpiry or setStatus runs.
 */
package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Certificate class
 * provides wrappers to X509Certificate
 *
 */
public class Certificate {
	private String alias;
	private Date date_created;
	private Date expiration_date;
	/**
	 * Starts as UNKNOWN so hasStatus is false for every other status until checkCertExpiry
	 * classifies the certificate.
	 */
	private CertificateStatus status = CertificateStatus.UNKNOWN;
	private X509Certificate x509Cert;



	/**
	 * The alias is only the last path element, so "/certs/app.pem" gets the alias "app.pem".
	 */
	public Certificate(String file_path) throws CertificateException, IOException{
		this.x509Cert = Services.generateX509Cert(file_path);
		this.date_created = x509Cert.getNotBefore();
		this.expiration_date = x509Cert.getNotAfter();
		Path p = Paths.get(file_path);
		this.alias = p.getFileName().toString();
	}

	public Certificate(X509Certificate x509Cert, String alias){
		this.x509Cert = x509Cert;
		this.date_created = x509Cert.getNotBefore();
		this.expiration_date = x509Cert.getNotAfter();
		this.alias = alias;
	}

	public long calculateExpirationDateFromNow(){
		Date currentDate = new Date();
		// Whole days left, from milliseconds divided by 86,400,000 with integer division that
		// truncates toward zero: 36 hours left gives 1, and 12 hours past expiry gives 0, not -1.
		long days = (this.expiration_date.getTime() - currentDate.getTime()) / (1000 * 60 * 60 * 24);
		return days;
	}

	public void checkCertExpiry(Config config){

		long differenceInDays = calculateExpirationDateFromNow();
		// Tested before the day count, so a certificate 12 hours past expiry (day count 0) is
		// still EXPIRED rather than EXPIRING_SOON.
		if(this.expiration_date.before(new Date())){
			this.status = CertificateStatus.EXPIRED;
			System.out.println("Certificate '"+alias+"' expried on "+expiration_date);
			Services.sendMail(this, config);
		}else if((differenceInDays >= 0 ) && (differenceInDays < config.getEXPIRATION_THRESHOLD_IN_DAYS())){
			this.status = CertificateStatus.EXPIRING_SOON;
			System.out.println("Certificate '"+alias+"' is expiring soon. It is only valid for "+calculateExpirationDateFromNow()+" more days and will expire on "+expiration_date);
			Services.sendMail(this, config);
		}else{
			this.status = CertificateStatus.VALID;
			System.out.println("Certificate '"+alias+"' is valid for "+calculateExpirationDateFromNow()+" more days and will expire on "+expiration_date);
		}
	}

	/**
	 * Getters
	 */
	public String getAlias(){
		return this.alias;
	}

	public Date getDateCreated(){
		return this.date_created;
	}

	public Date getExpirationDate(){
		return this.expiration_date;
	}

	public CertificateStatus getStatus(){
		return this.status;
	}

	public X509Certificate getX509Cert(){
		return this.x509Cert;
	}

	/**
	 * @param status
	 * @return true if this certificate has provided status else false
	 */
	public boolean hasStatus(CertificateStatus status){
		// Compares against the last status set, not the current time, so a stale result persists
		// until checkCertExpiry runs again.
		return this.status.equals(status);
	}
	/**
	 * checkValidity wrapper. Checks if cert hasn't expired
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 */
	public void isValid() throws CertificateExpiredException, CertificateNotYetValidException{
		// Checks the wrapped certificate's own dates against the current time, so changes made
		// through setExpirationDate or setDateCreated do not affect it.
		this.x509Cert.checkValidity();
	}

	/**
	 * Setters
	 */
	public void setAlias(String alias){
		this.alias = alias;
	}

	public void setDateCreated(Date date_created){
		this.date_created = date_created;
	}

	public void setExpirationDate(Date expiration_date){
		this.expiration_date = expiration_date;
	}

	public void setStatus(CertificateStatus status){
		this.status = status;
	}

	public void setX509Cert(X509Certificate x509Cert){
		this.x509Cert = x509Cert;
	}

}

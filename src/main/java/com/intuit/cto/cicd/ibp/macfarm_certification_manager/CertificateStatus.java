package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

/**
 * EXPIRING_SOON covers whole days left from 0 up to one less than the threshold.
 */
public enum CertificateStatus {
	/**
	 * EXPIRED if now > cert's expiration date,
	 * EXPIRING_SOON if now < cert's expiration date but expiration_date - today < config.EXPIRATION_THRESHOLD
	 * UNKNOWN - before we ever set the status
	 * VALID otherwise
	 */
	EXPIRED,
	EXPIRING_SOON,
	UNKNOWN,
	VALID
}

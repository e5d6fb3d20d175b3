package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

public enum EmailType {
	/**
	 * Designates the type of email as FILE, HTML or TEXT
	 */
	FILE,
	HTML,
	TEXT
}

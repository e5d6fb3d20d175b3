/*
 * TimerTask that runs the given Session's expiry check each time it is scheduled.
 */
package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.TimerTask;

/**
 * TimerTask that runs the session's certificate expiry check.
 *
 */
public class Scheduler extends TimerTask{
	
	private Session session;
	
	public Scheduler(Session session){
		this.session = session;
	}
	
	@Override
	public void run() {
		try {
			this.session.checkExpiry();
		} catch (CertificateException | IOException e) {
			e.printStackTrace();
		}
	}

}

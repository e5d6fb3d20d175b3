/*
 * Runs certificate expiry checks for the keystores and standalone certificate files named in
 * Config, either once or repeatedly on a Timer. start picks the mode. checkExpiry processes
 * keystores first and then external certificate files, and one Config instance is shared by every
 * Store and Certificate check.
 */
package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class Session {
	
	private Config config;
	
	public Session()
	{
		config = new Config();
	}
	
	
	public Session(Config config)
	{
		this.config = config;
	}
	
	public void checkExpiry() throws CertificateException, IOException
	{
		// The keystore map goes from file path to password. key_certs limits which aliases are
		// checked, and null means all of them.
		HashMap<String, String> keystores = config.getKEYSTORES();
		String[] key_certs =  config.getKEY_CERTIFICATES();
		String[] xCerts = config.getEXTERNAL_CERTIFICATES();

		if(!keystores.isEmpty())
		{
			runOn(keystores, key_certs);
		}
		
		if(xCerts != null)
		{
			runOn(xCerts);
		}
		
		// The message is printed only when neither source has anything to check.
		if(xCerts == null && keystores.isEmpty())
		{
			System.out.println("No Keystores or certificates provided. Please provide a keystore file and try agian");
		}
	}
	public void runOn(HashMap<String,String> keystores, String[] key_certs)
	{
		for(Map.Entry<String, String> entry: keystores.entrySet())
		{
			// The same alias filter is applied to every keystore.
			Store keystore = new Store(entry.getKey(), entry.getValue(), key_certs);
			keystore.certifyExpiration(config);
		}
	}
	public void runOn(String[] xCerts)
	{
		for(String cert: xCerts)
		{
			// A failure on one file is printed, and the loop continues with the next file.
			try {
				new Certificate(cert).checkCertExpiry(config);
			} catch (CertificateException | IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void schedule()
	{
	    Calendar cal = Calendar.getInstance();

	    // The first run is today at the configured hour, on the hour. If that time has already
	    // passed, Timer runs the task immediately.
	    cal.set(Calendar.HOUR_OF_DAY, config.getAUTO_SCHEDULE_TIME());
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);

	    // 86,400,000 ms per day; for example, a frequency of 3 gives 259,200,000 ms between runs.
	    // Because daily is a long, the product is computed in long.
	    long daily = 24*60*60*1000;
	    long frequency = daily * config.getAUTO_SCHEDULE_FREQUENCY();

	    Date time_of_day = cal.getTime();
	    // A Timer created this way uses a non-daemon thread, which keeps the JVM running between
	    // scheduled checks.
	    Timer timer = new Timer();
        timer.schedule(new Scheduler(this), time_of_day, frequency);

	}

	public void start() throws CertificateException, IOException
	{
		// handle autoscheduling
		if(config.isAUTO_SCHEDULE())
		{
			schedule();
		}
		else
		{
			// manual check
			checkExpiry();
		}

	}
	
}

/*
 * Command-line entry point that chooses a run mode from the argument count and flag. With no
 * arguments it shows the bundled config and runs a Session only on a yes answer; -p with a file
 * runs a Session built from that file; -e prints the output of Services.encryptPassword; -h prints
 * usage and a readme. Any other input prints the usage text.
 */
package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.util.Scanner;

/**
 * Main class
 *
 */
public class Main {

	public static void main(String[] args) throws CertificateException, IOException, URISyntaxException {
		int argCount = args.length;
		if(argCount == 0 ){
			String answer = printConfig();
			// Only these five exact spellings count as yes; "yEs" or a blank line falls through to
			// the usage text.
			if(answer.equals("y")|| answer.equals("Y") || answer.equals("yes") || answer.equals("Yes") || answer.equals("YES")){
				Config config = new Config();
				Session session = new Session(config);
				session.start();
			}else{
				printUsage();
			}
		}
		else if(argCount == 1){
			if(args[0].equals("-e") || args[0].equals("-E") || args[0].equals("--encrypt")){
				Config config = new Config();
				// Uses the bundled default config, since this mode accepts no properties file.
				String encryption = Services.encryptPassword(config);
				System.out.println(encryption);
			}else if(args[0].equals("-h") || args[0].equals("-H") || args[0].equals("--help")){
				// Usage is printed before the readme text.
				printReadMe();
			}else{
				printUsage();
			}
		}
		else if(argCount == 2){
			if(args[0].equals("-p") || args[0].equals("-P") || args[0].equals("--properties")){
				// The file path is the second argument, so "-p my.properties" loads my.properties.
				Config config = new Config(args[1]);
				Session session = new Session(config);
				session.start();
			}else{
				printUsage();
			}
		}
		else{
			printUsage();
		}
	}

	/**
	 * Prints the config file and asks whether to run with it
	 * @throws URISyntaxException
	 */
	private static String printConfig() throws FileNotFoundException, URISyntaxException{
		System.out.printf("Config File\n %s \n\n",Services.getFileContent("config.properties"));
		System.out.println("You did not provide a config file. Do you want to run with the default config above?");
		System.out.println("(Y/N)");
		Scanner scan = new Scanner(System.in);
		// Blocks until one line is read from standard input, which becomes the answer tested in
		// main.
		String ans = scan.nextLine();
		System.out.println("\n\n");
		return ans;
	}

	private static void printReadMe() throws FileNotFoundException, URISyntaxException{
		printUsage();
		System.out.println(Services.getFileContent("readme.txt"));
	}

	private static void printUsage(){
		System.out.println("usage: java -jar certs.jar [-p], [-P], [--properties] <file.properties>\n   or: java -jar certs.jar [-e], [-E], [--encrypt]\n   or: java -jar certs.jar [-h], [-H], [--help]\n");
	}
}

package com.lorlevik.ssp.se.implementor.java.utilities;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reads an output stream line by line, logs it and checks it for error phrases.
 */
public class BufferedOutputRedirector extends Thread {

	/**
	 * Starts true and turns false when a line holds an error phrase or reading fails. It is only
	 * final once run has returned.
	 */
	public boolean result;

	/** InputStream to read from */
	private InputStream is;

	private String[] errorPhrases;


	/**
	 * Constructor for the redirector, this redirector would be used to redirect a specific output stream
	 *
	 * @param is - InputStream to read from
	 * @param errorPhrases - phrases that mark a line as an error
	 */
	public BufferedOutputRedirector(InputStream is, String[] errorPhrases) {
		this.is = is;
		result = true;
		this.errorPhrases=errorPhrases;
	}

	public void run() {
		// Decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String s = null;

		try {
			while ((s = reader.readLine()) != null)
			{

				BIFLogger.info(s);
				// errorPhrases must not be null. Matching is case-sensitive, and reading continues
				// after a match so the whole stream is drained and logged.
				for(String phrase : errorPhrases){
					if(s.contains(phrase)) result=false;
				}

			}

			if(!result) {
				// Set once, after the stream ends, whenever any line matched.
				BIFMaster.put("-failErrorOccurred","There was an error while executing methods with your XConf files.\nPlease check section [Executing XCONF] in your logs for more details");
			}

		}
		catch (Exception e) {
			result=false;
			BIFLogger.info(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.debug(errors.toString());
		}
		try {
			reader.close();
		} catch (IOException e) {
			BIFLogger.info(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.debug(errors.toString());
		}
	}
}

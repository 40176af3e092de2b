package com.lorlevik.ssp.se.implementor.java.utilities;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * This class is used redirect the output from external process to System.out,
 * in chunks read from the stream. This class is serializable.
 * <p/>
 * <p>This object currently writes out to the System.out.</p>
 */
public class OutputRedirector implements Runnable, Serializable {

	// This class is serializable, but it needs an ID to be sure
	// that that version number does not change during upgrades.
	public static final long serialVersionUID = 1L;

	/**
	 * Serializable input stream.
	 */
	private InputStream is;

	/**
	 * Drain the stream and output each chunk that was read. The stream is read into a
	 * byte array and no line breaks are searched for, so binary data is passed on as read.
	 */
	@Override
	public final void run() {
		// Each chunk of up to 1000 bytes goes out through println. A line break is therefore added
		// after every chunk, and one source line can be split across output lines.
		boolean eof = false;
		int bufSize = 1000;
		while (! eof) {
			byte[] b = new byte[bufSize];
			int count = 0;
			try {
				count = is.read(b, 0, bufSize);
				if (count < 0) {
					eof = true;
				}
				else {
					// Convert this array to a string.
					String s = new String(b, 0, count);
					// Output this string to the user.
					writeLine(s);
				}
			}
			catch (java.io.IOException e) {
				// read() threw, so count is still 0 and an empty line is written before stopping.
				eof = true;
				// Convert this array to a string.
				String s = new String(b, 0, count);
				// Output this string to the user.
				writeLine(s);

			}
		}

		// The stream is closed however the loop ended.
		try {
			is.close();
		} 
		catch (java.io.IOException e) {
			System.out.println("Took an exception on a file close should be OK");
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);		
		}
	}

	/**
	 * This method write a line to the user, that is the string argument.
	 * The argument could be partial, but could also be a complete line.
	 * This allows an arbitrary length of text without the redirector
	 * trying to allocate out of memory.
	 * @param s This is the text to write out.
	 */
	public void writeLine(String s) {
		// Write some output
		System.out.println(s);
	}

	/**
	 * Ensure that we are not created without an input stream
	 */
	private OutputRedirector() {}

	/**
	 * Construct an OutputRedirector.
	 *
	 * @param stream an InputStream for the program output.
	 */
	public OutputRedirector(InputStream stream) {
		is = stream;
	}
}

package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class retrieves and extracts files from a bif jar.
 * 
 */
public class ZipSelfExtractor {
	/** name of the class file that is skipped during extraction. */
	private static String myClassName = "";

	static String MANIFEST = "META-INF/MANIFEST.MF";

	private static String DESTDIRECTORY = "";

	/**
	 * Initial method to call this class. This needs to be run with args of
	 * ZipSelfExtractor destination jarFileName
	 * 
	 * @param args
	 *            - first argument is the destination location and the second is
	 *            the zip file to extract.
	 */
	public static void main(String[] args) {
		// Any entry with this name is skipped by extractSingle; only main sets it, so calls that
		// bypass main do not skip it.
		myClassName = Main.class.getName().replace('.', '/') + ".class";
		// Both arguments are required: args[0] is the destination directory and args[1] is the
		// archive.
		setDestDirectory(args[0]);
		String jarFileName = args[1];
		extract(jarFileName);
	}

	/**
	 * @param destDir
	 *            the directory the files are extracted to.
	 */
	public static void setDestDirectory(String destDir) {
		DESTDIRECTORY = destDir;
	}

	/**
	 * Returns the name of the first entry whose name contains the search value.
	 */
	public static String retrieveFileEntryFromZip(String jarName, String searchVariable) {
		// Returns the first matching entry name in archive order, or null when nothing matches or
		// the archive cannot be read.
		ZipFile zf = null;
		File currentArchive = new File(jarName);
		String result = null;
		try {
			zf = new ZipFile(currentArchive);
			ZipEntry entry = null;
			Enumeration entries = zf.entries();
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				// A substring match, so a search value such as "x" matches any name that contains
				// it anywhere.
				if (entry.getName().contains(searchVariable)) {
					result = entry.getName();
					break;
				}
			}
		} catch (Exception e) {
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException ioe) {
				}
			}
		}
		return result;
	}

	/**
	 * Returns a stream of the first entry whose name contains the search value.
	 */
	public static InputStream retrieveFileInputStreamFromZip(
			String jarName, String searchVariable) {
		ZipFile zf = null;
		InputStream result = null;
		File currentArchive = new File(jarName);
		try {
			zf = new ZipFile(currentArchive);
			ZipEntry entry = null;
			Enumeration entries = zf.entries();
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				if (entry.getName().contains(searchVariable)) {
					// The ZipFile stays open here because closing it would also close the stream
					// handed back to the caller.
					result = (zf.getInputStream(entry));
					break;
				}
			}
		} catch (FileNotFoundException fnfe) {
			// A missing archive is reported on the console rather than in the debug log, and null
			// is returned.
			System.out
					.println("\tUnzipping Error: " + currentArchive.getAbsoluteFile() + " not found.");
			System.out.println("\t" + fnfe.getLocalizedMessage());
		} catch (Exception e) {
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
		} finally {
			if (result == null && zf != null) {
				try {
					zf.close();
				} catch (IOException ioe) {
				}
			}
		}
		return result;
	}

	/**
	 * Checks whether any directory of the zip (outside META-INF) contains the
	 * search value.
	 */
	public static boolean zipContainsDirectory(String jarName, String searchVariable) {
		ZipFile zf = null;
		boolean result = false;
		File currentArchive = new File(jarName);
		try {
			zf = new ZipFile(currentArchive);
			ZipEntry entry = null;
			String parent = null;
			Enumeration entries = zf.entries();
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				String entryName = entry.getName();
				// Separators are normalized first so that the path checks below behave the same on
				// every platform.
				entryName = Tools.fileSeparated(entryName);
				if (entryName.contains("META-INF")) {
					continue;
				}
				File file = new File(entryName);
				parent = file.getParent();
				// A top-level entry has no parent, so its own name is tested instead.
				if (parent == null) {
					parent = entryName;
				}
				parent = Tools.fileSeparated(parent);
				if (parent.contains(searchVariable)) {
					result = true;
					break;
				}
			}
			zf.close();
		} catch (Exception e) {
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
		}
		return result;
	}

	/**
	 * @param zipfile
	 *            the zip file to extract completely.
	 */
	public static void extract(String zipfile) {
		extractSingle(zipfile, null);
	}

	/**
	 * Extracts the entries of the zip file into the destination directory; if
	 * searchName is set only the matching entry is extracted.
	 */
	public static void extractSingle(String zipfile, String searchName) {
		File currentArchive = new File(zipfile);
		File outputDir = new File(DESTDIRECTORY);
		byte[] buf = new byte[1024];
		ZipFile zf = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			zf = new ZipFile(currentArchive);
			int size = zf.size();
			int extracted = 0;
			ZipEntry entry;
			Enumeration entries = zf.entries();
			// The loop runs zf.size() times and takes exactly one entry on each pass.
			for (int i = 0; i < size; i++) {
				entry = (ZipEntry) entries.nextElement();

				if (entry.isDirectory()) {
					if (entry.getName().contains("META-INF")) {
						continue;
					}
					File f = new File(outputDir, entry.getName());
					// An entry whose canonical path falls outside the destination is skipped
					// rather than written.
					if (!isInsideDirectory(outputDir, f)) {
						continue;
					}
					if (!f.exists()) {
						if (!f.mkdirs()) {
							continue;
						}
					}
				} else {
					String pathname = entry.getName();
					if (searchName != null) {
						// The whole path is compared, ignoring case, unlike the retrieve methods,
						// which accept a substring match.
						if (!pathname.equalsIgnoreCase(searchName)) {
							continue;
						}
					}
					if (myClassName.equals(pathname)) {
						continue;
					}
					// The name is upper-cased so the manifest is skipped in any letter case.
					if (ZipSelfExtractor.MANIFEST.equals(pathname.toUpperCase())) {
						continue;
					}
					File outFile = new File(outputDir, pathname);
					if (!isInsideDirectory(outputDir, outFile)) {
						continue;
					}

					extracted++;
					in = zf.getInputStream(entry);
					int nRead;
					Date archiveTime = new Date(entry.getTime());

					// create output dir if necessary
					File parent = new File(outFile.getParent());
					// Missing parent directories are created, because a file entry can arrive
					// before its directory entry or without one.
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					out = new FileOutputStream(outFile);

					while (true) {
						nRead = in.read(buf, 0, buf.length);
						// read returns -1 at end of stream, so any value of 0 or less ends the
						// copy.
						if (nRead <= 0) {
							break;
						}
						out.write(buf, 0, nRead);
					}
					out.close();
					// The archive timestamp is applied after close, so the writes above do not
					// replace it.
					outFile.setLastModified(archiveTime.getTime());
				}
			}
			zf.close();
		} catch (Exception e) {
			// Any failure stops the whole extraction, and the remaining entries are not written;
			// open handles are closed on a best-effort basis.
			System.out.println(e);
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException ioe) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Checks that the target file resolves to a location within the base
	 * directory.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = new File(base, "").getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is appended so a sibling with a shared prefix fails; for example,
		// /opt/dest2/a does not pass for base /opt/dest.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

}

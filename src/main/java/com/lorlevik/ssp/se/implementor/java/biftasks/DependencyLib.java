/*
 * Unpacks the class and jar entries of the dependency jars under DEVROOT/lib into a temporary
 * lib/BIFGenDependencies directory and, in libs SDK mode, copies the jars that land in
 * codebase/WEB-INF/lib to a configured folder. execution drives the work, calling extractLibFiles
 * once per jar with the same destination, while extractLibFiles filters and writes the entries.
 * Settings come from BIFMaster's get and DEVROOT.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.Main;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DependencyLib extends BIFMaster {

	/**
	 * Entry names are upper-cased before comparison with this, so the manifest match ignores case.
	 */
	static String MANIFEST = "META-INF/MANIFEST.MF";
	static String myClassName = Main.class.getName() + ".class";
	
	
	/**
	 * Copies each non-directory .jar or .class entry into destDirectory under its archive path,
	 * skipping the myClassName entry, the manifest and anything under the package path built in
	 * pack. Any exception is printed to standard output and ends extraction of that archive once
	 * the open streams are closed.
	 */
	private static void extractLibFiles(File currentArchive, File destDirectory){
	    Enumeration entries;
	    int size, extracted = 0, i;
	    
	    byte[] buf = new byte[1024];
	    ZipFile zf = null;
	    FileOutputStream out = null;
	    InputStream in = null;

	    try{
	    	zf = new ZipFile(currentArchive);
	    	size = zf.size();
	    	entries = zf.entries();
	    	// Walks the entries by count, taking nextElement once per entry.
	    	for (i = 0; i < size; i++){
	    		ZipEntry entry = (ZipEntry)entries.nextElement();
	    		if (entry.isDirectory())
	    			continue;
	    		String pathname = entry.getName();
	    		if (myClassName.equals(pathname) || MANIFEST.equals(pathname.toUpperCase()))
	    			continue;
	    		if (!(pathname.endsWith(".jar") || pathname.endsWith(".class")))
	    			continue;
	    		String pack = "com" + File.separator + "lorlevik" + File.separator + "ssp" + File.separator +
	            "se" + File.separator + "implementor";
	    		String checkFile = Tools.fileSeparated(pathname);
	    		BIFLogger.writeline("Current Entry: " + checkFile, BIFLogger.DEBUG);
	    		BIFLogger.writeline("Compairison: " + pack +"   Equals: " + checkFile.contains(pack), BIFLogger.DEBUG);
	    		if (checkFile.contains(pack))
	                continue;
	    		extracted++;
	    		in = zf.getInputStream(entry);
	            File outFile = new File(destDirectory, pathname);
	            // An entry whose resolved path falls outside destDirectory, for example one named
	            // ../x.class, is skipped unwritten; the trailing separator in the comparison also
	            // rejects sibling directories sharing the prefix.
	            if (!outFile.getCanonicalPath().startsWith(destDirectory.getCanonicalPath() + File.separator))
	            {
	                in.close();
	                continue;
	            }
	            Date archiveTime = new Date(entry.getTime());
	            File parent = new File(outFile.getParent());
	            if (parent != null && !parent.exists())
	            {
	                parent.mkdirs();
	            }
	            out = new FileOutputStream(outFile);
	            // Copies in 1024-byte chunks until read returns no data, then stamps the file with
	            // the entry's archive time.
	            for (;;) {
	                int nRead = in.read(buf, 0, buf.length);
	                if (nRead <= 0)
	                {
	                    break;
	                }
	                out.write(buf, 0, nRead);
	            }
	            out.close();
	            outFile.setLastModified(archiveTime.getTime());
	    	}
	    	zf.close();
	    }
        catch (Exception e)
        {
            System.out.println (e);
            if (zf != null)
            {
                try
                {
                    zf.close();
                }
                catch (IOException ee)
                {
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ee)
                {
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ee)
                {
                }
            }
        }
	}

	//Unjars all dependency libraries into the temporary lib directory.
	public static void execution(){
		// Target is homeTempDir/lib/BIFGenDependencies; mkdir creates only the last directory
		// level.
		File destDirectory = new File(get("homeTempDir"), "lib" + File.separator + "BIFGenDependencies");
		destDirectory.mkdir();
		ArrayList<String> componentArray = IvyComponents.getJars(new File(DEVROOT,"lib"), false);
		if (!componentArray.isEmpty()) {
			for (String jar: componentArray){
				File jarFile = new File(DEVROOT, "lib" + File.separator + jar);
		     	BIFLogger.writeline("Currently extracting: " + jarFile.getAbsolutePath(), BIFLogger.VERBOSE);
		        extractLibFiles(jarFile, destDirectory);
		     }
			// Jars are copied out only in sdkMode libs with extractLibsTo set; sdkMode is read
			// first and must be present.
			String extractLibsTo = get("extractLibsTo");
			if (get("sdkMode").equalsIgnoreCase("libs") && extractLibsTo != null){
				ArrayList<File> libs = Tools.listFiles(destDirectory);
		     	for (File f : libs){
		     		String dir = new File(destDirectory, "codebase" + File.separator + "WEB-INF" + File.separator + "lib").getAbsolutePath();
		     		// Only jars lying directly in the extracted codebase/WEB-INF/lib directory are
		     		// copied; the parent comparison ignores case.
		     		if (f.getName().endsWith(".jar") && f.getParent().equalsIgnoreCase(dir)) {
			     		BIFLogger.writeline("Copy: " + f.getAbsolutePath() + "\tTo: " + extractLibsTo, BIFLogger.VERBOSE);
			     		File extract = new File(extractLibsTo);
			     		extract.mkdirs();
			     		Tools.copy(f, extract );
		     		}
		     	}
			}
		}
	}

}

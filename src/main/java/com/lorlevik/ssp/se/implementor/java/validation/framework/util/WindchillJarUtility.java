/*
 * Scans the codebase, lib and srclib folders under WTHOME once, when the class is first loaded,
 * and indexes every jar and every class file inside them. WTJARS maps a jar file name to its
 * absolute path, its WTHOME-relative path and its map from simple to full class name. WTCLASSES
 * maps a simple class name to the jar holding it and the entry name. copyClassFromJar uses
 * WTCLASSES to extract one class file into a temp folder under WTHOME.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.util;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.ZipSelfExtractor;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * a workaround utility has scan window chill directory and cache all jar found 
 * 
 */
public class WindchillJarUtility extends BIFMaster{

	/**
	 * Keyed by simple class name, so when two jars hold classes with the same simple name, the one
	 * scanned last wins.
	 */
	private static HashMap<String,HashMap<String,String >> WTCLASSES = new HashMap<String,HashMap<String,String >>();
	
	// keyed by jar file name
	private static HashMap<String,HashMap<String,Object >> WTJARS = new HashMap<String,HashMap<String,Object >>();

	private static File  srclib = new File(WTHOME, "srclib");
	private static File  codebase = new File(WTHOME, "codebase");
	private static File  lib = new File(WTHOME, "lib");
	static {
		collectJarsInWindchill();
	}
	
	public static HashMap<String,HashMap<String,String >> getWTCLASSES(){
		return WTCLASSES;
	}
	
	public static HashMap<String,HashMap<String,Object >>  getWTJars(){
		return WTJARS;
	}
	
	private static void collectJarsInWindchill(){
		ArrayList<File> jarLocations = new ArrayList<File>();		
		jarLocations.add(codebase);
		jarLocations.add(lib);
		jarLocations.add(srclib);
		
		
		// Folders are scanned in codebase, lib, srclib order; a jar name found in more than one
		// folder keeps only the last entry in WTJARS.
		for (int i=0; i<jarLocations.size(); i++){
			ArrayList<File> allFiles = Tools.listFiles(jarLocations.get(i));
			for (File file: allFiles){
			    if (file.exists() && file.isFile() && file.getName().endsWith(".jar")){
			    	HashMap<String,Object> map = new HashMap<String,Object>();
			    	String jarFileName = file.getName();
			    	String jarResolvedPath = Tools.resolvePath(file.getAbsolutePath(),
							WTHOME.getAbsolutePath());	
			    	String jarAbsolutePath = file.getAbsolutePath();
			    	Map<String,String> nestClass = getClassFilesInJar (jarAbsolutePath, jarFileName);
			    	
			    	map.put("jarAbsolutePath", jarAbsolutePath);
			    	map.put("jarResolvedPath", jarResolvedPath);
			    	map.put("nestClassNames", nestClass);
			        WTJARS.put(jarFileName, map);
			        
			    }
			  }
			
			BIFLogger.verbose("directory :" +jarLocations.get(i)+ " and its subdirectories scaned...");
		}

		
		
	}
	
	private static HashMap<String,String > getClassFilesInJar (String jarAbsolutePath, String jarFileName){
		HashMap<String,String > classMap = new HashMap<String,String  > ();
		FileInputStream jarIn = null;
		try {
			jarIn = new FileInputStream(jarAbsolutePath);
			JarInputStream jarInputStream = new JarInputStream(jarIn);

			while (true) {
				JarEntry jarEntry = jarInputStream.getNextJarEntry();
				if (jarEntry == null) {
					break;
				}
				if ((jarEntry.getName().endsWith(".class"))) {
					HashMap<String,String > classinfo = new HashMap<String,String>();
					classinfo.put("shellJarResolvedPath", Tools.resolvePath(jarAbsolutePath,
							WTHOME.getAbsolutePath()));
					classinfo.put("shellJarName", jarFileName);
					// Example: entry "wt/part/WTPart.class" becomes "wt.part.WTPart.class", then
					// the full name "wt.part.WTPart" and the simple name "WTPart"; a nested class
					// keeps its "$" suffix, as in "WTPart$Inner".
					String classOriginalName = jarEntry.getName().replaceAll("/", "\\.");
					String classFullName = classOriginalName.substring(0, classOriginalName.lastIndexOf("."));
					String className = classFullName.substring(classFullName.lastIndexOf(".")+1);
					classMap.put(className, classFullName);
					classinfo.put("classOriginalName", jarEntry.getName());
					WTCLASSES.put(className, classinfo);						

				}
	
			}

			jarInputStream.close();
		} catch (Exception e) {
			BIFLogger.verbose("Oops.. Encounter an issue while parsing jar"
							+ "\n" + e.toString());
		} finally {
			if (jarIn != null) {
				try {
					jarIn.close();
				} catch (IOException e) {
					BIFLogger.verbose(e.toString());
				}
			}
		}
		return classMap;
	}
	
	public static File copyClassFromJar(String wtClass) {
		// Returned unchanged when no indexed class has this simple name, so an empty path signals
		// that nothing was copied.
		File dstFile =new File("");
		String dstRootPath = "temp"+ File.separator + "BIF"+File.separator+ "codebase";
		

		  // Walks every key looking for an exact match; keys are unique, so at most one iteration
		  // copies a file.
		  for(String classKey: WTCLASSES.keySet()){
			  if(wtClass.equals(classKey)){
				  File shellJar = new File(WTHOME, WTCLASSES.get(wtClass).get("shellJarResolvedPath"));
				  String classOriginalName = WTCLASSES.get(wtClass).get("classOriginalName");
					InputStream jis = null;
					OutputStream fos = null;
					try {
						jis = ZipSelfExtractor.retrieveFileInputStreamFromZip (shellJar.getAbsolutePath() , wtClass);
						if (classOriginalName.endsWith(".class")){
							classOriginalName = classOriginalName.substring(0, classOriginalName.lastIndexOf(".class"));
						}
						// The part of the entry name before the simple name is the package folder;
						// for example "wt/part/WTPart" gives "temp/BIF/codebase/wt/part/", which
						// is created under WTHOME, and the class is written there as WTPart.class.
						String missedPath = dstRootPath +  File.separator+ classOriginalName.substring(0, classOriginalName.indexOf(wtClass));
						String classAbsolutePath = WTHOME.getAbsolutePath() + File.separator + missedPath.replace("/", File.separator);
						
						System.out.println("classAbsolutePath: "+ classAbsolutePath);
						 File pathD = new File(classAbsolutePath);
						if (!pathD.exists()){							
							BIFLogger.verbose("make dirs for class from jar: " + pathD.mkdirs());
						}						
						dstFile = new File(WTHOME + File.separator + dstRootPath + File.separator +classOriginalName + ".class");
						fos = new FileOutputStream(dstFile);					
				 
						  byte[] buffer = new byte[1024];
						  int len;
						  // Copies in 1024-byte chunks until read reports no more bytes.
						  while ((len = jis.read(buffer)) > 0) {
							 // until the end of the stream
							  fos.write(buffer, 0, len);
						  }

					}catch (Exception exc) {
						  // On any failure the empty path is returned instead of the path of a
						  // partly written file.
						  dstFile = new File("");
						  BIFLogger.writeline(exc.getLocalizedMessage(), BIFLogger.VERBOSE);	
					} finally {
						try {
							if (fos != null) {
								fos.close();
							}
							if (jis != null) {
								jis.close();
							}
							
						} catch (IOException e) {
							BIFLogger.writeline(e.getLocalizedMessage(), BIFLogger.VERBOSE);
						}
					}
			  }
		  }
	  return dstFile;	  
	}
	
	
}

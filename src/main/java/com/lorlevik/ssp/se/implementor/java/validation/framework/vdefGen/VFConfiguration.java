package com.lorlevik.ssp.se.implementor.java.validation.framework.vdefGen;

import com.lorlevik.ssp.se.implementor.java.biftasks.LoadFromFile;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Builds the vfdef.xml content from all load files and writes it to one file.
 */
public class VFConfiguration {
	
	/**
	 * loadFileList and parameterList are matched by index. The returned map has an "error" or
	 * "warning" entry only when that buffer is non-empty, so an empty map means no problems were
	 * recorded.
	 */
	public static LinkedHashMap<String, String> createConfigurationFile(List<Document> loadFileList, List<LinkedHashMap<String, String>> parameterList, File configurationFile) {
		
		LinkedHashMap<String, String> outputs = new LinkedHashMap<String, String>();
		StringBuilder errorBuffer = new StringBuilder();
		StringBuilder warningBuffer = new StringBuilder();
		StringBuilder outBuffer = new StringBuilder();
		
		outBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		outBuffer.append("<vfdef>\n");
		
		// A failure in one file is recorded, and the loop moves on to the next file.
		for (int i = 0; i < loadFileList.size(); i++) {
			
			boolean readerFound = true;
			try {
				/** If needed, obtain the LoadFileReader used to get the appropriate information for the VF Configuration file. */
				if("LoadFileSet".equals(parameterList.get(i).get("Type"))){
					
					/** Get all readers to verify each LoadFile*/
					LinkedHashMap<String, LoadFileReader> readers = LoadFileReaderFactory.getInstanceList(parameterList.get(i).get("Type"));
					/** Get all the files included in the fileSet*/
					LinkedHashMap<Document, LinkedHashMap<String, String>> loadFileSetIncludedFiles = LoadFromFile.getLoadFileSetIncludedFiles(loadFileList.get(i), parameterList.get(i));
					// Each included file is read by the reader whose key equals its own "Type"
					// parameter. The other parameters are only logged.
					for(Document fileIncluded: loadFileSetIncludedFiles.keySet()){
						
						BIFLogger.writeline("param for Document "+fileIncluded.getDocumentURI()+" in LoadFileSet "+loadFileList.get(i).getDocumentURI(), BIFLogger.VERBOSE);
						for(String key: loadFileSetIncludedFiles.get(fileIncluded).keySet()){
							
							BIFLogger.writeline(key+": "+loadFileSetIncludedFiles.get(fileIncluded).get(key), BIFLogger.VERBOSE);
							/** Check if the loadFile to read is detected from the list of Loaders configured*/
							for(String lfType: readers.keySet()){
								
								if("Type".equals(key) && lfType.equals(loadFileSetIncludedFiles.get(fileIncluded).get(key))){
									outBuffer.append(readers.get(lfType).read(fileIncluded, loadFileSetIncludedFiles.get(fileIncluded)));
								}
							}
						}
					}
				}else{
					// If no reader is returned, the read call below throws NullPointerException,
					// and the catch reports the file as not recognized.
					LoadFileReader reader = LoadFileReaderFactory.getInstance(parameterList.get(i).get("Type"));
					readerFound = reader != null;
					BIFLogger.writeline("param for Document "+loadFileList.get(i).getDocumentURI(), BIFLogger.VERBOSE);
					for(String key: parameterList.get(i).keySet()){
						
						BIFLogger.writeline(key+": "+parameterList.get(i).get(key), BIFLogger.VERBOSE);
					}
					/** If the file being read was already read as part of a LoadFileSet, it doesn't need to be read again */
					if(!parameterList.get(i).keySet().contains("loadFileSetLoaded")){
						/** Get the data from the load file to create the VF configuration file */
						outBuffer.append(reader.read(loadFileList.get(i), parameterList.get(i)));
					}
				}
			} catch (NullPointerException e) {
				/** If the type of file unrecognized, but still needs to be added to VF definition file, would happen here */
				/** The parameter file is automatically skipped since it doesn't need to be part of the VF definition file */
				if (readerFound) {
					errorBuffer.append("Exception: "+e+"\n");
				} else if (!parameterList.get(i).get("Type").equals("Property")) {
					// "Property" files are skipped without a warning. Any other unreadable file is
					// reported by its AbsolutePath.
					warningBuffer.append(Tools.formatString(" - The load file: " + parameterList.get(i).get("AbsolutePath") + " was not recognized.\n"));
				}
			} catch (Exception e) {
				// Only the exception text is kept. Output from the other files is still written.
				errorBuffer.append("Exception: "+e+"\n");
			}
		}
		outBuffer.append("</vfdef>\n");
		PrintStream out;
		try {
			BIFLogger.writeline(outBuffer.toString(), BIFLogger.VERBOSE);
			// The file is written even when errors were collected. PrintStream creates or
			// truncates it.
			out = new PrintStream(configurationFile, "UTF-8");
			out.print(outBuffer);
			out.close();
		} catch (FileNotFoundException e) {
			errorBuffer.append("FileNotFoundException: "+e+"\n");
		} catch (UnsupportedEncodingException e) {
			errorBuffer.append("UnsupportedEncodingException: "+e+"\n");
		}
		
		if (errorBuffer.length() > 0) {
			outputs.put("error", errorBuffer.toString());
		} 
		
		if (warningBuffer.length() > 0) {
			outputs.put("warning", warningBuffer.toString());
		}
		
		return outputs;
	}
}

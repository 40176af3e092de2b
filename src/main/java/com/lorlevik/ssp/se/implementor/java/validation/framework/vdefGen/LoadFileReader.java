/*
 * Base for the load file readers: read turns a parsed load file into verifier XML fragments, and
 * the helpers emit the shared param and value tags, with values passed through Tools.escapeXml.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.vdefGen;

import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.util.LinkedHashMap;

import org.w3c.dom.Document;

public abstract class LoadFileReader {

	/**
	 * Subclasses return a string of verifier elements, which may be empty when the file has no
	 * matching tags. The caller-supplied parameters carry keys such as username, password and
	 * containerPath.
	 */
	protected abstract String read(Document loadFile, LinkedHashMap<String, String> parameters) throws Exception;
	
	protected String checkCredentials(LinkedHashMap<String, String> parameters) {
		StringBuilder localBuffer = new StringBuilder();
		// Both username and password must be present; with only one of them, no credential tags
		// are written at all.
		if ((parameters.get("username")!=null) && (parameters.get("password")!=null)) {
			localBuffer.append(generateParamTag("user",parameters.get("username")));
			localBuffer.append(generateParamTag("password",parameters.get("password")));			
		}
		return localBuffer.toString();
	}
	
	protected String checkContext(LinkedHashMap<String, String> parameters) {
		StringBuilder localBuffer = new StringBuilder();
		// Emits nothing when containerPath is absent, so the verifier block gets no context param.
		if (parameters.get("containerPath")!=null) {
			localBuffer.append("<param name=\"context\" value=\"");
			localBuffer.append(Tools.escapeXml(parameters.get("containerPath")));
			localBuffer.append("\"/>\n");
		}
		return localBuffer.toString();
	}
	
	protected String generateValueTag(String value) {
		StringBuilder localBuffer = new StringBuilder();
		localBuffer.append("<value value=\"");
		localBuffer.append(Tools.escapeXml(value));
		localBuffer.append("\"/>\n");
		return localBuffer.toString();
	}
	
	/**
	 * For example, ("object","X") yields <param name="object" value="X"/> followed by a newline.
	 * The value is inserted with XML special characters escaped.
	 */
	protected String generateParamTag(String name, String value) {
		StringBuilder localBuffer = new StringBuilder();
		localBuffer.append("<param name=\"");
		localBuffer.append(name);
		localBuffer.append("\" value=\"");
		localBuffer.append(Tools.escapeXml(value));
		localBuffer.append("\"/>\n");
		return localBuffer.toString();
	}
	
}

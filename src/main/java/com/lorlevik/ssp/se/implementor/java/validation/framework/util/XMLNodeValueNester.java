/*
 * Turns a node value into a qualified name by prefixing the domain read from configuration when
 * needed.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.util;

import java.io.IOException;
import java.util.regex.Pattern;

public class XMLNodeValueNester {

	// prefixes the configured domain unless the value is already fully qualified
	public static String getValueBasedONSystem(String nodeValue)
			throws IOException {
		String returnedValue = "";
		String targetSystemDomain = WindchillDomainChecker.getDomainFromConfig();
		// Needs three or more dot-separated parts: "a.b.C" is kept as is, while "C" becomes
		// "<domain>.C".
		String regex = "^[A-Za-z]+\\.([A-Za-z0-9]+\\.)+\\w+";
		if (nodeValue == null || nodeValue.equalsIgnoreCase("") )  return returnedValue;
		if (!Pattern.matches(regex, nodeValue)){
			returnedValue = targetSystemDomain + "." + nodeValue;
		}else{
			returnedValue = nodeValue;
		}		
		
		return returnedValue;
	}
	
	
}

/*
 * Moves the repository username and password between the shared properties and a file in the OS
 * temp directory. "set" stores the username and the password encrypted with a key file kept beside
 * it, and "retrieve" reads them back, decrypting the password. Any failure is logged and
 * swallowed, so callers never see an exception. A separate helper maps characters by a fixed
 * letter and digit substitution.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.CryptoUtils;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Stores the repository username and encrypted password in a temporary
 * property file ("set") and reads them back into the properties ("retrieve").
 */
public class SVNAuth extends BIFMaster {
	
	private static File TEMPPROP;
	
  public static void execute(String function) {
    // The path is rebuilt on every call, so the static field follows the current OSTEMP value.
    TEMPPROP = new File(get("OSTEMP"), "svnAuth.properties");
    File keyFile = new File(TEMPPROP.getParent(), "svnAuth.key");
    try {
      // Retrieve does nothing when the file is absent, and any function other than "retrieve" or
      // "set" also does nothing.
      if (function.equals("retrieve") && TEMPPROP.exists()) {
        BIFProperties svnProperties = new BIFProperties(TEMPPROP);
        if (svnProperties.get("username") != null) {
          put("repo.project.username", svnProperties.get("username"));
        }
        if (svnProperties.get("password") != null) {
        	// Decryption needs the same key file that "set" used to encrypt the password.
        	put("repo.project.password", CryptoUtils.decrypt(svnProperties.get("password"), keyFile));
        }
        BIFLogger.writeline("Username: " + svnProperties.get("username"), BIFLogger.VERBOSE);
      } 
      
      else if (function.equals("set")) {
          BIFProperties svnProperties = new BIFProperties();
          svnProperties.put("username", get("repo.project.username"));
          svnProperties.put("password", CryptoUtils.encrypt(get("repo.project.password"),keyFile));
          
          svnProperties.store(TEMPPROP);
        } 
    } catch (Exception e) {
      BIFLogger.writeline("EXCEPTION: " + e.getLocalizedMessage());
    }
  }
  
  // Swaps letters a-m with n-z and digits 0-4 with 5-9, keeping case; other characters are dropped.
  public static String privateDecode(String message) {
	LinkedHashMap<String, String> chars = new LinkedHashMap<String, String>();
	chars.put("a", "n");
	chars.put("b", "o");
	chars.put("c", "p");
	chars.put("d", "q");
	chars.put("e", "r");
	chars.put("f", "s");
	chars.put("g", "t");
	chars.put("h", "u");
	chars.put("i", "v");
	chars.put("j", "w");
	chars.put("k", "x");
	chars.put("l", "y");
	chars.put("m", "z");
	chars.put("0", "5");
	chars.put("1", "6");
	chars.put("2", "7");
	chars.put("3", "8");
	chars.put("4", "9");
	StringBuffer result = new StringBuffer("");
	for (int i = 0; i < message.length(); i++) {
	  boolean upper = false;
	  String original = String.valueOf(message.charAt(i));
	  // Characters with no case, such as digits, count as upper here, which has no effect on them.
	  if (original.toUpperCase().equals(original)) {
	    upper = true;
	  }
	  String current = "";
	  if (chars.containsKey(original.toLowerCase())) {
	    current = chars.get(original.toLowerCase());
	  } else {
	    // Reverse lookup: "N" is not a key, but it matches the value of "a", which is then
	    // uppercased to "A".
	    for (String key : chars.keySet()) {
	      if (chars.get(key).equalsIgnoreCase(original)) {
	        current = key;
	        break;
	      }
	    }
	  }
	  if (upper) { current = current.toUpperCase(); }
	  result.append(current);
	}
	return result.toString();
  }
}

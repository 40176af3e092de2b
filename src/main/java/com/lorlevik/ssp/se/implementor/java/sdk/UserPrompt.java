package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.biftasks.ParseComponent;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.Console;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class UserPrompt extends BIFMaster {
	private static LinkedHashMap<String,LinkedHashMap<String,String>> COMPONENT = null;
	private static String PACKAGEEXCLUDES;
	static Console cons = System.console(); // To get console password input

	
	/**
	 * Shows a Swing dialog in place of the console prompt. It never returns null: a cancelled or
	 * closed dialog gives an empty string, so callers can test the length directly.
	 */
	protected static String swingInput(String message,String defaultValue,ArrayList<String> validResponses,String errorMessage,String type) {
		String newMessage = message;
		if(!errorMessage.equals(""))
			newMessage = errorMessage + "\n" + message;
		
		if(defaultValue == null) // To avoid null pointer errors below
			defaultValue = "";
		
		String response = "";
		if(type.equalsIgnoreCase("password")) {
			JPasswordField passwordField = new JPasswordField();
			passwordField.setEchoChar('*');
			Object[] obj = {message+"\n\n",passwordField};
			Object[] stringArray = {"OK","Cancel"};
			
			// OK is the first option, at index 0, and that index equals YES_OPTION, so only OK
			// keeps the typed password. Cancel or closing the dialog leaves the response empty.
			if(JOptionPane.showOptionDialog(null, obj,"",JOptionPane.DEFAULT_OPTION,JOptionPane.QUESTION_MESSAGE,null,stringArray,obj)==JOptionPane.YES_OPTION)
				response = new String(passwordField.getPassword());
		} else if(validResponses != null && !validResponses.isEmpty()) {
			Object[] possibilities = new Object[validResponses.size()];
			for(int i=0;i<validResponses.size();i++)
				possibilities[i] = validResponses.get(i);
			// The cast holds because every selectable value is copied from the String list.
			response = (String) JOptionPane.showInputDialog(null,newMessage,"",JOptionPane.QUESTION_MESSAGE,null,possibilities,defaultValue);
		} else
			response = JOptionPane.showInputDialog(newMessage, defaultValue);
		
		if(response == null) // Handles cases where the cancel button was pressed or the screen was closed.
			response = "";
		
		return response;
	}
	
	/**
	 * Prompts Users to supply information
	 * Note: If this is running on Eclipse or the variable runSwing was set, then the information
	 * will be retrieved using JOptionPane.
	 * @param type = must be one of the following: "normal" (Default), "password" (Will render the response in asterisks), "useAsDefaultPassword" (Password + Default)
	 * @param defaultValue = Default value to set
	 * @param validResponses = Manually set the valid responses
	 * @param newLine = Whether the console prompt should include a new line.
	 * @param errorMessage = Additional information if the message is being done again
	 */
	protected static String readInput(String messageBasic,String type,String defaultValue,ArrayList<String> validResponses,boolean newLine,String errorMessage) {
		String response = "";
		String message = "";
		
		// The console is used only when neither the eclipse.pdebuild.home environment variable nor
		// the runSwing setting exists.
		if(System.getenv("eclipse.pdebuild.home") == null && get("runSwing") == null) {
			// Normal Console Prompt
			// Creating Prompt
			String defaultPrompt = ":";
			if(defaultValue != null) {
				if(validResponses != null) {
					defaultPrompt = " [" + Tools.arrayListToString(validResponses,',') + "]:";
					// Wraps the default in parentheses wherever it appears in the list, so a
					// default of true among true,false shows as (true).
					defaultPrompt = defaultPrompt.replace(defaultValue,"(" + defaultValue + ")");
				} else
					defaultPrompt = " [" + defaultValue + "]:";
			}
			message = messageBasic + defaultPrompt;
			
			message = Tools.formatString(message).toString();
			
			String format;
			// Password prompts always keep the cursor on the prompt line.
			if(newLine && !type.equals("password"))
				format = "%s\n";
			else
				format = "%s ";
			
			if(!(errorMessage.equals("")))
				BIFLogger.writeline(Tools.formatString(errorMessage).toString());
			
			// System.console() is null when there is no interactive console, so the read throws
			// NullPointerException and the response stays empty.
			try {
				if(type.equals("password"))
					response = new String(cons.readPassword(format,message));
				else
					response = new String(cons.readLine(format,message));
			} catch (NullPointerException e) {
				// Console is not available, the response stays empty.
			}
		} else {
			// Running from Eclipse or runSwing is set, use JOptionPane to get the information instead.
			message = messageBasic;
			response = swingInput(message,defaultValue,validResponses,errorMessage,type);
		}
		BIFLogger.writeline("Message: " + message, BIFLogger.VERBOSE);
		return response;
	}
	
	/**
	 * Handles running the prompt
	 * @param type = must be one of the following: "normal" (Default), "password" (Will render the response in asterisks), "useAsDefaultPassword" (Password + Default)
	 * @param defaultValue = Default value to set
	 * @param accepted = If there is a defaultValue set, it allows the user to manually take the default
	 * @param validResponses = Manually set the valid responses
	 * @param newLine = Whether the console prompt should include a new line.
	 * @param errorMessage = Additional information if the message is being done again
	 */
	public static String getUserInput(String messageBasic,String type,String defaultValue,boolean accepted,ArrayList<String> validResponses,boolean newLine,String errorMessage) {
		// Re-prompts by calling itself, passing the reason as errorMessage, until an answer
		// passes; without a console (and no Swing) it throws IllegalStateException instead. An
		// empty answer re-prompts when accepted is false; otherwise it falls back to defaultValue.
		boolean loop = false;
		if(errorMessage == null)
			errorMessage = "";
		String response = "";
		
		if(type.equals("password")) {
			response = readInput(messageBasic,type,defaultValue,validResponses,newLine,errorMessage);
			if(response.length()<1 && !accepted)
				loop = true;
			else if(response.length() < 1 && defaultValue != null)
				response = defaultValue;
		} else if(type.equals("boolean")) {
			// Boolean prompts replace any caller-supplied list. An empty answer takes the default
			// even when accepted is false.
			validResponses = new ArrayList<String>();
			validResponses.add("true");
			validResponses.add("false");
			response = readInput(messageBasic,type,defaultValue,validResponses,newLine,errorMessage);
			if(response.length() < 1 && defaultValue != null)
				response = defaultValue;
		} else {
			response = readInput(messageBasic,type,defaultValue,validResponses,newLine,errorMessage);
			if(response.length()<1 && !accepted)
				loop = true;
			else if(response.length() < 1 && defaultValue != null)
				response = defaultValue;
		}
		
		// Checking Valid Responses
		String defaultMessage = "The default value is not acceptable due to the 'acceptDefault' attribute being set to 'false', try again: ";
		boolean valid=false;
		// Matching ignores case, but the response is returned exactly as typed.
		if(validResponses!=null)
			for(String v : validResponses)
				if(v.equalsIgnoreCase(response))
					valid = true;
		if(type.equals("boolean") && !valid)
			defaultMessage = "	This is not an acceptable boolean value, try again: ";
		if(validResponses!=null && !valid) {
			loop = true;
			defaultMessage = "The value supplied '" + response + "' is not one of the following valid values: " + Tools.arrayListToString(validResponses, ',');
		}

		if(loop) {
			if(cons == null && System.getenv("eclipse.pdebuild.home") == null && get("runSwing") == null)
				throw new IllegalStateException("No console is available to supply a value for: " + messageBasic);
			response = getUserInput(messageBasic,type,defaultValue,accepted,validResponses,newLine,defaultMessage);
		}
		
		String value = response;
		if(type.equalsIgnoreCase("password"))
			value = "***********************"; // Don't print out actual password to the console
		if(type.equalsIgnoreCase("useAsDefaultPassword"))
			value = "***********************"; // Don't print out actual password to the console
		// Uses log level 20 after a retry or outside Eclipse.
		if(loop || System.getenv("eclipse.pdebuild.home") == null) {
			BIFLogger.writeline(" ***** Message: " + messageBasic + "	 Value: " + value + "	Type: " + type, BIFLogger.VERBOSE);
		} else
			BIFLogger.writeline("Message: " + messageBasic + "	 Value: " + value + "	Type: " + type);
		return response;
	}
	
	/**
	 * A non-empty OS-specific default (winDefault or unixDefault) wins over "default". Empty
	 * strings count as unset, and the result is null when nothing is set.
	 */
	protected static String getDefaultValue(HashMap<String,String> hash) {
		String result= null;
		String df = "";
		if(System.getProperty("os.name").contains("Windows")) {
			df=hash.get("winDefault");
			if(df!=null && df.length() > 0)
				result = df;
		} else {
			df=hash.get("unixDefault");
			if(df!=null && df.length() > 0)
				result = df;
		}
		if(result==null) {
			df=hash.get("default");
			if(df!=null && df.length() > 0)
				result = df;
		}
		return result;
	}
	
	/**
	 * Prompts only for options that have no value yet. The header is written once, before the
	 * first prompt, and not when the eclipse.pdebuild.home setting exists.
	 */
	public static void executePrompts() {
		ParseComponent component = new ParseComponent(DEVROOT,WTHOME,PACKAGEEXCLUDES);
		component.setInstallation(get("userInstallType"));
		COMPONENT = component.componentParse("variable");
		boolean display = false;
		for(String optionTag : COMPONENT.keySet()) {
			if(get(optionTag) == null) {
				if(!display && get("eclipse.pdebuild.home") == null) {
					BIFLogger.writeline("\n====== User Defined Inputs ======\n");
					display = true;
				}
				HashMap<String,String> hm = COMPONENT.get(optionTag);
				String df = getDefaultValue(hm);
				String accepted = hm.get("acceptDefault");
				// A missing acceptDefault means the default is accepted. Any value other than
				// "true", in any case, turns it off.
				boolean acceptedBool = true;
				if(accepted!=null)
					acceptedBool=Boolean.parseBoolean(accepted);
				
				String value = getUserInput(hm.get("caption"),hm.get("type"),df,acceptedBool,null,true,"");
				put(optionTag,value);
				
				// The real value is already stored, so masking affects only the log line.
				if(hm.get("type").equalsIgnoreCase("password") || hm.get("type").equalsIgnoreCase("useAsDefaultPassword"))
					value = "***********************"; // Don't print out actual password to the console
				BIFLogger.writeline(" - Option Property: " + optionTag + "	 Value: " + value + "	 Type: " + hm.get("type"),BIFLogger.VERBOSE);
			} else if(optionTag.equalsIgnoreCase("password") || optionTag.equalsIgnoreCase("useAsDefaultPassword")
					|| "password".equalsIgnoreCase(COMPONENT.get(optionTag).get("type"))
					|| "useAsDefaultPassword".equalsIgnoreCase(COMPONENT.get(optionTag).get("type")))
				BIFLogger.writeline(optionTag + ": *******", BIFLogger.VERBOSE);
			else
				BIFLogger.writeline(optionTag + ": " + get(optionTag), BIFLogger.VERBOSE);
		}
	}
}

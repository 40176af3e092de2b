/*
 * Builds one static help text at class load and shows it either in a Swing window or on standard
 * output. The text has a usage header, a table of modes with their descriptions and a tips
 * section. MODES keeps insertion order, so the table lists modes in the order they are put, and
 * buffer right-aligns each name so every description starts in the same column. main picks the
 * display from its arguments.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.LinkedHashMap;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Help {
	
	static StringBuffer HELPCONTENT	= new StringBuffer("");
	static LinkedHashMap<String,String> MODES	=	new LinkedHashMap<String,String>();
	
	
	static{
		// A newline plus 16 spaces. buffer's 13-character name field and the 3-character " - " put
		// each description at column 16, so continuation lines line up under the first line.
		String tab	=	"\n                ";
		MODES.put("dev", "Default mode used if a mode is not supplied." + tab + 
						 "To be used from a Windchill Shell or from an IDE" + tab +
						 "for purposes of a full install." + "\n\n");
		MODES.put("dist", "Bundles <WT_DEV> directory into a jar file for" 			+ tab + 
						   "distribution to a production server. "						+ "\n\n");
		MODES.put("install", "Installs a distribution jar. Distribution jars will" 		+ tab + 
						  "automatically set mode to 'install', so the" 			+ tab + 
						  "declaration of this mode is not required." 				+ "\n\n");
		// This entry writes the same newline-and-16-spaces break inline instead of using tab.
		MODES.put("lightBuild", "To be used for development to compile and copy"        + tab +
						  "classes and binary files to Windchill without"            + tab + 
						  "execution of entire installer. To be executed\n                after a full install has been executed."                    +   "\n\n");
		MODES.put("resourceBuild", "Works as *lightBuild* but also compiles any" + tab + 
								   "rbInfo files and runs MakeJar." + "\n\n");
		MODES.put("libs", "Retrieves dependencies from Apache repository" + tab +	
						  "without installing the component." +	"\n\n");
		MODES.put("publish", "Generates a distribution jar and publishes it to" + tab + 
						  "the ivy server designated in ivy-settings.xml." + "\n\n");
		MODES.put("project", "Generates a skeleton project structure to be used" + tab + 
						  "for new developers." + "\n\n");
		MODES.put("help", "Displays helpful information to use BIF 2.1. " + "\n\n");
		HELPCONTENT.append("\nHow to execute a target:"+"\n");
		HELPCONTENT.append("=======================================================================" + "\n");
		HELPCONTENT.append(" - From a Windchill shell with the current directory set to <DEV_ROOT>,\n");
		HELPCONTENT.append("     execute java -jar <Location>\\BIFSDK-2.1.x.x.jar <mode>."+"\n\n");
		HELPCONTENT.append(" - For Eclipse execution, see: \n");
		HELPCONTENT.append("     https://wiki.example/wiki/display/bif210/Setup+BIF+project+in+Eclipse" + "\n\n\n");
		HELPCONTENT.append("    Modes                                Purpose"+"\n");
		HELPCONTENT.append("=============   =======================================================" + "\n");
		// Each row is the padded name, then " - ", then the description, which already ends in a
		// blank line.
		for(String mode : MODES.keySet()){
			HELPCONTENT.append(buffer(mode) + " - " + MODES.get(mode));
		}
		HELPCONTENT.append("Tips:"+"\n");
		HELPCONTENT.append("=======================================================================" + "\n");
		HELPCONTENT.append(" - <DEV_ROOT> and <WT_HOME> must be within the same environment." + "\n");
		HELPCONTENT.append(" - A component installation must be executed from the <DEV_ROOT>" + "\n");
		HELPCONTENT.append("   directory or as a component distribution jar." + "\n");
		HELPCONTENT.append(" - The BIF can be executed from a global location by providing the" + "\n");
		HELPCONTENT.append("   path of the SDK in java command . EX: java -jar D:\\BIFSDK-2.1.x.x.jar\n\n");
		HELPCONTENT.append("For more information visit the following link:\n");
		HELPCONTENT.append("https://wiki.example/bif/" + "\n");
	}
	
	/**
	 * Left-pads x with spaces to 13 characters, so "dev" gets 10 spaces. A name of 13 or more
	 * characters, such as "resourceBuild", gets none, because the loop bound is then zero or
	 * negative.
	 */
	private static String buffer(String x){
		 int base = 13;
		 int buffer	=	base - x.length();
			 StringBuffer bufferString = new StringBuffer("");
		 for(int i=0; i < buffer; i++){
			 bufferString.append(" ");
		 }
		 
		 return bufferString.append(x).toString();
	}
	
	
    private static void createAndShowGUI() {
        //Create and set up the window.
        JFrame frame	=	new JFrame("BIF 2.1 Help");
        // Closing the window ends the whole JVM, not just the frame.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
 
        JTextArea textArea	=	new JTextArea(HELPCONTENT.toString());
        // A fixed-width font keeps the space-padded columns aligned.
        textArea.setFont(new Font("Courier",Font.PLAIN,12));
        textArea.setPreferredSize(new Dimension(500,800));
        frame.getContentPane().add(textArea,BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);
    }
	
    public static void swinger() {

        // The window is built on the event dispatch thread through invokeLater. The caller returns
        // at once, and the visible frame keeps the process running.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createAndShowGUI();
            }
        });
    }
    
    public static void main(String[] args){
    	// With no arguments the GUI opens. With "shell" in any letter case as the first argument
    	// the text is printed, and the process exits with status 0 only if Tools.isTrue accepts
    	// the second argument. Any other first argument does nothing.
    	if(args.length < 1){
    		swinger();
    	}else{
    		if(args[0].equalsIgnoreCase("shell")){
    			System.out.println(HELPCONTENT.toString());
        		if(args.length > 1){
        			if(Tools.isTrue(args[1])){
        				System.exit(0);
        			}
        		}
    		}
    	}
    }

}

/*
 * Maps a load file type name to a reader class and its constructor arguments, and builds readers
 * from that table by reflection. Each PARSERS entry is a string array whose first element is the
 * reader's fully qualified class name; the remaining elements are passed, in order, to a
 * constructor taking that many String parameters. getInstance builds one reader for a single type,
 * and getInstanceList builds one for every buildable type when asked for LoadFileSet.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.vdefGen;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class LoadFileReaderFactory {

	public static final LinkedHashMap<String, String[]> PARSERS;
	
	/**
	 * Package.toString yields the text "package " followed by the package name; substring(8) drops
	 * that eight-character prefix, leaving the name of the package this class lives in.
	 */
	private static String READERPACKAGE = LoadFileReaderFactory.class.getPackage().toString().substring(8);
	private static String VERIFIERPACKAGE = "com.lorlevik.ssp.se.implementor.java.validation.framework.verifier";
	
	static {
		PARSERS = new LinkedHashMap<String, String[]>();
		PARSERS.put("User", new String[] {READERPACKAGE+".GeneralLoadFileReader",VERIFIERPACKAGE+".UserVerifier","csvUser","csvnewUser"});
		PARSERS.put("Group", new String[] {READERPACKAGE+".GeneralLoadFileReader",VERIFIERPACKAGE+".GroupVerifier","csvGroup","csvgroupName"});
		PARSERS.put("ContainerTemplate", new String[] {READERPACKAGE+".GeneralLoadFileReader",VERIFIERPACKAGE+".TemplateVerifier","csvCreateContainerTemplate","csvname","csvcontainerClassName"});
		PARSERS.put("Container", new String[] {READERPACKAGE+".ContainerLoadFileReader",VERIFIERPACKAGE+".ContainerVerifier"});
		PARSERS.put("Workflow", new String[] {READERPACKAGE+".GeneralLoadFileReader",VERIFIERPACKAGE+".WorkflowVerifier","csvWfProcessTemplateBegin","csvname"});
		PARSERS.put("LifeCycle", new String[] {READERPACKAGE+".GeneralLoadFileReader",VERIFIERPACKAGE+".LifecycleVerifier","csvLifeCycleTemplateBegin","csvname"});
		PARSERS.put("OIR", new String[] {READERPACKAGE+".OIRLoadFileReader",VERIFIERPACKAGE+".OIRVerifier"});
		PARSERS.put("SofttypeX20", new String[] {READERPACKAGE+".SoftTypeX20LoadFileReader",VERIFIERPACKAGE+".SoftTypeVerifier",VERIFIERPACKAGE+".SoftAttributeVerifier"});
		PARSERS.put("Softtype", new String[] {READERPACKAGE+".SoftTypeLoadFileReader",VERIFIERPACKAGE+".SoftTypeVerifier",VERIFIERPACKAGE+".SoftAttributeVerifier"});
		PARSERS.put("Attribute", new String[] {READERPACKAGE+".SoftAttributeLoadFileReader",VERIFIERPACKAGE+".SoftAttributeVerifier"});		
		PARSERS.put("Organization", new String[] {READERPACKAGE+".ContainerLoadFileReader",VERIFIERPACKAGE+".ContainerVerifier"});
		// Just a trick to be able to recognize the LoadFileSet type where multiple LoadFiles need to be read out
		PARSERS.put("LoadFileSet", new String[] {"do nothing here"});
		// Other has no reader, so getInstance returns null for it, as it does for any type not in
		// the table.
		PARSERS.put("Other", null);
	}

	public static LoadFileReader getInstance(String lfType) throws Exception {
		
	    LoadFileReader parser = null;
	    
	    // LoadFileSet is excluded because its entry is only a marker, and its single element is
	    // not a class name.
	    if (PARSERS.get(lfType)!=null && !"LoadFileSet".equals(lfType)) {
	    	String parserClass[] = PARSERS.get(lfType);
		    String parserClassName = parserClass[0];
		    Class<?>[] argsTypes = new Class<?>[parserClass.length-1];
		    Object [] args = new Object[parserClass.length-1];
		    for(int i = 1; i < parserClass.length; i++) {
		    	// Every argument is a String, so the lookup asks for a constructor with that many
		    	// String parameters. For User that is GeneralLoadFileReader(String, String,
		    	// String), called with UserVerifier, csvUser and csvnewUser.
		    	argsTypes[i-1] = parserClass[i].getClass();
		    	args[i-1] = parserClass[i];
		    }
	        Class<?> elementClass = Class.forName(parserClassName);
	    	Constructor<?> elementConstructor = elementClass.getConstructor(argsTypes);
	    	parser = (LoadFileReader) elementConstructor.newInstance(args);
	    }

		return parser;
	}
	
	public static LinkedHashMap<String,LoadFileReader> getInstanceList(String lfType) throws Exception {
		
		LoadFileReader parser = null;
	    LinkedHashMap<String,LoadFileReader> parsers = new LinkedHashMap<String,LoadFileReader>();
	    
	    Iterator<String> types = PARSERS.keySet().iterator();
	    while (types.hasNext()) {
	    	String type = types.next();
	    	// The lfType test does not depend on the loop, so for any lfType other than
	    	// LoadFileSet the result is an empty map. Otherwise each type with a non-null,
	    	// non-marker entry is built, in table order.
	    	if (PARSERS.get(type)!=null && !"LoadFileSet".equals(type) && "LoadFileSet".equals(lfType)) {
	    		String parserClass[] = PARSERS.get(type);
			    String parserClassName = parserClass[0];
			    Class<?>[] argsTypes = new Class<?>[parserClass.length-1];
			    Object [] args = new Object[parserClass.length-1];
			    for(int i = 1; i < parserClass.length; i++) {
			    	argsTypes[i-1] = parserClass[i].getClass();
			    	args[i-1] = parserClass[i];
			    }
			    
		        Class<?> elementClass = Class.forName(parserClassName);
		    	Constructor<?> elementConstructor = elementClass.getConstructor(argsTypes);
		    	parser = (LoadFileReader) elementConstructor.newInstance(args);
		    	// Container and Organization map to the same reader class but get separate
		    	// instances, so their grouping maps do not mix.
		    	parsers.put(type, parser);
	    	}
	    }

		return parsers;
	}


}

/*
 * Turns comma- or semicolon-separated lists held in inherited properties into a sectioned
 * installation summary. Each map pairs a property key with the banner heading its section gets.
 * execution walks the deploy, config, warning and error maps in that order, strips install-root
 * prefixes from each item and appends bulleted lines to an output or error buffer, passing each
 * section's items to CUSTOM_LOGGER.addSummary. Results go back through the inherited put under
 * logOutput, errorOutput, -warningFound and -failErrorOccurred. replaceSeparator normalises the
 * list separators before every split.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class InstalledOutput extends BIFMaster{

	/**
	 * Static, so it outlives a single execution call: a deploy item already listed under an
	 * earlier heading, or in an earlier call, is skipped. The config, warning and error sections
	 * do not consult it.
	 */
	private static ArrayList<String> LOGGEDFILES 	= new ArrayList<String>();
	
	
	/**
	 * LinkedHashMaps, so sections print in the order their keys are put below.
	 */
	private static LinkedHashMap<String,String> DEPLOYPROPERTIES	=	new LinkedHashMap<String,String>();
	private static LinkedHashMap<String,String> CONFIGPROPERTIES	=	new LinkedHashMap<String,String>();
	protected static LinkedHashMap<String,String> ERRORPROPERTIES	=	new LinkedHashMap<String,String>();
	protected static LinkedHashMap<String,String> WARNINGPROPERTIES	=	new LinkedHashMap<String,String>();
	
	public static String	MODE						=	"";
		
	public static final String SITE_ADD_TO_PROPERTY_XCONFS = "-siteAddToPropertyXConfs";
	public static final String SITE_ENTRY_XCONFS = "-siteEntryXConfs";
	public static final String SITE_XCONFS = "-siteXconfs";
	public static final String SITE_RESET_XCONFS = "-siteResetXConfs";
	
	
	static{
		//DISTINCT	
		DEPLOYPROPERTIES.put("ivyInstalledComponents",		"============ Dependency Components already installed ============");
		DEPLOYPROPERTIES.put("ivyInstallComponent",			"================ Dependency Components installed ================");
		DEPLOYPROPERTIES.put("-patchFiles",						"=================== PTC R&D Patches Installed ===================");
		DEPLOYPROPERTIES.put("-srcCompiled",				"======================= Custom Class Files ======================");

		DEPLOYPROPERTIES.put("-srcCompiledSafeArea",		"==================== OOTB Updated Class Files ===================");
		DEPLOYPROPERTIES.put("-clientJarFiles",				"================== Classes added to client jars =================");
		DEPLOYPROPERTIES.put("-rbInfoLst",					"====================== Custom RBInfo Files ======================");
		DEPLOYPROPERTIES.put("-wtRbInfoLst",				"=================== OOTB Updated RBInfo Files ===================");
		DEPLOYPROPERTIES.put("-alteredProperties",			"================== Altered OOTB Property Files ==================");
		DEPLOYPROPERTIES.put("-declaredXConfs",				"========= XConf declarations added to declarations.xconf ========");
		DEPLOYPROPERTIES.put(SITE_XCONFS,					"============= XConf declarations added to site.xconf ============");
		DEPLOYPROPERTIES.put(SITE_ENTRY_XCONFS,				"============= XConf Property added to site.xconf ============");
		DEPLOYPROPERTIES.put(SITE_ADD_TO_PROPERTY_XCONFS,	"============= XConf AddToProperty added to site.xconf ============");
		DEPLOYPROPERTIES.put(SITE_RESET_XCONFS,				"============= XConf ResetProperty added to site.xconf ============");
		DEPLOYPROPERTIES.put("-xmlTaskFiles",				"================= XML Files updated by XMLTask ==================");
		DEPLOYPROPERTIES.put("-modeledSQLPackages",			"================ Generated SQL scripts installed ================");
		DEPLOYPROPERTIES.put("-customSQLPackages",			"=============== User Defined SQL scripts verified ==============");
		DEPLOYPROPERTIES.put("-columnsAdded",				"================== LoadFile column adjustments ==================");
		DEPLOYPROPERTIES.put("-LDIFSUCCESSFUL",				"====================== LDIF Files Installed =====================");
		DEPLOYPROPERTIES.put("-ootbFiles",					"======================= OOTB Updated Files ======================");
		DEPLOYPROPERTIES.put("-copiedFiles",				"========================== Copied files =========================");
		
		DEPLOYPROPERTIES.put("-notMatchedFiles",			"================ User Defined ptcOrig Differences ================");
		DEPLOYPROPERTIES.put("-noSourceFiles",				"=======User Defined ptcOrig WARNINGS (Windchill Source NOT Available)=======");
		
		
		//CONFIGS		
		CONFIGPROPERTIES.put("-IMPORTEDSUCCESSFUL",			"====================== Successful Loadfiles =====================");
		CONFIGPROPERTIES.put("-DELETEATTRIBUTES",			"=============== Loadfiles with attributes deleted ===============");
		CONFIGPROPERTIES.put("-VALIDATIONREQUEST",			"============== Loadfiles for validation (duplicate) =============");
		CONFIGPROPERTIES.put("-VALIDATIONINCORRECT",		"=============== Loadfiles for validation (content) ==============");
		

		//ERROR
		ERRORPROPERTIES.put("-NOTIMPORTEDSUCCESSFUL",		"===================== Unsuccessful Loadfiles ====================");
		ERRORPROPERTIES.put("-DEPENDSUNSUCCESSFUL",			"========== Unsuccessful Loadfiles due to Dependencies ===========");
		ERRORPROPERTIES.put("-alterPropertiesError",		"=============== Altered OOTB Property Files Errors ===============");
		ERRORPROPERTIES.put("-customSQLPackagesERROR",		"===================== Custom SQL File Errors =====================");
		ERRORPROPERTIES.put("-addColumnsError",		        "======================== AddColumns Error =========================");
		ERRORPROPERTIES.put("-LDIFNOTSUCCESSFUL",			"==================== LDIF Files Not Installed ====================");
		ERRORPROPERTIES.put("-DeclarationXconfError", 		 "====== Error executing XConf declarations in Declaration mode =====");
		ERRORPROPERTIES.put("-unsuccessfulSiteEntryXconfs",  "====== Error executing XConf declarations in Site Entry mode ======");
		ERRORPROPERTIES.put("-unsuccessfulAddXconfs", 		 "========== Error executing XConf declarations in Add mode =========");
		ERRORPROPERTIES.put("-unsuccessfulResetXconfs", 	 "========= Error executing XConf declarations in Reset mode ========");
		ERRORPROPERTIES.put("-unsuccessfulUndefineXconfs", 	 "======== Error executing XConf declarations in Undefine mode ======");
		ERRORPROPERTIES.put("-xconfPropagationError", 		 "====================== XConf propagation error ====================");
		ERRORPROPERTIES.put("-sqlErrorOccurred",		 	 "====================== SQL Files that Failed ======================");
		ERRORPROPERTIES.put("-sqlFilesRemoved",		 	 	 "======================== SQL Files Removed ========================");

		WARNINGPROPERTIES.put("-xmlTaskWarning", 		 "======================== XMLTask WARNINGS ========================");
		WARNINGPROPERTIES.put("-UNKNOWNLOADFILES",		 	 "================= Unrecognized LoadFile WARNINGS =================");
		WARNINGPROPERTIES.put("-UNUSEDFILES", 		 		 "==================== Unused LoadFile WARNINGS ====================");
	}

	public static Boolean execution(){
		StringBuffer output			=	new StringBuffer(""), 
					 error			=	new StringBuffer("");
		boolean result=true;

		for(String properties	:	DEPLOYPROPERTIES.keySet()){
			// writeline with a level argument logs at verbose level. The @END@ marker shows
			// exactly where the raw value ends, even when it is empty or null.
			BIFLogger.writeline(properties + ": " + get(properties) +"@END@",BIFLogger.VERBOSE);
			
			// A null or empty value produces no heading at all.
			if(get(properties)	!=	null && !get(properties).equals("")){
				String replacedSep	=	replaceSeparator(get(properties));
				BIFLogger.writeline(properties + ": " + replacedSep,BIFLogger.VERBOSE);
				String[] splitProperties	=	replacedSep.split(",");
				String name	=	DEPLOYPROPERTIES.get(properties);
				
				output.append("\n\n" + name);
				// addSummary gets the split items before prefix stripping and before
				// deduplication.
				CUSTOM_LOGGER.addSummary(name,Arrays.asList(splitProperties));

				for(String splitter	:	splitProperties){
					String 	updatedFile	=	splitter;
					// Only for these four keys does each item pass through Tools.fileSeparated
					// before stripping.
					ArrayList<String> props	=	Tools.convertArray(new String[]{"-copiedFiles","-ootbFiles","-srcCompiled","-srcCompiledSafeArea"});
					if(props.contains(properties)){
						updatedFile				=	Tools.fileSeparated(updatedFile);
					}
					BIFLogger.writeline("Current: " + updatedFile,BIFLogger.VERBOSE);
					// String.replace removes every occurrence, not only a prefix, and throws
					// NullPointerException if wthome, wtdev or compileSource.dest is unset, so all
					// three must exist. Example: with wthome C:\wt, the item
					// C:\wt\codebase\A.class becomes \codebase\A.class, and then codebase\A.class
					// once the single leading separator is cut.
					updatedFile = updatedFile.replace(get("wthome"), ""); 
					updatedFile = updatedFile.replace(get("wtdev"), ""); 
					updatedFile = updatedFile.replace(get("compileSource.dest"), "");

					if(updatedFile.startsWith("\\") || updatedFile.startsWith("/")){
						updatedFile = updatedFile.substring(1);
					}
					
					BIFLogger.writeline("\tUpdated: " + updatedFile,BIFLogger.VERBOSE);
					if(!LOGGEDFILES.contains(updatedFile)){
						LOGGEDFILES.add(updatedFile);
						
						//Exception for props that should list line Separation.
						if(properties.equalsIgnoreCase("-columnsAdded")){
							output.append(updatedFile.replace("${line.separator}", "\n").replace("@BIFTAB@", "\t"));
						}else if(properties.equalsIgnoreCase("-modeledSQLPackages")){
							// A generated SQL script is listed only if it exists under -sqlpath,
							// but it is recorded in LOGGEDFILES either way.
							File currentSQLFile	=	new File(get("-sqlpath") + File.separator + updatedFile);
							BIFLogger.writeline("\tcurrentSQLFile: " + currentSQLFile.getAbsolutePath(),BIFLogger.VERBOSE);
							if(currentSQLFile.exists()){
								output.append("\n" + Tools.formatString(" - " + updatedFile));
							}
						}else{
							BIFLogger.writeline("\tCurrent File: " + updatedFile,BIFLogger.DEBUG);
							output.append("\n" + Tools.formatString(" - " + updatedFile));
						}
					}
				}
			}
		}

		// This pass only traces the raw config values; the next pass renders them.
		for(String temp	:	CONFIGPROPERTIES.keySet()){
			if(get(temp)	!=	null && get(temp).length() > 0){
				BIFLogger.writeline(temp + ": " + get(temp),BIFLogger.VERBOSE);
			}
		}

		// Config items skip fileSeparated and deduplication, and items left empty after stripping
		// are dropped.
		for(String properties	:	CONFIGPROPERTIES.keySet()){
			if(get(properties)	!=	null && !get(properties).equals("")){
				String replacedSep	=	replaceSeparator(get(properties));
				BIFLogger.writeline(properties + ": " + replacedSep,BIFLogger.VERBOSE);
				String[] splitProperties	=	replacedSep.split(",");
				String name	=	CONFIGPROPERTIES.get(properties);

				output.append("\n\n" + name);
				CUSTOM_LOGGER.addSummary(name,Arrays.asList(splitProperties));

				for(String splitter	:	splitProperties){
					String 	updatedFile	=	splitter;

					updatedFile = updatedFile.replace(get("wthome"), ""); 
					updatedFile = updatedFile.replace(get("wtdev"), ""); 
					updatedFile = updatedFile.replace(get("compileSource.dest"), "");

					if(updatedFile.startsWith("\\") || updatedFile.startsWith("/")){
						updatedFile = updatedFile.substring(1);
					}						
						if(updatedFile.length() > 0){
							output.append("\n" + Tools.formatString(" - " + updatedFile));
						}


				}
			}
		}
		
		StringBuffer warningBuffer = new StringBuffer("");

		for(String properties	:	WARNINGPROPERTIES.keySet()){
			if(get(properties)	!=	null && !get(properties).equals("")){
				String replacedSep	=	replaceSeparator(get(properties));
				BIFLogger.writeline(properties + ": " + replacedSep,BIFLogger.VERBOSE);
				String[] splitProperties	=	replacedSep.split(",");
				String name	=	WARNINGPROPERTIES.get(properties);

				// warningBuffer is empty only before the first warning group that has a value, so
				// only that group's heading is written, and the items of later groups follow under
				// it.
				if(warningBuffer.length() < 1){
					output.append("\n\n" + name);
					warningBuffer.append("\n\n" + WARNINGPROPERTIES.get(properties));
				}
				
				
				CUSTOM_LOGGER.addSummary(name,Arrays.asList(splitProperties));


				for(String splitter	:	splitProperties){
					String 	updatedFile	=	splitter;

					updatedFile = updatedFile.replace(get("wthome"), ""); 
					updatedFile = updatedFile.replace(get("wtdev"), ""); 
					updatedFile = updatedFile.replace(get("compileSource.dest"), "");

					if(updatedFile.startsWith("\\") || updatedFile.startsWith("/")){
						updatedFile = updatedFile.substring(1);
					}						
						if(updatedFile.length() > 0){
							output.append("\n" + Tools.formatString(" - " + updatedFile));
							warningBuffer.append("\n" + Tools.formatString(" - " + updatedFile));
						}


				}
			}
		}
		// -warningFound is written only when at least one warning group had a value; otherwise any
		// earlier value stays.
		if(warningBuffer.length() > 0){	
			put("-warningFound",warningBuffer.toString()); 
		}
		
		//Does NOT place into LOGGEDFILES.
		for(String properties	:	ERRORPROPERTIES.keySet()){
			if(get(properties)	!=	null && get(properties).length() > 0){
				BIFLogger.writeline(properties + ": " + get(properties),BIFLogger.VERBOSE);
			}
			if(get(properties)	!=	null && !get(properties).equals("")){
				String[] splitProperties	=	replaceSeparator(get(properties)).split(",");
				String name = ERRORPROPERTIES.get(properties);
				error.append("\n\n" + name);
				CUSTOM_LOGGER.addSummary(name,Arrays.asList(splitProperties));


				//Append Failures
				for(String splitter	:	splitProperties){
					String 	updatedFile	=	splitter;

					updatedFile = updatedFile.replace(get("wthome"), ""); 
					updatedFile = updatedFile.replace(get("wtdev"), ""); 
					updatedFile = updatedFile.replace(get("compileSource.dest"), "");

					if(updatedFile.startsWith("\\") || updatedFile.startsWith("/")){
						updatedFile = updatedFile.substring(1);
					}
					// Items that already contain " - " keep their own layout; all others get a " -
					// " bullet.
					if(updatedFile.contains(" - ")){
						error.append("\n" + Tools.formatString(updatedFile));
					}else{
						error.append("\n" + Tools.formatString(" - " + updatedFile));
					}
				}
			}
		}

		if(error.length() > 0){
			String failErrors 	= get("-failErrorOccurred");
			if(failErrors == null){
				failErrors	=	"";
			}
			
			// Appends to any existing -failErrorOccurred text rather than replacing it, so
			// failures recorded earlier are kept.
			put("-failErrorOccurred",failErrors + error.toString());
		}
		
		// The one-argument writeline logs at info level, so the summary reaches the console as
		// well as the info and verbose files.
		BIFLogger.writeline(output.toString());
		BIFLogger.writeline(error.toString());

		put("logOutput", output.toString());
		put("errorOutput",  error.toString());	
		
		// result is never reassigned, so the method always returns true.
		return result;
	}

	/**
	 * Turns semicolons and colons into commas while protecting drive-letter colons and the "
	 * Object:" and " Columns:" labels, by swapping them for placeholder tokens and restoring them
	 * afterwards. Example: C:\a.class;x.csv Object:Part;y:z becomes C:\a.class,x.csv
	 * Object:Part,y,z. The ":/" form is protected only when os.name contains Windows; elsewhere
	 * its colon also becomes a comma.
	 */
	protected static String replaceSeparator(String orig){
		String result = orig.replace(";", ",");
        result = result.replace(":\\", "#$#$#");
        if(get("os.name").contains("Windows")){
        	result = result.replace(":/", "$#$#$");
        }
        result = result.replace(" Object:","$$$OBJECT$$$");
        result = result.replace(" Columns:","$$$COLUMNS$$$");
        result = result.replace(":", ",");
        result = result.replace("$$$OBJECT$$$"," Object:");
        result = result.replace("$$$COLUMNS$$$"," Columns:");
        result = result.replace("#$#$#", ":\\");
        if(get("os.name").contains("Windows")){
        	result = result.replace("$#$#$", ":/");
        }
		return result;
	}
}

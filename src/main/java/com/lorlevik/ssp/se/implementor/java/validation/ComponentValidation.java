/*
 * Checks the entries of the component's component.xml and collects every problem as text. Most
 * validators ask ParseComponent.componentParse for one tag name and get a map from a key (a name
 * or path, sometimes with an "@BIF<n>" suffix) to that tag's attributes. They check required
 * attributes and allowed values, and look for referenced files under DEVROOT or WTHOME. Each
 * validator appends its messages to the shared static ERRORLOGGER and returns whether it added
 * any. execute runs them in a fixed order and wraps the collected text under a header. It must set
 * NOT_FAIL_ON_DUPLICATED_LOADFILES before the load, loadBAC and loadFlex checks read it.
 */
package com.lorlevik.ssp.se.implementor.java.validation;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.biftasks.LoadFromFile;
import com.lorlevik.ssp.se.implementor.java.biftasks.ParseComponent;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.LoadBac;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFExtensionCreateFiles;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.UserPrompt;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Validates the current component.xml elements based on MODE
 * And prompt for unapplied component variables
 *
 */
public class ComponentValidation extends BIFMaster{

	/**
	 * Holds the messages from every validator in this class across one run; nothing in this class
	 * clears it, so text from earlier calls stays in place and execute reports it again.
	 */
	static StringBuffer ERRORLOGGER = new StringBuffer("");
	/**
	 * When true, duplicated load entries are written to BIFLogger.info instead of ERRORLOGGER; it
	 * stays false until execute assigns it.
	 */
	private static boolean NOT_FAIL_ON_DUPLICATED_LOADFILES;

	/**
	 * Validation for the component variables
	 * @return boolean
	 */
	public static boolean validateVariable() {
		// Problems are gathered in a local buffer first, so ERRORLOGGER receives this method's
		// messages as one block.
		boolean result = true;
		StringBuffer optionVal = new StringBuffer("");
		ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, "");
		LinkedHashMap<String, LinkedHashMap<String, String>> component = parseComponent.componentParse("variable");

		if (!component.isEmpty()) {
			// The map can hold at most one null key, so several variable tags without a name
			// produce a single "missing 'name'" message.
			for (String variable : component.keySet()) {
				if(variable == null) {
					optionVal.append(" - variable tag is missing 'name' attribute.\n");
				}
				// This runs for the null key as well, so a nameless tag that also lacks type is
				// reported as "variable named 'null'".
				if (component.get(variable).get("type") == null) {
					optionVal.append(Tools.formatString(
							" - variable named '" + variable + "' is missing required tag 'type'.\n"));
				}
				if (component.get(variable).get("caption") == null) {
					optionVal.append(Tools.formatString(
							" - variable named '" + variable + "' is missing required tag 'caption'.\n"));
				}
			}
		}

		if (optionVal.length() > 0) {
			ERRORLOGGER.append(optionVal);
			result = false;
		}
		return result;
	}
	
	/**
	 * Validation for the xconf element
	 * @return boolean
	 */
	protected static boolean validateXconf() {
		boolean result = true;
		StringBuffer xconfVal = new StringBuffer("");
		// Modes are compared case-insensitively, so "SITEENTRY" is accepted as "siteEntry".
		String[] modes = { "site", "siteEntry", "add", "reset", "undefine", "declaration" };
		ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, "");
		LinkedHashMap<String, LinkedHashMap<String, String>> component = parseComponent.componentParse("xconf");

		if (!component.isEmpty()) {
			for (String xconf : component.keySet()) {
				if(xconf == null) {
					xconfVal.append(" - xconf tag is missing 'property' or 'file' attribute.\n");
				}
				else if (xconf.endsWith(".xconf") && !(new File(DEVROOT, xconf)).exists() && !(new File(DEVROOT, "codebase" + File.separator + xconf)).exists()) {
					xconfVal.append(Tools.formatString(" - The Xconf file being added to site.xconf does not exist.\n"));
				}
				if (component.get(xconf).get("mode") == null) {
					xconfVal.append(Tools.formatString(" - XConf named '" + xconf + "' is missing required tag 'mode'.\n"));
				} else {
					boolean validMode = false;
					for (String x : modes) {
						if (component.get(xconf).get("mode").equalsIgnoreCase(x)) {
							validMode = true;
						}
					}
					if (!validMode) {
						// The message lists all six allowed modes, each followed by ", ".
						StringBuffer modesList = new StringBuffer(
								" - XConf named '" + xconf + "' does not contain a valid modes:");
						for (String mode : modes) {
							modesList.append(mode + ", ");
						}
						modesList.append("\n");
						xconfVal.append(Tools.formatString(modesList.toString()));
					}
				}
			}
		}
		
		if(xconfVal.length() > 0) {
			ERRORLOGGER.append(xconfVal);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Validations for alterProperties
	 * @return boolean 
	 */
	protected static boolean validateAlterProperties() {
		boolean result = true;
		StringBuffer apVal = new StringBuffer("");
		// Actions match case-insensitively, and "Remove" is the only one that may omit the 'value'
		// attribute.
		String[] actions = { "Append", "Remove", "Update", "AppendValue", "RemoveValue" };
		ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, "");
		LinkedHashMap<String, LinkedHashMap<String, String>> component = parseComponent.componentParse("alterProperties");

		if (!component.isEmpty()) {
			for (String alter : component.keySet()) {
				boolean propFile = false;
				boolean okAction = true;
				LinkedHashMap<String, String> attributes = component.get(alter);
				String key = alter;
				if(key == null) {
					apVal.append(" - alterProperties tag is missing 'property' or 'file' attribute.\n");
				}
				else {
					// A repeated entry's "@BIF<n>" suffix is cut off before reporting, so
					// "wt.properties@BIF2" is reported as "wt.properties".
					if (key.contains("@BIF")) {
						key = key.substring(0, key.indexOf("@BIF"));
					}
					// A 'file' attribute marks the key as a path to a property file rather than a
					// single property, and such entries need no 'value'.
					if (attributes.containsKey("file")) {
						key = Tools.fileSeparated(key);
						// A key that embeds the WTHOME path is made relative by dropping that path
						// and one separator, e.g. WTHOME "/opt/wt" turns
						// "/opt/wt/codebase/my.properties" into "codebase/my.properties".
						if(key.contains(WTHOME.getAbsolutePath())) {
							key = key.substring(key.indexOf(WTHOME.getAbsolutePath()) + WTHOME.getAbsolutePath().length() + 1);
						}
						// The file is searched in three places in order: DEVROOT/key, then
						// DEVROOT/codebase/key, then DEVROOT/src/key, and an error is added only
						// if all three are missing.
						File sourceProp = new File(DEVROOT,  Tools.fileSeparatedPath(key));
						if(!sourceProp.exists()) {
							sourceProp = new File(DEVROOT, "codebase" + File.separator + Tools.fileSeparatedPath(key));
						}
						if(!sourceProp.exists()) {
							sourceProp = new File(DEVROOT, "src" + File.separator + Tools.fileSeparatedPath(key));
							if(!sourceProp.exists()) {
								apVal.append(Tools.formatString(" - User defined " + key + " property file does not exist within codebase or src directories.\n"));
							}
						}
						propFile = true;
					}
					// Every entry needs 'dest', whether it names a property or a property file.
					if (!attributes.containsKey("dest")) {
						apVal.append(Tools.formatString(" - Instruction for " + key + " does not contain the 'dest' attribute.\n"));
					}
					if (attributes.containsKey("action")) {
	
						boolean found = false;
						for (String action : actions) {
							if (attributes.get("action").equalsIgnoreCase(action)) {
								found = true;
								break;
							}
						}
						if (!found) {
							okAction = false;
							apVal.append(Tools.formatString(" - Instruction for " + key + "'s 'action' attribute does not equal a required value: "));
							for(String action : actions) {
								apVal.append(action + ", ");
							}
							apVal.append("\n");
						}
					} else {
						apVal.append(Tools.formatString(" - Instruction for " + key + " does not contain the 'action' attribute.\n"));
						okAction = false;
					}
					// okAction is false whenever 'action' is missing or invalid, so the
					// short-circuit keeps attributes.get("action") from being read when it could
					// be null.
					if (!propFile && !attributes.containsKey("value")) {
						
						if (okAction && !attributes.get("action").equalsIgnoreCase("Remove")) {
							apVal.append(Tools.formatString(" - Instruction for " + key + " property does not contain the 'value' attribute.\n"));
						}
						else if(!okAction) {
							apVal.append(Tools.formatString(" - Instruction for " + key + " property does not contain the 'value' attribute and 'action' does not equal *Remove*.\n"));
						}
					}
				}
			}
		}
		
		if(apVal.length() > 0) {
			ERRORLOGGER.append(apVal);
			result = false;
		}
		return result;
	}
	
	/**
	 * Validations for sqlLoad
	 * @return boolean
	 */
	protected static boolean validateSQLLoad() {
		boolean result = true;
		StringBuffer sqlVal = new StringBuffer("");
		ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, "");
		LinkedHashMap<String, LinkedHashMap<String, String>> component = parseComponent.componentParse("sqlload");

		if (!component.isEmpty()) {
			// As with the other tags, a null key stands for sqlload tags without 'sqlpath'.
			for (String sql : component.keySet()) {
				if(sql == null) {
					sqlVal.append(" - sqlload tag is missing 'sqlpath' attribute.\n");
				}
				else {
					// ".sql" is added when absent, so "schema/tables" is looked up as
					// db/sql/schema/tables.sql, then under db/sql3, then under db/sqlServer, all
					// below DEVROOT.
					String finalSql = Tools.fileSeparatedPath(sql);
					if(!finalSql.endsWith(".sql")) {
						finalSql += ".sql";
					}
					File sqlFile = new File(DEVROOT,"db" + File.separator + "sql" + File.separator + finalSql);
					if(!sqlFile.exists()) {
						sqlFile = new File(DEVROOT,"db" + File.separator + "sql3" + File.separator + finalSql);
					}
					if(!sqlFile.exists()) {
						sqlFile = new File(DEVROOT,"db" + File.separator + "sqlServer" + File.separator + finalSql);
					}
					if(!sqlFile.exists()) {
						sqlVal.append(Tools.formatString(" - User defined " + sql + " file does not exist within db/sql, db/sql3, or db/sqlServer directories.\n"));
					}
				}
			}
		}
		
		if(sqlVal.length() > 0) {
			ERRORLOGGER.append(sqlVal);
			result = false;
		}
		return result;
	}
	
	/**
	 * Validations for xmltask
	 * @return boolean
	 */
	protected static boolean validateXmlTask() {
		boolean result = true;
		StringBuffer xmlVal = new StringBuffer("");
		ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, "");
		LinkedHashMap<String, LinkedHashMap<String, String>> component = parseComponent.componentParse("xmltask");

		if (!component.isEmpty()) {
			for (String xml : component.keySet()) {
				// The buffer length is recorded so the file-existence check below runs only if
				// this entry added no structural error.
				int currentErrors = xmlVal.length();
				if(xml == null) {
					xmlVal.append(" - xmltask tag is missing 'destFile' attribute.\n");
				}
				else {
					LinkedHashMap<String, String> attributes = component.get(xml);
					boolean isCustom = false;
					if(xml == null) {
						xmlVal.append(" - xmltask is missing attribute 'destFile'.\n");
					} else if (xml.equalsIgnoreCase("custom.xml")) {
						isCustom = true;
					}
					// A custom.xml entry whose destDir lies under codebase/config/mvc is rejected
					// outright.
					if (!attributes.containsKey("destDir")) {
						xmlVal.append(Tools.formatString(" - xmltask '" + xml + "' is missing attribute 'destDir'.\n"));
					} else if (isCustom && Tools.fileSeparated(attributes.get("destDir")).contains(
							"codebase" + File.separator + "config" + File.separator + "mvc")) {
						xmlVal.append(Tools.formatString(
								" - xmltask does not support the file 'custom.xml'. Please use BIF's wtSafeArea functionality to update this file.\n"));
					}
					// The target file is checked only in standard, install and installComp modes.
					// A missing destDir has already grown the buffer, so destDir is never null
					// here.
					if ((MODE.equalsIgnoreCase("standard") || MODE.equalsIgnoreCase("install") || MODE.equalsIgnoreCase("installComp"))
							&& xmlVal.length() == currentErrors) {
						String basedir = Tools.fileSeparated(attributes.get("destDir"));
						String changeHome = "";
						// Only the first matching spelling of the WTHOME placeholder, in the order
						// listed, is replaced.
						if (basedir.contains("${wthome}")) {
							changeHome = "${wthome}";
						} else if (basedir.contains("${WTHOME}")) {
							changeHome = "${WTHOME}";
						} else if (basedir.contains("${wt_home}")) {
							changeHome = "${wt_home}";
						} else if (basedir.contains("${WT_HOME}")) {
							changeHome = "${WT_HOME}";
						}
						if (!changeHome.equals("")) {
							basedir = basedir.replace(changeHome, WTHOME.getAbsolutePath());
						} else if (!basedir.contains(WTHOME.getAbsolutePath())) {
							basedir = WTHOME.getAbsolutePath() + File.separator + basedir;
						}
						String finalXml = xml;
						// Repeated entries carry an "@BIF<n>" suffix in their key, which is
						// removed to get the real file name.
						if (finalXml.contains("@BIF")) {
							finalXml = finalXml.substring(0, finalXml.indexOf("@BIF"));
						}
						File xmlFile = new File(basedir, finalXml);
						if (!xmlFile.exists()) {
							xmlVal.append(Tools.formatString(
									" - Target xmltask file '" + finalXml + "' does not exist in location '" + basedir + "'.\n"));
						}
					}
				}
			}
		}
		
		if(xmlVal.length() > 0) {
			ERRORLOGGER.append(xmlVal);
			result = false;
		}
		return result;
	}
	
	/**
	 * Validations for ptcPatch
	 * @return boolean 
	 */
	protected static boolean validatePTCPatch() {
		boolean result = true;
		StringBuffer patchVal = new StringBuffer("");
		ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, "");
		LinkedHashMap<String, LinkedHashMap<String, String>> component = parseComponent.componentParse("ptcPatch");

		if (!component.isEmpty()) {
			for (String patch : component.keySet()) {
				if(patch == null) {
					patchVal.append(" - ptcPatch tag is missing 'file' attribute.\n");
				}
				else {
					// ".jar" is added when absent and the path is resolved directly against
					// DEVROOT, e.g. "patches/fix" becomes DEVROOT/patches/fix.jar.
					String finalPatch = Tools.fileSeparatedPath(patch);
					if(!finalPatch.endsWith(".jar")) {
						finalPatch += ".jar";
					}
					File patchFile = new File(DEVROOT,finalPatch);
					if(!patchFile.exists()) {
						patchVal.append(Tools.formatString(" - User defined " + patch + " file does not exist within "+DEVROOT.getAbsolutePath() +".\n"));
					}
				}
			}
		}
		
		if(patchVal.length() > 0) {
			ERRORLOGGER.append(patchVal);
			result = false;
		}
		
		return result;
	}

	/**
	 * Assure that properties will be right for the loadBac tag.
	 *
	 * @return true if everything is ok
	 */
	protected static boolean validateLoadBac() {
		// result is never set to false in this method, so callers learn about loadBAC problems
		// only through ERRORLOGGER.
		boolean result = true;

		ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, "");
		LinkedHashMap<String, LinkedHashMap<String, String>> component = parseComponent.componentParse("loadBAC");
		if (!component.isEmpty()) {
			String userConfiguredProperty = BIFMaster.get("userConfigured");
			// Any loadBAC tag requires the userConfigured property to be non-empty; a missing
			// value is passed to error() and is not written to ERRORLOGGER.
			if (userConfiguredProperty == null || userConfiguredProperty.isEmpty()) {
				error("\nUsing loadBac tag requires setting userConfigured property");
			}
			Set<String> keys = component.keySet();
			for (String key : keys) {
				LinkedHashMap<String, String> args = component.get(key);
				// The helper results are discarded; each helper reports only by appending to
				// ERRORLOGGER.
				getUser(args);
				getPassword(args);
				getBooleanProperty("defaultResolution", args);
                getBooleanProperty("reuseResolution", args);
                getBooleanProperty("saveResolution", args);
                getFilePropertyForBac("file", args);
				getFilePropertyForBac("conflictFile", args);
				getFilePropertyForBac("mapFile", args);
				checkBacType(args);
				// Checking stops at the first key whose group of same-file entries has a
				// duplicate, so later loadBAC tags are not validated.
				if (!validateDuplicates(key, component)) {
					return result;
				}
			}

		}
		return result;
	}

	/**
	 * Checks that 'type' names a LoadBac.BacLoadType constant.
	 */
	private static void checkBacType(LinkedHashMap<String, String> args) {
		String type = args.get("type");
		try
		{
		   // Enum.valueOf matches constant names exactly, including case. It throws
		   // IllegalArgumentException for an unknown name and NullPointerException for a missing
		   // 'type', and both give the same message.
		   LoadBac.BacLoadType.valueOf(type);  
		}
		catch (IllegalArgumentException e)
		{
		   ERRORLOGGER.append("\nType "+type+" is not correct type of bac file.");
		}
		catch (NullPointerException e)
		{
		   ERRORLOGGER.append("\nType "+type+" is not correct type of bac file.");
		}
	}

	/**
	 * Checks that an optional file attribute points to an existing file under
	 * DEVROOT/loadBACFiles. An absent or empty attribute counts as valid.
	 */
	private static boolean getFilePropertyForBac(String name, LinkedHashMap<String, String> args) {
		String filePath = args.get(name);
		if (filePath != null && !filePath.isEmpty()) {
			// Only the 'file' attribute gets ".zip" added, so file="parts" is looked up as
			// loadBACFiles/parts.zip, while conflictFile and mapFile are used exactly as given.
			if(name.equals("file")&&!filePath.endsWith(".zip")) {
				filePath=filePath+".zip";
			}
			File bacFile = new File(
					DEVROOT + File.separator + "loadBACFiles" + File.separator + filePath);
			if (bacFile.exists()) {
				return true;
			} else {
				ERRORLOGGER.append("\nFile with path " + filePath + " do not exists.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the exact lowercase strings "true" and "false" are accepted; "True" is logged as an
	 * error. The method returns false for an absent, invalid or "false" value.
	 */
	private static boolean getBooleanProperty(String name, LinkedHashMap<String, String> args) {
		String value = args.get(name);
		boolean result = false;
		if (value != null) {
			if (value.equals("true")) {
				result = true;
			} else if (value.equals("false")) {
				result = false;
			} else {
				ERRORLOGGER.append(
						"\nProperty " + name + " is set to incorrect value. Should be true or false. Default is true.");
			}
		}
		return result;
	}

	/**
	 * A tag-level password wins. Otherwise the useAsDefaultPassword property is used, and an empty
	 * string is returned with an error when neither is set.
	 */
	private static String getPassword(LinkedHashMap<String, String> args) {
		String password = args.get("password");
		if (password == null || password.isEmpty()) {
			password = BIFMaster.get("useAsDefaultPassword");
			if (password == null || password.isEmpty()) {
				ERRORLOGGER.append("\nPassword is not defined for zip file in loadBAC");
				return "";
			}
		}
		return password;
	}

	/**
	 * Resolves the username the same way as getPassword, with useAsDefaultUsername as the
	 * fallback.
	 */
	private static String getUser(LinkedHashMap<String, String> args) {
		String username = args.get("username");
		if (username == null || username.isEmpty()) {
			username = BIFMaster.get("useAsDefaultUsername");
			if (username == null || username.isEmpty()) {
				ERRORLOGGER.append("\nUsername is not defined for zip file in loadBAC");
				return "";
			}
		}
		return username;
	}

	/**
	 * Validate loadFiles
	 * @return - success or fail
	 */
	protected static boolean validateLoad()
	{
		BIFLogger.verbose("loadFiles validation");

		ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, "");
		LinkedHashMap<String, LinkedHashMap<String, String>> components = parseComponent.componentParse("load");
		// All checks on load tags are delegated to LoadFilesValidator, which gets the
		// duplicate-tolerance flag; an empty result means no problems.
		StringBuilder errors = new LoadFilesValidator(components, NOT_FAIL_ON_DUPLICATED_LOADFILES).validate();

		boolean isValid = errors.toString().isEmpty();

		if (!isValid) {
			ERRORLOGGER.append(errors);
		}
		BIFLogger.verbose("loadFiles validation - " + (isValid ? "success" : "failure") + "");
		return isValid;
	}

	/**
	 * Runs only for keys containing "@", i.e. repeats of a file that appears more than once. It
	 * returns false only when a duplicate was logged as an error, not when the flag turned it into
	 * an info message.
	 */
	private static boolean validateDuplicates(String load, LinkedHashMap<String, LinkedHashMap<String, String>> component) {
		boolean duplicate = false;
		if(load.contains("@")) {
			// Collects the base entry and all its "@BIF<n>" repeats, so the first occurrence
			// without a suffix is checked together with its repeats.
			LinkedHashMap<String, LinkedHashMap<String, String>> tags = getAllTagsWithTheFile(load, component);
			Set<String> neededKeys = tags.keySet();
			for (String neededKey : neededKeys) {
				LinkedHashMap<String, String> params = tags.get(neededKey);
				String option = params.get("option");
				// A repeated entry without 'option' counts as a duplicate whenever the group has
				// more than one member; e.g. "a.xml" without option and "a.xml@BIF1" with option
				// "x" report "a.xml".
				if(option==null&&tags.size()>1) {
					String message =  "\nDuplicated files in component.xml in install tag, element "+params.get("file")+".";
					if(!NOT_FAIL_ON_DUPLICATED_LOADFILES) {
						ERRORLOGGER.append(message);
						duplicate=true;
					} else {
						BIFLogger.info(message);
					}
				}
				// Entries that share the same non-null option are duplicates too. Each such pair
				// is visited from both sides, so each pair yields two messages.
				for (String anotherNeededKey : neededKeys) {
					if(anotherNeededKey.equals(neededKey)) {
						continue;
					}
					String anotherOption = tags.get(anotherNeededKey).get("option");
					if(anotherOption!=null&&option!=null&&option.equals(anotherOption)) {
						String message =  "Duplicated files in component.xml in install tag, element "+params.get("file");
						if(!NOT_FAIL_ON_DUPLICATED_LOADFILES) {
							ERRORLOGGER.append(message);
							duplicate=true;
						} else {
							BIFLogger.info(message);
						}

					}
				}
			}
			if(duplicate) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Builds the group of entries that refer to one file by probing the base key and numbered
	 * suffixes.
	 */
	private static LinkedHashMap<String, LinkedHashMap<String, String>> getAllTagsWithTheFile(String load, LinkedHashMap<String, LinkedHashMap<String, String>> component) {
		LinkedHashMap<String, LinkedHashMap<String, String>> neededKeys = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		int size = component.size();
		String key = load;
		if (key.contains("@")) {
			// Everything from the first "@" is dropped, so "parts.csv@BIF3" gives the base
			// "parts.csv".
			key = key.substring(0, key.indexOf("@"));
		}
		if (component.containsKey(key)) {
			neededKeys.put(key, component.get(key));
		}
		// Suffixes are probed from 1 up to the map's size, e.g. with 3 entries it tries key@BIF1
		// through key@BIF3, and entries come back in probe order.
		for(int i = 1; i<=size; ++i) {
			String newKey = key+"@BIF"+i;
			if (component.containsKey(newKey)) {
				neededKeys.put(newKey, component.get(newKey));
			}
		}
		return neededKeys;
	}

	/**
	 * Validations for ldif
	 * @return boolean
	 */
	protected static boolean validateLDIF() {
		boolean result = true;
		ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, "");
		LinkedHashMap<String, LinkedHashMap<String, String>> component = parseComponent.componentParse("ldif");
		StringBuffer errorString = new StringBuffer("");;
		if (!component.isEmpty()) {
			for(String ldif : component.keySet()) {
				if(ldif == null) {
					errorString.append(" - ldif tag is missing 'file' attribute.\n");
				}
				else {
					// The ldif key is used as a path relative to DEVROOT with no extension added.
					File ldifFile = new File(DEVROOT,ldif);
					if(!ldifFile.exists()) {
						errorString.append(Tools.formatString(" - User defined " + ldif + " file does not exist within "+DEVROOT.getAbsolutePath() +".\n"));
					}
				}
			}
		}
		if(errorString.length() > 0) {
			ERRORLOGGER.append(errorString);
			result = false;
		}
		return result;
	}
	
	/**
	 * validations for version
	 * @return boolean
	 */
	protected static boolean validateVersion() {
		boolean result = true;
		StringBuffer versionVal = new StringBuffer("");
		
		// The version values come from COMPONENT.* properties through get. major, minor and point
		// must each be present and numeric according to Tools.isNumber.
		if(get("COMPONENT.system.major") == null) {
			versionVal.append(Tools.formatString(" - 'major' attribute for 'version' tag within 'component.xml' was not found. \n"));
		}
		else if(!Tools.isNumber(get("COMPONENT.system.major"))) {
			versionVal.append(Tools.formatString(" - 'major' attribute for 'version' tag within 'component.xml' is not numeric. \n"));
		}
		if(get("COMPONENT.system.minor") == null) {
			versionVal.append(Tools.formatString(" - 'minor' attribute for 'version' tag within 'component.xml' was not found. \n"));
		}
		else if(!Tools.isNumber(get("COMPONENT.system.minor"))) {
			versionVal.append(Tools.formatString(" - 'minor' attribute for 'version' tag within 'component.xml' is not numeric. \n"));
		}
		if(get("COMPONENT.system.point") == null) {
			versionVal.append(Tools.formatString(" - 'point' attribute for 'version' tag within 'component.xml' was not found. \n"));
		}
		else if(!Tools.isNumber(get("COMPONENT.system.point"))) {
			versionVal.append(Tools.formatString(" - 'point' attribute for 'version' tag within 'component.xml' is not numeric. \n"));
		}
		// buildCode is optional, but when present it must be numeric.
		if(get("COMPONENT.system.buildCode") != null && !Tools.isNumber(get("COMPONENT.system.buildCode"))) {
			versionVal.append(Tools.formatString(" - 'buildCode' attribute for 'version' tag within 'component.xml' is not numeric. \n"));
		}
		if(get("COMPONENT.support.release") == null) {
			versionVal.append(Tools.formatString(" - 'release'  attribute for 'windchill' tag within 'component.xml' was not found. \n"));
		}
		else if(!Tools.isNumber(get("COMPONENT.support.release"))) {
			versionVal.append(Tools.formatString(" - 'release' attribute for 'version' tag within 'component.xml' is not numeric. \n"));
		}
		// dateCode is only required to be present; its format is not checked.
		if(get("COMPONENT.support.dateCode") == null) {
			versionVal.append(Tools.formatString(" - 'dateCode'  attribute for 'windchill' tag within 'component.xml' was not found. \n"));
		}
		
		if(versionVal.length() > 0) {
			ERRORLOGGER.append(versionVal);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Validations for component name
	 * @return boolean
	 */
	protected static boolean validateCompName() {
		boolean result = true;
		if(get("COMPONENT.system.name") == null) {
			ERRORLOGGER.append(Tools.formatString(" - The name of the component was not found. \n"));
			result = false;
		}
		else if(Tools.isNumber(get("COMPONENT.system.name"))) {
			ERRORLOGGER.append(Tools.formatString(" - The name of the component cannot be only a number and must start with a letter.\n"));
			result = false;
		}
		return result;
	}
	
	/**
	 * Validations for extensions
	 * @return boolean
	 */
	protected static boolean validateExtensions() {
		boolean result = true;
		File componentXML = new File(DEVROOT, "component.xml");
		Document component = Tools.fileToDocument(componentXML, WTHOME.getAbsolutePath(), null);
		// Extension stages are read directly from the component.xml DOM, not through
		// ParseComponent. A null node list means there is nothing to check.
		NodeList extensions = BIFExtensionCreateFiles.extensionChildren(component);
		if(extensions == null) {
			return result;
		}
		for(int i = 0; i < extensions.getLength(); i++) {
			String extMode = extensions.item(i).getNodeName();
			// The #text filter skips whitespace. The two mode clauses make dist mode check only
			// the preDist and postDist stages, while every other mode skips those two stages.
			// Comment nodes pass the filter but have no children, so they add nothing.
			if(!extMode.equalsIgnoreCase("#text") && 
			   ((MODE.equalsIgnoreCase("dist") || !(extMode.equalsIgnoreCase("preDist") || extMode.equalsIgnoreCase("postDist"))) &&
			    (!MODE.equalsIgnoreCase("dist") || (extMode.equalsIgnoreCase("preDist") || extMode.equalsIgnoreCase("postDist"))))) {
				NodeList steps = extensions.item(i).getChildNodes();
				if(steps.getLength() > 0) {
					for(int j = 0; j < steps.getLength(); j++) {
						String tagName = steps.item(j).getNodeName();
						if(!tagName.equalsIgnoreCase("#text") && !tagName.equalsIgnoreCase("#comment")) {
							// A step with no attributes at all is an error. Steps other than java
							// and ant are accepted once they have any attribute.
							if(steps.item(j).hasAttributes()) {
								NamedNodeMap attributes = steps.item(j).getAttributes();
								LinkedHashMap<String,String> attrs = new LinkedHashMap<String,String>();
								for(int k = 0; k < attributes.getLength(); k++) {
									attrs.put(attributes.item(k).getNodeName(), attributes.item(k).getNodeValue());
								}
								if(tagName.equalsIgnoreCase("java")) {
									String className = attrs.get("classname");
									String classJar = attrs.get("jar");
									// A java step needs 'classname' or 'jar'. If only 'jar' is
									// given, no file check follows.
									if(className == null && classJar == null) {
										result = false;
										ERRORLOGGER.append(Tools.formatString(" - " + extMode + " extension " + tagName + " is missing required attribute 'classname' or 'jar'. \n"));
									}
									else if(className != null) {
										// Dots become path separators, so "com.x.Tool" must exist
										// as DEVROOT/src/com/x/Tool.java or
										// DEVROOT/codebase/com/x/Tool.class; the message names
										// only the .java path.
										className = className.replace(".", File.separator);
										File classFile = new  File(DEVROOT,"src" +File.separator + className + ".java");
										File classBaseFile = new  File(DEVROOT, "codebase" + File.separator + className + ".class");
										if(!classFile.exists() && !classBaseFile.exists()) {
											ERRORLOGGER.append(Tools.formatString(" - " + extMode + " extension " + tagName + " classname reference to " + classFile.getAbsolutePath() +" does not exist. \n"));
											result = false;
										}
									}
								}
								else if (tagName.equalsIgnoreCase("ant")) {
									String antFilePath = attrs.get("antfile");
									if(antFilePath == null) {
										result = false;
										ERRORLOGGER.append(Tools.formatString(" - " + extMode + " extension " + tagName + " is missing required attribute 'antfile'. \n"));
									}
									else {
										// The ant file path is resolved relative to DEVROOT.
										File antFile = new  File(DEVROOT,antFilePath);
										if(!antFile.exists()) {
											result = false;
											ERRORLOGGER.append(Tools.formatString(" - " + extMode + " extension " + tagName + " antfile reference to " + antFile.getAbsolutePath() +" does not exist. \n"));
										}
									}
								}
							}
							else {
								result = false;
								ERRORLOGGER.append(Tools.formatString(" - " + extMode + " extension " + tagName + " tag does not contain any attributes. \n"));
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/***
	 * Validations for deprecated tags and properties in BIF. Fails when any are found.
	 * @return boolean
	 */
	protected static boolean validateDeprecated() {
		boolean result = true;
		ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, "");
		StringBuffer errorString = new StringBuffer("");
		// Any option, ant or java tag that ParseComponent finds is reported with the name of its
		// replacement.
		LinkedHashMap<String, LinkedHashMap<String, String>> component = parseComponent.componentParse("option");
		if (!component.isEmpty()) {
			errorString.append(Tools.formatString(" - The 'option' tag is deprecated in this version of the BIF. Please update tag name to be 'variable'.\n"));
		}
		component = parseComponent.componentParse("ant");
		if (!component.isEmpty()) {
			errorString.append(Tools.formatString(" - The 'ant' tag is no longer an executable child of 'install' in this version of the BIF. Please move this tag to be a child of 'extension'.\n"));
		}
		component = parseComponent.componentParse("java");
		if (!component.isEmpty()) {
			errorString.append(Tools.formatString(" - The 'java' tag is no longer an executable child of 'install' in this version of the BIF. Please move this tag to be a child of 'extension'.\n"));
		}
		
		// Maps each deprecated property to its replacement.
		LinkedHashMap<String, String> deprecatedProps = new LinkedHashMap<String, String>();
		deprecatedProps.put("runMakeJar", "runFullMakeJar");
		deprecatedProps.put("componentOrdered", "userConfigured");
		for(String oldProp : deprecatedProps.keySet()) {
			// When the replacement is also set, the old property is quietly removed from
			// BIFMaster. Only an old property set on its own is reported.
			if(BIFMaster.get(oldProp) != null && BIFMaster.get( deprecatedProps.get(oldProp)) != null) {
				BIFMaster.remove(oldProp);
			}
			else if(BIFMaster.get(oldProp) != null) {
				errorString.append(Tools.formatString(" - The '" + oldProp+ "' property has been deprecated. Please use '"+ deprecatedProps.get(oldProp) + "' moving forward.\n"));
			}
		}
		
		
		if(errorString.length() > 0) {
			ERRORLOGGER.append(errorString);
			result = false;
		}
		
		return result;
		
	}
	
	
	/**
	 * validation for loadType
	 * @return boolean
	 */
	protected static boolean validateLoadType() {
		boolean result = true;
		
		ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, "");
		StringBuffer errorString = new StringBuffer("");
		LinkedHashMap<String, LinkedHashMap<String, String>> component = parseComponent.componentParse("loadType");
		new LoadFromFile();
		// Iterating an empty map does nothing, so no emptiness check is needed here.
		for (String componentString : component.keySet()) {
			String installation = component.get(componentString).get("option");
			String uit = get("userInstallType");
			// A tag is checked if it has no 'option', if userInstallType is "all", or if
			// Tools.containerContains matches userInstallType against the comma-split options.
			// userInstallType is read only when an option exists and must then be non-null.
			if(installation == null || uit.equalsIgnoreCase("all") || Tools.containerContains(uit, installation.split(","))) {
				String type = component.get(componentString).get("type");
				String position = component.get(componentString).get("position");
				String ootb = component.get(componentString).get("ootb");
				String tag = component.get(componentString).get("tag");
				String handler =  component.get(componentString).get("handler");
				
				if(handler != null && tag != null) {
					errorString.append(Tools.formatString(
							" - The 'tag' and 'handler' attributes cannot be used in the same 'loadType' tag.\n"));
				}
				
				if(type == null) {
					errorString.append(Tools.formatString(
							" - The 'loadType' does not contain a 'type' attribute.\n"));
				}
				else if(position == null && ootb == null) {
					boolean found = false;
					for (String t : LoadFromFile.LFTYPES.keySet()) {
						String lfType = LoadFromFile.LFTYPES.get(t);
						if(type.equalsIgnoreCase(lfType)) {
							found = true;
							break;
						}
					}
					if(!found) {
						errorString.append(Tools.formatString(
								" - The 'type' attribute must equal an OOTB type if the 'position' and 'ootb' attributes are not in use.\n"));
					}
				}
				
				// 'position' and 'ootb' must appear together; when both are present they are
				// validated separately below.
				if(position != null && ootb == null) {
					errorString.append(Tools.formatString(
							" - The 'ootb' attribute is required if using the 'position' attribute.\n"));
					
				}
				else if(position == null && ootb != null) {
					errorString.append(Tools.formatString(
							" - The 'position' attribute is required if using the 'ootb' attribute.\n"));
							
				}
				
				// 'position' accepts only "before" or "after", in any case.
				if(position != null && !position.equalsIgnoreCase("before") && !position.equalsIgnoreCase("after")) {
					errorString.append(Tools.formatString(
							" - The 'position' attribute must equal 'before' or 'after'\n"));
				}
				// 'ootb' must name a known LoadFromFile.LFTYPES value, ignoring case, just as
				// 'type' must when it stands alone.
				if(ootb != null) {
					boolean found = false;
					for (String t : LoadFromFile.LFTYPES.keySet()) {
						String lfType = LoadFromFile.LFTYPES.get(t);
						if(ootb.equalsIgnoreCase(lfType)) {
							found = true;
							break;
						}
					}
					if(!found) {
						errorString.append(Tools.formatString(
								" - The 'ootb' attribute must equal an OOTB type.\n"));
					}
				}
			}
		}
		if(errorString.length() > 0 ) {
			ERRORLOGGER.append(errorString);
			result = false;
		}	
		
		return result;
	}
	
	/**
	 * Validations for embedded tags
	 * @return boolean
	 */
	public static boolean validateEmbeddedTags() {
		boolean result = true;
		// Project mode skips this check and always returns true.
		if (MODE.equalsIgnoreCase("project")) {
			return result;
		}
		StringBuffer errorString = new StringBuffer("");
		File component = new File(DEVROOT, "component.xml");
		// Maps each allowed top-level section to the tags that belong inside it; version and
		// windchill allow no listed children.
		LinkedHashMap<String, ArrayList<String>> elements = new LinkedHashMap<String, ArrayList<String>>();
		elements.put("version", Tools.convertArray(new String[] {}));
		elements.put("windchill", Tools.convertArray(new String[] {}));
		elements.put("dependencies", Tools.convertArray(new String[] { "dependency" }));
		elements.put("install", Tools.convertArray(new String[] { "alterProperties", "copy", "filterProperty", "ldif",
				"load", "loadType", "loadBAC", "packager", "ptcPatch", "sqlload", "variable", "xconf", "xmltask" }));
		elements.put("extension",
				Tools.convertArray(new String[] { "preExecute", "postExecute", "preDeploy", "postCompile",
						"postDeploy", "preConfig", "postConfig", "preDist", "postDist" }));

		Document compDoc = Tools.fileToDocument(component, WTHOME.getAbsolutePath(), null);
		if (compDoc == null) {
			errorString
					.append(Tools.formatString(" - Component.xml not found in " + DEVROOT.getAbsolutePath()) + "\n");
		} else {
			Element componentXML = compDoc.getDocumentElement();
			NodeList children = componentXML.getChildNodes();
			// Only direct children of the root element are scanned.
			for (int i = 0; i < children.getLength(); i++) {
				String tagName = children.item(i).getNodeName();
				if (!tagName.equalsIgnoreCase("#text") && !tagName.equalsIgnoreCase("#comment")
						&& !elements.containsKey(tagName)) {
					for (String element : elements.keySet()) {
						String childOf = element;
						// load and ldif may also sit under a test section, so their message says
						// "install or test".
						if (tagName.equalsIgnoreCase("load") || tagName.equalsIgnoreCase("ldif")) {
							childOf = element + " or test";
						}
						if (elements.get(element).contains(tagName)) {
							errorString.append(Tools.formatString(" - Element " + children.item(i).getNodeName()
									+ " should be a child of " + childOf + " in component.xml.") + "\n");
						}
					}
				}
			}
		}
		if (errorString.length() > 0) {
			ERRORLOGGER.append(errorString);
			result = false;
		}
		return result;
	}

	/**
	 * Validation of component.xml depending on MODE
	 * @return StringBuffer
	 */
	public static StringBuffer execute(){

		// validateVariable runs in every mode because it comes first in the short-circuit. Prompts
		// run only if it logged no variable errors and the mode is dev, devIDE, install or
		// installComp.
		if(validateVariable() && (MODE.equalsIgnoreCase("dev") || MODE.equalsIgnoreCase("devIDE") || MODE.equalsIgnoreCase("install") || MODE.equalsIgnoreCase("installComp"))) {
			UserPrompt.executePrompts();
		}
		// This must be set before validateLoad, validateLoadBac and validateLoadFlex run, because
		// they read it to choose between error and info.
		NOT_FAIL_ON_DUPLICATED_LOADFILES = Tools.isFalse(get("failOnDuplicatedLoadFile"));
		// The validators' return values are ignored; the combined result is whatever they appended
		// to ERRORLOGGER.
		validateEmbeddedTags();
		validateCompName();
		validateVersion();
		validateDeprecated();
		validateLoad();
		validateLoadType();
		validateLoadBac();
		validateLoadFlex();
		validateAlterProperties();
		validatePTCPatch();
		validateSQLLoad();
		validateXconf();
		validateXmlTask();
		validateLDIF();
		validateExtensions();
		StringBuffer finalError = new StringBuffer("");
		// The header is added only when something was logged; otherwise an empty buffer is
		// returned.
		if(ERRORLOGGER.length() > 0) {
			finalError.append("\n           ================ Component.xml Errors ================\n");
			finalError.append(ERRORLOGGER+"\n");
		}
		
		return finalError;
	}

	/**
	 * Checks loadFlex tags for credentials, an existing data file, an optional map file and
	 * duplicates. Like validateLoadBac, it reports only through ERRORLOGGER and returns true.
	 */
	protected static boolean validateLoadFlex() {
		boolean result = true;

		ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, "");
		LinkedHashMap<String, LinkedHashMap<String, String>> component = parseComponent.componentParse("loadFlex");
		if (!component.isEmpty()) {
			Set<String> keys = component.keySet();
			for (String key : keys) {
				LinkedHashMap<String, String> args = component.get(key);
				getUser(args);
				getPassword(args);
				getFilePropertyForFlex(args.get("file"));
				getMapFilePropertyForFlex(args.get("mapFile"));
				args.get("delimiter");
				// Checking stops at the first key whose group has a duplicate logged as an error.
				if (!validateDuplicates(key, component)) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * A loadFlex tag must name a file under DEVROOT/loadFiles; a missing or empty 'file' is an
	 * error.
	 */
	private static boolean getFilePropertyForFlex(String filePath) {
		String dir = DEVROOT + File.separator + "loadFiles" + File.separator;
		if (filePath != null && !filePath.isEmpty()) {
			File file = new File(
					dir + filePath);
			if (file.exists()) {
				return true;
			} else {
				// When the exact path is missing and has no .txt or .xml extension, ".txt" and
				// then ".xml" are tried, e.g. "parts" checks parts, parts.txt, then parts.xml.
				if(!filePath.endsWith(".txt") && !filePath.endsWith(".xml")) {
					File fileTxt = new File(
							dir + filePath+".txt");
					if (fileTxt.exists()) {
						return true;
					}else
					{
						File xmlFile = new File(
								dir + filePath+".xml");
						if (xmlFile.exists()) {
							return true;
						}
						ERRORLOGGER.append("\nFile with path " + filePath + " do not exists.");
					}
				}else{
					ERRORLOGGER.append("\nFile with path " + filePath + " do not exists.");
				}
				return false;
			}
		} else {
			ERRORLOGGER.append("\nTag LoadFlex without file! ");
			return false;
		}
	}

	/**
	 * The map file is optional; when given, it must exist under DEVROOT/loadFiles/lcsLoadFiles.
	 */
	private static boolean getMapFilePropertyForFlex(String filePath) {
		if (filePath != null && !filePath.isEmpty()) {
			File file = new File(
					DEVROOT + File.separator + "loadFiles" + File.separator + "lcsLoadFiles" + File.separator + filePath);
			if (file.exists()) {
				return true;
			} else {
				ERRORLOGGER.append("\nFile with path " + filePath + " do not exists.");
				return false;
			}
		}

		return true;
	}
	
}

package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.components;

import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Checks each alterProperties entry of component.xml against its destination properties file,
 * adding one pass or one failure per key.
 */
public class AlterPropertiesVerifier extends ComponentVerifier
{
	/**
	 * This method reads the property file given to it and returns it in a BIFProperties format.
	 * 
	 * @param fileName The path to the properties file.
	 * @param useDev This indicates that the filename needs to be addressed from its temporary location. 
	 * 
	 * @return The properties file found at the location provided.
	 */
	private BIFProperties readPropertyFile(String fileName, boolean useDev)
	{
		File searchDir = WTHOME;
		
		if(useDev)
		{
			searchDir = DEVROOT;
		}
		
		// Lookup order is the name as given, then searchDir, searchDir/codebase, then
		// searchDir/src. If none exist, the src path is still handed to BIFProperties.
		File wtPropFile = new File(fileName);
		if(!wtPropFile.exists())
		{
			wtPropFile = new File(searchDir, fileName);
		}
		if(!wtPropFile.exists())
		{
			wtPropFile = new File(searchDir, "codebase"+File.separator+fileName);
		}
		if(!wtPropFile.exists())
		{
			wtPropFile = new File(searchDir, "src"+File.separator+fileName);
		}

		BIFProperties props = new BIFProperties(wtPropFile);

		return props;
	}

	/**
	 * This method verifies the properties in the properties file to make sure they were set. Adding, 
	 * removing, and updating of the property is supported.
	 * 
	 * @param propKey The property key to validate.
	 * @param attributes The property key attributes given as name:value pairs.
	 */
	private void verifyProperty(String propKey, LinkedHashMap<String, String> attributes)
	{
		String error = null;

		BIFProperties props = readPropertyFile(attributes.get("dest"), false);
		
		// Everything from "@BIF" on is dropped before lookup, e.g. "wt.foo@BIF2" is checked as
		// "wt.foo".
		if(propKey.contains("@BIF"))
		{
			propKey = propKey.substring(0, propKey.indexOf("@BIF"));
		}
		// Comment lines of a properties file (keys "comment<n>") skip every check and count as a pass.
		if(!propKey.matches("comment\\d+"))
		{
			// This missing-key test must stay first, so that the Update and AppendValue branches
			// below never compare against a null value. All comparisons ignore case.
			if((attributes.get("action").equalsIgnoreCase("Update")||attributes.get("action").equalsIgnoreCase("AppendValue")||attributes.get("action").equalsIgnoreCase("Append")) && props.get(propKey) == null)
			{
				error = " - " + propKey + " was not found in " + attributes.get("dest") + "\n";
			}
			else if(attributes.get("action").equalsIgnoreCase("Update") && !props.get(propKey).equalsIgnoreCase(attributes.get("value")))
			{
				error = " - " + propKey + " was not UPDATED properly in " + attributes.get("dest") + "\n";
			}
			else if(attributes.get("action").equalsIgnoreCase("AppendValue") && !props.get(propKey).contains(attributes.get("value")))
			{
				error = " - " + attributes.get("value") + " was not APPENED properly to property " + propKey + " in " + attributes.get("dest") + "\n";
			}
			else if(attributes.get("action").equalsIgnoreCase("RemoveValue") && props.get(propKey) != null && props.get(propKey).contains(attributes.get("value")))
			{
				error = " - " + attributes.get("value") + " was not REMOVED properly from property " + propKey + " in " + attributes.get("dest") + "\n";
			}
			else if(attributes.get("action").equalsIgnoreCase("Remove") && props.get(propKey) != null)
			{
				error = " - " + propKey + " was not REMOVED properly from " + attributes.get("dest") + "\n";
			}
			else if(attributes.get("action").equalsIgnoreCase("Append"))
			{
				ArrayList<String> allKeys = props.getAll(propKey);
				boolean appendNoError = false;
				for(String x: allKeys)
				{
					if(props.get(x).equalsIgnoreCase(attributes.get("value")))
					{
						appendNoError = true;
					}
				}
				if(!appendNoError)
				{
					error = " - " + propKey + " with value " + attributes.get("value") + " was not APPENDED properly in " + attributes.get("dest") + "\n";
				}
			}
		}

		// An action matching no branch counts as a pass.
		if(error != null)
		{
			ERRORLOGGER.append(Tools.formatString(error));
			FAILURES++;
		}
		else
		{
			PASSES++;
		}
	}

	/**
	 * This method, in the case of a property being set by a file, iterates over all of the properties being set in the
	 * property file and verifies them.
	 * 
	 * @param propKey The property key verifying the properties of.
	 * @param attributes The property key attributes given as name:value pairs.
	 */
	private void verifyPropertyFile(String propKey, LinkedHashMap<String, String> attributes)
	{
		// propKey is a file path here, resolved under DEVROOT rather than WTHOME.
		BIFProperties props = readPropertyFile(propKey, true);

		for(String newKey : props.keySet() )
		{
			// Each key gets its own copy of the entry's attributes, so the value set for one key
			// does not overwrite the shared component map.
			LinkedHashMap<String, String> newAttributes = (LinkedHashMap<String, String>) attributes.clone();
			newAttributes.put("value", props.get(newKey));
			verifyProperty(newKey, newAttributes);
		}
	}

	/**
	 * This runs when a ComponentVerifier is called using the main() method. This dictates which components are verified by this verification class.
	 * It is overridden in each of the Verification classes. 
	 */
	@Override
	protected void verify()
	{
		setup("alterProperties");
		
		for(String key : COMPONENT.keySet())
		{
			if(COMPONENT.get(key).containsKey("file"))
			{
				verifyPropertyFile(key, COMPONENT.get(key));
			}
			else
			{
				verifyProperty(key, COMPONENT.get(key));
			}
		}
	}
}

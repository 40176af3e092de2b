package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.components;

import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Checks that each xconf file or component is referenced in WTHOME's declarations.xconf or
 * site.xconf in the way its mode requires.
 */
public class XConfVerifier extends ComponentVerifier
{
	LinkedHashMap<String, String> XCONFMODES = new LinkedHashMap<String, String>();

	/**
	 * This method is run prior to @verify(). It records, for each xconf file found in DEVROOT and each xconf
	 * component, the mode it is installed with; files without a component entry default to declaration.
	 */
	@Override
	protected void setup(String type)
	{
		// If listing fails, the stack trace is printed and only component entries are checked.
		ArrayList<String> xconfs = new ArrayList<String>();
		try
		{
			xconfs = getFileNames(DEVROOT, ".xconf");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Must run before the loops below, since it fills COMPONENT.
		super.setup(type);

		for(String x: xconfs)
		{
			// Separators are normalised so file names can match component keys.
			String transformed = Tools.fileSeparated(x);
			if(COMPONENT.containsKey(transformed))
			{
				XCONFMODES.put(transformed, COMPONENT.get(transformed).get("mode"));
			}
			else
			{
				XCONFMODES.put(transformed, "declaration");
			}
		}

		// Component entries with no matching file in DEVROOT are added with their own mode.
		// Entries already recorded from files are not overwritten, and files come first in
		// iteration order.
		for(String x: COMPONENT.keySet())
		{
			if(!XCONFMODES.containsKey(x))
			{
				XCONFMODES.put(x, COMPONENT.get(x).get("mode"));
			}
		}
	}

	/**
	 * This method verifies the declaration and site xconf files based on their settings.
	 * 
	 * @param propertyName The name of the property being verified.
	 * @param tagName The tag name/type being verified.
	 * @param file The site or declaration file being validated.
	 * 
	 * @return true or false depending on the results of the verification.
	 */
	private boolean verifySiteXconf(String propertyName, String tagName, String file)
	{
		boolean result = false;
		// Placeholders are resolved with PROPFILE, so setup must have run first.
		File site = new File(WTHOME + File.separator + file);
		Document document = Tools.fileToDocument(site, WTHOME.getAbsolutePath(), PROPFILE);

		// Get a reference to the root node
		Element root = document.getDocumentElement();
		NodeList elements = root.getElementsByTagName(tagName);
		for (int i = 0; i < elements.getLength(); i++)
		{
			Node element = elements.item(i);
			LinkedHashMap<String, String> attributes = Tools.translateNode(element);
			
			// A ConfigurationRef matches when its href equals the key after normalising
			// separators, ignoring case.
			if(tagName.equalsIgnoreCase("ConfigurationRef") && attributes.containsKey("xlink:href") && Tools.fileSeparated(attributes.get("xlink:href")).equalsIgnoreCase(Tools.fileSeparated(propertyName)))
			{
				result = true;
				break;
			}
			else if(!tagName.equalsIgnoreCase("ConfigurationRef"))
			{
				// Otherwise "name", plus "value" and "targetFile" for Property and AddToProperty,
				// must agree, ignoring case. An attribute the element lacks is not checked, so an
				// element with none of them matches.
				LinkedHashMap<String, String> extraAttrs = new LinkedHashMap<String, String>();
				extraAttrs.put("name", propertyName);
				if(tagName.equalsIgnoreCase("Property") || tagName.equalsIgnoreCase("AddToProperty"))
				{
					// Property and AddToProperty modes only come from component entries, so
					// COMPONENT holds this key.
					extraAttrs.put("value", COMPONENT.get(propertyName).get("value"));
					extraAttrs.put("targetFile", COMPONENT.get(propertyName).get("target"));
				}
				
				boolean allAttrs = true;
				for(String attribute: extraAttrs.keySet())
				{
					if(attributes.containsKey(attribute) && !attributes.get(attribute).equalsIgnoreCase(extraAttrs.get(attribute)))
					{
						allAttrs = false;
					}
				}
				
				if(allAttrs)
				{
					result = true;
					break;
				}
				else
				{
					continue;
				}
			}
		}

		// False when no element matches, including when the file has no tagName elements.
		return(result);
	}

	/**
	 * This runs when a ComponentVerifier is called using the main() method. This dictates which components are verified by this verification class.
	 * It is overridden in each of the Verification classes. 
	 */
	@Override
	protected void verify()
	{
		setup("xconf");

		for(String x: XCONFMODES.keySet())
		{
			boolean success = true;
			// Every mode except declaration reads site.xconf.
			String fileName = "site.xconf";

			//Verify declaration
			if(XCONFMODES.get(x).equalsIgnoreCase("declaration"))
			{
				fileName = "declarations.xconf";
				success = verifySiteXconf(x, "ConfigurationRef", fileName);
			}
			//Verify site inclusion
			else if(XCONFMODES.get(x).equalsIgnoreCase("site"))
			{
				success = verifySiteXconf(x, "ConfigurationRef", fileName);
			}
			//Verify site single property
			else if(XCONFMODES.get(x).equalsIgnoreCase("siteEntry"))
			{
				success = verifySiteXconf(x, "Property", fileName);
			}
			//Verify adding to a single site property
			else if(XCONFMODES.get(x).equalsIgnoreCase("add"))
			{
				success = verifySiteXconf(x, "AddToProperty", fileName);
			}
			//Verify resetting a single site property
			else if(XCONFMODES.get(x).equalsIgnoreCase("reset"))
			{
				success = verifySiteXconf(x, "ResetProperty", fileName);
			}
			//Verify undefining a single site property
			else if(XCONFMODES.get(x).equalsIgnoreCase("undefine"))
			{
				success = verifySiteXconf(x, "UndefineProperty", fileName);
			}

			// An unrecognised mode leaves success true and counts as a pass.
			if(!success)
			{
				ERRORLOGGER.append(Tools.formatString(" - " + x + " property reference is not present in <WT_HOME>/" + fileName + ".\n"));
				FAILURES++;
			}
			else
			{
				PASSES++;
			}
		}
	}
}

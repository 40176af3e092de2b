package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.LinkedHashMap;

import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads component.xml from DEVROOT and returns the instructions under the COMPTAG element. Each is
 * keyed by path or name, with its attributes plus cdtype, order and orderInInstallTag.
 */
public class ParseComponent{
	private File DEVROOT;
	private File WTHOME;
	private String PACKAGEEXCLUDES = "";
	private String COMPTAG = "install";			//component tag name
	private String ORDER = null;				//component order, for components using order numbers
	/**
	 * Compared ignoring case. The value all turns off option filtering.
	 */
	private String INSTALLATION = "ALL";		//default is all, but can be changed with "setInstallation"

	//Constructor
	public ParseComponent(){
		// packageExcludes stays empty when the property is absent.
		WTHOME = new File(BIFMaster.get("wthome"));
		DEVROOT = new File(BIFMaster.get("wtdev"));
		String pE = BIFMaster.get("-packageExcludes");
		if(pE != null){
			PACKAGEEXCLUDES = pE;
		}
	}

	public ParseComponent(File baseBuild, File destDir, String packageExcludes){
		DEVROOT = baseBuild;
		WTHOME = destDir;
		PACKAGEEXCLUDES = packageExcludes;
	}

	public ParseComponent(File baseBuild, File destDir, String packageExcludes, String compTag){
		DEVROOT = baseBuild;
		WTHOME = destDir;
		PACKAGEEXCLUDES = packageExcludes;
		// A null or empty tag keeps the default, install.
		if(compTag != null && !compTag.equals("")){
			COMPTAG = compTag;
		}
	}

	//Setter methods...
	public void setDestDir(File destDir){
		WTHOME = destDir;
	}
	public void setBaseBuild(File baseBuild){
		DEVROOT = baseBuild;
	}
	public void setPackageExcludes(String packageExcludes){
		PACKAGEEXCLUDES = packageExcludes;
	}

	public File getBaseBuild(){
		return DEVROOT;
	}
	public String getPackageExcludes(){
		return PACKAGEEXCLUDES;
	}
	public File getDestDir(){
		return WTHOME;
	}
	public void setInstallation(String installation){
		if(installation != null){
			INSTALLATION = installation;
		}
	}

	/**
	 * An empty type matches every instruction.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, String>> componentParse(){
		return componentParse("");
	}

	/**
	 * Parses through a components component.xml and places the key and the attributes for that key for all like
	 * type.  Meaning that if you call componentParse("ldif") you will get all like types (based on the tag #'s).
	 * @param componentType			The type of component that you want to parse for, (ie. ldif, load, loadFlex,
	 * 								xconfmod, javaCompile, etc...
	 * 								Setting it to "" is like parsing by "all".  You will get all the types back.
	 * @return						A linked hash map with component names as the key and the attributes of the
	 * 								key as the value...
	 */
	public LinkedHashMap<String, LinkedHashMap<String, String>> componentParse(String componentType){
		LinkedHashMap<String, LinkedHashMap<String, String>> result = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		int order = 0;
		File component = new File(DEVROOT, "component.xml");
		if(component.exists()){
			Document document = Tools.fileToDocument(component, WTHOME.getAbsolutePath(), null);
			NodeList installNodeList = installInstructions(document);
			int orderInInstallTag = 0;
			for(int i=0; i<installNodeList.getLength(); i++){
				Node instructionElement = installNodeList.item(i);
				// Node names containing # belong to text, comment and similar nodes, not
				// instruction elements.
				if(!instructionElement.getNodeName().contains("#")){
					// orderInInstallTag counts every element child of install, accepted or not, so
					// the first element gets 1.
					orderInInstallTag++;
					// A null componentType matches nothing and an empty one matches every element.
					// Names are compared ignoring case.
					if(componentType != null && (instructionElement.getNodeName().equalsIgnoreCase(componentType) || componentType.equals(""))){
						LinkedHashMap<String, String> attributes = Tools.translateNode(instructionElement);

						/*
						 * Skip the instruction if its option doesn't match the installation type.
						 */
						if(!notValidInstallation(instructionElement.getNodeName(), attributes)){
							attributes.put("cdtype", instructionElement.getNodeName());
							String keyType = qualifyKey(attributes);
							String key = attributes.get(keyType);
							//Take care of the file tag
							if(keyType.equalsIgnoreCase("file")){
								key = Tools.fileSeparatedPath(attributes.get(keyType));
							}
							//Take care of the class loading tags
							else if(!keyType.equalsIgnoreCase("rb") && !keyType.equalsIgnoreCase("property") && !keyType.equalsIgnoreCase("destFile") && !keyType.equalsIgnoreCase("handler") && !keyType.equalsIgnoreCase("name")){
								key = Tools.fileSeparated(attributes.get(keyType));
							}
							//special key handling for the component type of a load
							if(instructionElement.getNodeName().equalsIgnoreCase("load")){
								// Example: the load key data/x.xml becomes data/x.
								if(key != null && key.endsWith(".xml")){
									key = key.substring(0, key.length()-4) ;
								}
							}
							// order counts only accepted entries, from 0, in document order.
							// LDIFFiles walks orders 0 to size-1 on this basis. The later ${}
							// substitution leaves it unchanged.
							attributes.put("order", String.valueOf(order++));
							key = processAttrValue(key);
							for(String attr : attributes.keySet()){
								attributes.put(attr, processAttrValue(attributes.get(attr)));
							}
							// A repeated key gets a counter suffix, so put never overwrites an
							// earlier entry. For example, a second a.ldif is stored as
							// a.ldif@BIF1.
							if(shouldConfigureNewKey(result, key, attributes)){
								key = configureNewKey(result, key);
							}
							attributes.put("orderInInstallTag", String.valueOf(orderInInstallTag));
							result.put(key, attributes);
						}
					}
				}
			}
			// The install order attribute is returned as an extra BIF.LOADORDER entry alongside
			// the instruction keys.
			if(ORDER != null){
				LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
				attributes.put("order", ORDER);
				result.put("BIF.LOADORDER", attributes);
			}
		}

		return result;
	}

	/**
	 * This method is used to parse the component.xml for the components using any of the
	 * given tag names.
	 * @param types			String array of the component tag names, (ie. ldif, load, loadbac)
	 * @return				Returns a LinkedHashMap with the component key as the key and the attributes of the instruction as the value
	 */
	public LinkedHashMap<String, LinkedHashMap<String, String>> componentParse(String[] types){
		LinkedHashMap<String, LinkedHashMap<String, String>> result = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		int order = 0;
		File component = new File(DEVROOT, "component.xml");
		if(component.exists()){
			Document document = Tools.fileToDocument(component, WTHOME.getAbsolutePath(), null);
			NodeList installNodeList = installInstructions(document);
			int orderInInstallTag = 0;
			for(int i=0; i<installNodeList.getLength(); i++){
				Node instructionElement = installNodeList.item(i);
				//Skip nodes such as #text and #comment so they don't give a false count
				if(!instructionElement.getNodeName().contains("#")){
					orderInInstallTag++;
					for(String type : types){
						if(type != null && instructionElement.getNodeName().equalsIgnoreCase(type)){
							LinkedHashMap<String, String> attributes = Tools.translateNode(instructionElement);

							/*
							 * Append the missing file extensions for the loadBAC and loadFlex tags...
							 */
							String filePath = attributes.get("file");
							// After this step, loadBAC file attributes always end in .zip.
							if(type.equalsIgnoreCase("loadBAC") && !filePath.endsWith(".zip")){
								filePath = filePath+".zip";
								attributes.put("file", filePath);
							}
							if(type.equalsIgnoreCase("loadFlex") && !(filePath.endsWith(".txt") || filePath.endsWith(".xml"))){
								// This looks in BIFMaster.DEVROOT/loadFiles for a .txt file first,
								// then .xml. If neither exists, the path is stored unchanged.
								String dir = BIFMaster.DEVROOT + File.separator + "loadFiles"+ File.separator;
								if(new File(dir+filePath+".txt").exists()){
									filePath = filePath+".txt";
								}
								else if(new File(dir+filePath+".xml").exists()){
									filePath = filePath+".xml";
								}
								attributes.put("file", filePath);
							}
							if(!notValidInstallation(type, attributes)){
								attributes.put("cdtype", instructionElement.getNodeName());
								String key = getKey(attributes,type);
								attributes.put("order", String.valueOf(order++));
								for(String attr : attributes.keySet()){
									attributes.put(attr, processAttrValue(attributes.get(attr)));
								}
								if(shouldConfigureNewKey(result, key, attributes)){
									key = configureNewKey(result, key);
								}
								attributes.put("orderInInstallTag", String.valueOf(orderInInstallTag));
								result.put(key, attributes);
							}
						}
					}
				}
			}
			if(ORDER != null){
				LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
				attributes.put("order", ORDER);
				result.put("BIF.LOADORDER", attributes);
			}
		}
		return result;
	}
	//This gets the key depending on the type passed...
	private String getKey(LinkedHashMap<String, String> attributes, String type){
		String keyType = qualifyKey(attributes);
		String key = attributes.get(keyType);
		//Take care of the file tag
		if(keyType.equalsIgnoreCase("file")){
			key = Tools.fileSeparatedPath(attributes.get(keyType));
		}
		//Take care of the class loading tags
		else if(!keyType.equalsIgnoreCase("rb") && !keyType.equalsIgnoreCase("property") && !keyType.equalsIgnoreCase("destFile") && !keyType.equalsIgnoreCase("handler") && !keyType.equalsIgnoreCase("name")){
			key = Tools.fileSeparated(attributes.get(keyType));
		}
		//special key handling for the component type of a load
		if(type.equalsIgnoreCase("load")){
			if(key != null && key.endsWith(".xml")){
				key = key.substring(0, key.length()-4) ;
			}
		}
		//special key handling for the component type of a loadBAC
		else if(type.equalsIgnoreCase("loadBAC")){
			if(key != null && key.endsWith(".zip")){
				key = key.substring(0, key.length()-4) ;
			}
		}
		key = processAttrValue(key);
		return key;
	}


	/**
	 * All instruction tags should be within the install tag according to component.xml schema...
	 * This just returns the children XML of the install element within the component.xml file...
	 * Also, if the 'install' has an order, then set that to a private varible...
	 */
	private NodeList installInstructions(Document document){
		// An empty NodeList is returned when the root has no COMPTAG child. Only the first direct
		// child matching COMPTAG, ignoring case, is used.
		NodeList installs = new IIOMetadataNode("#");
		NodeList rootChildren = document.getDocumentElement().getChildNodes();
		Node installElement = null;
		for(int i=0; i<rootChildren.getLength(); i++){
			if(rootChildren.item(i).getNodeName().equalsIgnoreCase(COMPTAG)){
				installElement = rootChildren.item(i);
				if(installElement.hasAttributes()){
					NamedNodeMap attrs = installElement.getAttributes();
					for (int n = 0; n < attrs.getLength(); n++){
						String attName = attrs.item(n).getNodeName();
						if(attName.equalsIgnoreCase("order")){
							// ORDER is set as a side effect of parsing. It stays set on this
							// instance for later parses.
							ORDER = attrs.item(n).getNodeValue();
						}
					}
				}
				break;
			}
		}
		if(installElement != null){
			installs = installElement.getChildNodes();
		}
		return installs;
	}

	//This determines which file key that they use...
	private String qualifyKey(LinkedHashMap<String, String> attributes){
		// The first attribute present in this fixed priority wins. For example, an instruction
		// with both property and file is keyed by property. The result is an empty string when
		// none of them is present.
		String key = "";
		if(attributes.containsKey("property")){
			key = "property";
		}
		else if(attributes.containsKey("file")){
			key = "file";
		}
		else if(attributes.containsKey("rb")){
			key = "rb";
		}
		else if(attributes.containsKey("antfile")){
			key = "antfile";
		}
		else if(attributes.containsKey("todir")){
			key = "todir";
		}
		else if(attributes.containsKey("name")){
			key = "name";
		}
		else if(attributes.containsKey("dir")){
			key = "dir";
		}
		else if(attributes.containsKey("sqlpath")){
			key = "sqlpath";
		}
		else if(attributes.containsKey("destFile")){
			key = "destFile";
		}
		else if(attributes.containsKey("class")){
			key = "class";
		}
		else if(attributes.containsKey("script")){
			key = "script";
		}
		else if(attributes.containsKey("archiveName")){
			key = "archiveName";
		}
		else if(attributes.containsKey("handler")){
			key = "handler";
		}
		else if(attributes.containsKey("tag")){
			key = "tag";
		}
		return key;
	}

	/**
	 * Takes the listing of the option attribute and determines the validity of the instruction based on the installation type...
	 * If no option is detected, the installation type is ALL, or the option contains the installation type then false...
	 * @param componentType					The component type of the instruction
	 * @param attributes					The attributes of the instruction
	 * @return								The boolean stating if to pass over or not...
	 */
	protected boolean notValidInstallation(String componentType, LinkedHashMap<String, String> attributes){
		boolean result = false;
		if(attributes.containsKey("option")){
			//Certain tags require to be on at all times (ie. ldif, loadFlex, loadBAC, load, ...)
			boolean exceptable = false;
			// The types below are never dropped here, whatever their option. Ldif entries are
			// filtered by option in LDIFFiles instead.
			if(componentType.equalsIgnoreCase("xconf") && "site".equalsIgnoreCase(attributes.get("mode"))){
				exceptable = true;
			}
			else if(componentType.equalsIgnoreCase("xconf") && "declaration".equalsIgnoreCase(attributes.get("mode"))){
				exceptable = true;
			}
			else if(componentType.equalsIgnoreCase("loadFlex")){
				exceptable = true;
			}
			else if(componentType.equalsIgnoreCase("loadBAC")){
				exceptable = true;
			}
			else if(componentType.equalsIgnoreCase("load")){
				exceptable = true;
			}
			else if(componentType.equalsIgnoreCase("ldif")){
				exceptable = true;
			}

			//If the option doesn't contain the install type then set result to be true...
			if(!exceptable){
				// An instruction is dropped only when INSTALLATION is not all and is not in the
				// comma-separated option list.
				if(!Tools.propertyContainsValue(INSTALLATION, attributes.get("option").split(",")) && !INSTALLATION.equalsIgnoreCase("all")){
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Replaces the ${...} references in an attribute value from the component.xml
	 * with the values of the BIF properties. References without a property value
	 * are left unchanged.
	 */
	protected String processAttrValue(String value){
		String result = value;
		// Nothing is done unless the value contains both ${ and }. Null is returned unchanged.
		boolean contains = false;
		if(value != null && result.contains("${") && result.contains("}")){
			contains = true;
		}
		if(contains){
			//have to do this in order to handle nested ${} statements....
			boolean still = true;
			while(still){
				//if there isn't matching statements still should be set to false...
				int start = result.lastIndexOf("${");
				int end = result.lastIndexOf("}");
				if(start != -1 && end != -1 && start < end){
					String tempNewValue = result.substring(start+2, end);
					if(BIFMaster.get(tempNewValue) != null){
						result = result.replace("${"+tempNewValue+"}", BIFMaster.get(tempNewValue));
					}
					//The variable isn't within the BIF properties, so mark it to be restored afterwards...
					else{
						// An unknown reference is masked as $$$$$name@@@@@ so later passes skip
						// it, then restored after the loop. For example, ${none} ends as ${none}.
						// Any literal $$$$$ or @@@@@ already in the value is also turned into ${
						// or }.
						result = result.replace("${"+tempNewValue+"}", "$$$$$"+tempNewValue+"@@@@@");
					}
				}
				else{
					still = false;
				}
			}
			result = result.replace("$$$$$", "${");
			result = result.replace("@@@@@", "}");
		}
		return result;
	}

	protected String configureNewKey(LinkedHashMap<String, LinkedHashMap<String, String>> componentResult, String key){
		return configureNewKey(componentResult, key, 0);
	}
	/**
	 * Count 0 tries the key itself, then key@BIF1, key@BIF2 and so on, until a free key is found.
	 */
	private String configureNewKey(LinkedHashMap<String, LinkedHashMap<String, String>> componentResult, String key, int count){
		String newKey = key;
		//Append a counter to make the key unique...
		if(count != 0){
			newKey = key+"@BIF"+count;
		}
		//If the component already contains the key then try the next counter...
		if(componentResult.get(newKey) != null){
			newKey = configureNewKey(componentResult, key, count+1);
		}
		return newKey;
	}

	/**
	 * True exactly when the key is already in the map.
	 */
	private boolean shouldConfigureNewKey(LinkedHashMap<String, LinkedHashMap<String, String>> componentResult, String key, LinkedHashMap<String, String> attributes){
		boolean result = false;
		if(!componentResult.containsKey(key)){
			return result;
		}
		else{
			result = true;
		}
		return result;
	}
}

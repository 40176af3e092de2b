/*
 * Counts passes and failures for files expected in the wtSafeArea siteMod and ptcOrig trees under
 * WTHOME. verify first maps each file of the DEVROOT siteMod tree to its WTHOME location and
 * checks it exists in siteMod and in ptcOrig. It then reads the xmltask and alterProperties tags
 * of DEVROOT's component.xml and checks their destinations under ptcOrig. Missing files are
 * written to ERRORLOGGER and counted in FAILURES; found ones count in PASSES.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.components;

import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WtSafeAreaVerifier extends ComponentVerifier 
{
	File siteMod = new File(WTHOME, "wtSafeArea" + File.separator + "siteMod" );
	File ptcOrig = new File(WTHOME, "wtSafeArea" + File.separator + "ptcOrig" );
	
	/**
	 * Static and only appended to, so entries from earlier setup calls stay in the list.
	 */
	static ArrayList<File> CURRENTFILES = new ArrayList<File>();
	
	@Override
	protected void verify()
	{
		setup();
		
		safeAreaFilesExist(CURRENTFILES, false);
		safeAreaFilesExist(CURRENTFILES, true);
		bifGenerated();
	}
	
	public void setup(){
		ArrayList<File> currentUnchangedFiles = Tools.listFiles(new File(DEVROOT, "wtSafeArea" + File.separator + "siteMod"));
		
		for(File x: currentUnchangedFiles)
		{
			if(!x.isDirectory())
			{
				// Maps the DEVROOT prefix to WTHOME; for example
				// DEVROOT/wtSafeArea/siteMod/src/a/B.java becomes
				// WTHOME/wtSafeArea/siteMod/codebase/a/B.class after the two replacements below.
				String filePath = x.getAbsolutePath().replace(DEVROOT.getAbsolutePath(), WTHOME.getAbsolutePath());
				if(filePath.endsWith(".java"))
				{
					filePath = filePath.replace(".java", ".class");
					filePath = filePath.replace(File.separator+"src"+File.separator, File.separator+"codebase"+File.separator);
				}
				
				File newFile = new File(filePath);
				CURRENTFILES.add(newFile);
			}
		}
	}

	public void safeAreaFilesExist(ArrayList<File> testFiles, boolean ptcOrig)
	{
		for(File x: testFiles)
		{
			File orig = x;

			if(ptcOrig)
			{
				// Every "siteMod" in the path is replaced, so the ptcOrig copy sits at the same
				// relative location.
				orig = new File(x.getAbsolutePath().replace("siteMod", "ptcOrig"));
			}
			

			if(!orig.exists())
			{
				ERRORLOGGER.append(Tools.formatString(" - " + orig.getAbsolutePath() + " not found.\n"));
				FAILURES++;
			}
			else
			{
				PASSES++;
			}
		}
	}

	public void bifGenerated()
	{
		File bifFiles = new File(TEMPDIR, "codebase" + File.separator + "com" + File.separator + "lorlevik" + File.separator + "ssp" + File.separator + "se" + File.separator + "implementor");
		File propFile = new File(bifFiles, "java" + File.separator + "sdk" + File.separator + "sdk.properties");
		Document component = Tools.fileToDocument(new File(DEVROOT, "component.xml"), WTHOME.getAbsolutePath(), propFile);
		String[] tags = {"xmltask", "alterProperties"};

		for(String tag: tags)
		{
			componentVerify(component, tag);
		}
	}
	
	private void componentVerify(Document component, String tag)
	{
		ArrayList<File> testFiles = new ArrayList<File>();
		NodeList xmls = component.getElementsByTagName(tag);

		for (int i = 0; i < xmls.getLength(); i++)
		{
			Node xml = xmls.item(i);
			String destDir = "";
			String destFile = "";
			NamedNodeMap xmlAttrs = xml.getAttributes();

			for(int n = 0; n < xmlAttrs.getLength(); n++)
			{
				// dest (alterProperties) and destDir (xmltask) both fill destDir; if a node has
				// both, the later attribute wins.
				if(xmlAttrs.item(n).getNodeName().equalsIgnoreCase("destDir") || xmlAttrs.item(n).getNodeName().equalsIgnoreCase("dest"))
				{
					destDir = xmlAttrs.item(n).getNodeValue();
				}
				else if(xmlAttrs.item(n).getNodeName().equalsIgnoreCase("destFile"))
				{
					destFile = xmlAttrs.item(n).getNodeValue();
				}
			}
			
			String changeHome = "";
			// Only the first matching token spelling is replaced; a destDir without any token is
			// treated as relative to ptcOrig.
			if(destDir.contains("${wthome}"))
			{
				changeHome = "${wthome}";
			}
			else if(destDir.contains("${WTHOME}"))
			{
				changeHome = "${WTHOME}";
			}
			else if(destDir.contains("${wt_home}"))
			{
				changeHome = "${wt_home}";
			}
			else if(destDir.contains("${WT_HOME}"))
			{
				changeHome = "${WT_HOME}";
			}

			if(!changeHome.equals(""))
			{
				destDir = destDir.replace(changeHome, ptcOrig.getAbsolutePath());
			}
			else
			{
				destDir = Tools.fileSeparated(ptcOrig.getAbsolutePath() + File.separator + destDir);
			}
			
			File compXML;
			// With no destFile, as for alterProperties, the dest value is itself the file path.
			if(!destFile.equalsIgnoreCase(""))
			{
				compXML = new File(destDir + File.separator + destFile);
			}
			else
			{
				compXML = new File(destDir); 
			}
			
			// Repeated destinations are checked once per tag.
			if(!testFiles.contains(compXML))
			{
				testFiles.add(compXML);
			}
		}

		safeAreaFilesExist(testFiles, false);
		safeAreaFilesExist(testFiles, true);
	}
}

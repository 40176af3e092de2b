/*
 * Works out which component jars under the parent lib directory need installing and publishes the
 * result as build properties. In dev, dist, publish or libs mode, execution first runs the
 * ivyRetrieve Ant target when the project's component.xml declares dependencies. Outside libs mode
 * it then lists distribution jars with getJars, compares each jar's version.properties against the
 * installer registry file for its assembly, and splits the jars into to-install and
 * already-installed lists. The lists are stored with put only when validateDependencies agrees
 * that their total matches the declared dependencies; otherwise a message is returned. getJars and
 * execution share the static PROPFILE and DONTCOPYBASES, so PROPFILE is set before getJars parses
 * ivy.xml, and DONTCOPYBASES collects entries from every getJars call.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.ExecuteCommands;
import com.lorlevik.ssp.se.implementor.java.sdk.ZipSelfExtractor;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/*
 * This manage the installation of the ivy components.
 */
public class IvyComponents extends BIFMaster {
	// Properties File
	static File PROPFILE = null;
	/**
	 * Comma-separated patterns of lib subdirectories, one per confirmed distribution jar. getJars
	 * appends to it on each call and nothing here clears it, so repeated calls add repeated
	 * entries; execution trims the last comma and stores it as the DONTCOPYBASES property.
	 */
	static StringBuffer DONTCOPYBASES = new StringBuffer("");

	/**
	 * Same as getJars(libDir, true): the result is ordered by ivy.xml and holds only jars matched
	 * to its dependencies.
	 */
	public static ArrayList<String> getJars(File libDir) {
		return getJars(libDir, true);
	}

	/**
	 * Logs a banner with the message centred between two separator lines. The padding is half the
	 * length difference: a message 20 characters shorter than the separator gets 10 spaces, and a
	 * longer message gets none because the loop never runs.
	 */
	public static void printHeader(String headerName) {
		String additional = "";
		String name = get("name.version");
		// Only installComp mode puts the upper-cased name.version in front of the header name;
		// when that property is absent the header name appears alone.
		if (MODE.equalsIgnoreCase("installComp")) {
			if (name != null) {
				additional = name.toUpperCase() + " ";
			} else {
				additional = "";
			}
		}
		String sep = " ==============================================================================";
		String message = "Executing " + additional + headerName.toUpperCase();
		int s = (sep.length() - message.length()) / 2;
		StringBuffer spaces = new StringBuffer("");
		for (int i = 0; i < s; i++) {
			spaces.append(" ");
		}
		BIFLogger.info("\n" + sep + "\n" + spaces + message + "\n" + sep + "\n", false);
	}

	/**
	 * Collects .jar names under libDir that hold a component.xml entry. With order false they
	 * return in listing order. With order true only jars that match a dependency in ivy.xml are
	 * returned, in the order of those dependencies.
	 */
	public static ArrayList<String> getJars(File libDir, boolean order) {
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<String> resultTemp = new ArrayList<String>();

		boolean jarSearch = false;
		BIFLogger.writeline("Lib Directory: " + libDir.getAbsolutePath() + "   Exists: " + libDir.exists(), BIFLogger.VERBOSE);
		if (libDir.exists()) {
			resultTemp = getFileNames(libDir, ".jar");
			if (resultTemp.size() > 0) {
				jarSearch = true;
			}
		}
		
		ArrayList<String> distConfirmed = new ArrayList<String>();
		if (jarSearch) {
			ArrayList<String> dependencyNames = new ArrayList<String>();
			for (String jar : resultTemp) {
				File jarFile = null;
				// Listed names may be relative to libDir or already absolute; relative ones are
				// resolved against libDir so that exists and the zip lookup see a real path.
				if (!jar.startsWith(libDir.getAbsolutePath())) {
					jarFile = new File(libDir, jar);
				} else {
					jarFile = new File(jar);
				}

				// A jar counts as a distribution only if it exists and has a component.xml entry;
				// all others are logged and dropped.
				if (jarFile.exists() && ((ZipSelfExtractor.retrieveFileInputStreamFromZip(jarFile.getAbsolutePath(),
						"component.xml") != null) || (ZipSelfExtractor
								.retrieveFileInputStreamFromZip(jarFile.getAbsolutePath(), "component.xml") != null))) {
					distConfirmed.add(jar);
					BIFLogger.writeline(" + jar to add: " + jarFile.getAbsolutePath(), BIFLogger.VERBOSE);
					// dependencyNames keeps absolute paths, while distConfirmed keeps the names as
					// listed, which the name matching further down relies on.
					dependencyNames.add(jarFile.getAbsolutePath());
				} else {
					BIFLogger.writeline(" - jar NOT distribution: " + jarFile.getAbsolutePath(), BIFLogger.VERBOSE);
				}
			}

			if (!dependencyNames.isEmpty()) {
				// Written as one comma-joined property, and only when at least one jar qualified.
				put("dependencyNames", Tools.arrayListToString(dependencyNames, ','));
			}

			// With no confirmed jars the ivy.xml ordering is skipped, so the ordered result stays
			// empty.
			if (distConfirmed.isEmpty()) {
				jarSearch = false;
			}
		}

		for (String jar : distConfirmed) {
			DONTCOPYBASES.append(new File("lib", jar).getParent() + File.separator + "**,");
		}

		if (order) {
			// ivy.xml is read from the compileSource.dest directory; if it is missing, the ordered
			// result is empty even when distribution jars were found.
			File ivy = new File(get("compileSource.dest"), "ivy.xml");
			if (jarSearch && ivy.exists()) {
				BIFLogger.writeline("ivy.xml exists: " + ivy.exists(), BIFLogger.VERBOSE);
				Document ivyDoc = Tools.fileToDocument(ivy, WTHOME.getAbsolutePath(), PROPFILE);
				NodeList ivyNodes = ivyDoc.getElementsByTagName("dependency");

				if (ivyNodes.getLength() == 0) {
					BIFLogger.writeline("NO DEPENDENCIES IN IVY.XML", BIFLogger.VERBOSE);
				}
				String name;
				String rev;
				String revision;
				for (int i = 0; i < ivyNodes.getLength(); i++) {
					NamedNodeMap nnm = ivyNodes.item(i).getAttributes();
					// Each dependency element needs name and rev attributes; getNamedItem returns
					// null for a missing one, and getNodeValue then throws.
					name = nnm.getNamedItem("name").getNodeValue();
					rev = nnm.getNamedItem("rev").getNodeValue();
					revision = rev.trim();
					// A rev that contains latest, in any case, is replaced by the highest version
					// among confirmed jars whose path contains separator, name and hyphen.
					if (rev.toLowerCase().contains("latest")) {
						int jarCnt = 0;
						String latest = "";
						String jarVersion = null;
						String currVersion = null;
						for (String jar : distConfirmed) {
							if (jar.contains(File.separator + name + "-")) {
								// The first matching jar only seeds jarVersion; each later match
								// is compared against the best found so far.
								if (jarCnt > 0) {
									if (jar.contains(File.separator)) {
										// The version runs from past the last separator, the name
										// and the hyphen up to the last dot. For
										// dist/foo-1.2.3.4.jar with name foo, the start is 4 + 3 +
										// 2 = 9, which gives 1.2.3.4.
										currVersion = jar.substring(jar.lastIndexOf(File.separator) + name.length() + 2,
												jar.lastIndexOf("."));
									} else {
										currVersion = jar.substring(name.length() + 1, jar.lastIndexOf("."));
									}

									String currV[] = currVersion.split("\\.");
									String last[] = jarVersion.split("\\.");

									if (Integer.valueOf(currV[0]) > Integer.valueOf(last[0])) {
										// Clearing latest marks the current jar as newer, so the
										// block below re-reads its version into jarVersion; in the
										// final branch latest keeps the previous best.
										latest = "";
									} else if (Integer.valueOf(currV[0]).equals(Integer.valueOf(last[0]))
											&& Integer.valueOf(currV[1]) > Integer.valueOf(last[1])) {
										latest = "";
									} else if (Integer.valueOf(currV[0]).equals(Integer.valueOf(last[0]))
											&& Integer.valueOf(currV[1]).equals(Integer.valueOf(last[1]))
											&& Integer.valueOf(currV[2]) > Integer.valueOf(last[2])) {
										latest = "";
									} else if (Integer.valueOf(currV[0]).equals(Integer.valueOf(last[0]))
											&& Integer.valueOf(currV[1]).equals(Integer.valueOf(last[1]))
											&& Integer.valueOf(currV[2]).equals(Integer.valueOf(last[2]))
											&& Integer.valueOf(currV[3]) > Integer.valueOf(last[3])) {
										latest = "";
									} else {
										latest = jarVersion;
									}
								}
								jarCnt++;

								// Reached on the first match, while latest is still empty, and
								// whenever the current jar was newer.
								if (latest.equals("")) {
									if (jar.contains(File.separator)) {
										jarVersion = jar.substring(jar.lastIndexOf(File.separator) + name.length() + 2,
												jar.lastIndexOf("."));
									} else {
										jarVersion = jar.substring(name.length() + 1, jar.lastIndexOf("."));
									}
									latest = jarVersion;
								}
							}
						}

						// When no jar matched, latest stays empty, so revision becomes empty and
						// the search below takes the first unused jar whose path contains
						// separator, name and hyphen.
						revision = latest;
					}
					BIFLogger.writeline("Revision for DISTRIBUTION :" + revision, BIFLogger.VERBOSE);
					// Takes the first confirmed jar not yet chosen whose path contains separator,
					// name, hyphen and revision; a dependency with no such jar adds nothing.
					for (String jar : distConfirmed) {
						if (jar.contains(File.separator + name + "-" + revision)) {
							if (!result.contains(jar)) {
								result.add(jar);
								break;
							}
						}
					}
				}
			}
		} else {
			// Unordered mode returns the confirmed list object itself.
			result = distConfirmed;
		}

		BIFLogger.writeline("DISTRIBUTION ORDER:", BIFLogger.VERBOSE);
		for (String x : result) {
			BIFLogger.writeline("    " + x, BIFLogger.VERBOSE);
		}
		return result;
	}

	/**
	 * Returns true when componentVersion is numerically greater than installedVersion, comparing
	 * the four parts in order from the first. Any part count other than four on either side gives
	 * false.
	 */
	private static boolean compareVersion(String componentVersion, String installedVersion) {
		boolean result = false;

		BIFLogger.writeline("comp: " + componentVersion + "   install: " + installedVersion, BIFLogger.DEBUG);

		String component[] = componentVersion.split("\\.");
		String install[] = installedVersion.split("\\.");
		BIFLogger.writeline("comp: " + component.length + "   install: " + install.length, BIFLogger.DEBUG);
		if (component.length == 4 && install.length == 4) {
			for (int i = 0; i < 4; i++) {
				BIFLogger.writeline("comp: " + component[i] + "   install: " + install[i], BIFLogger.DEBUG);
				if (Integer.valueOf(component[i]) > Integer.valueOf(install[i])) {
					result = true;
					return result;
				} else if (Integer.valueOf(component[i]) < Integer.valueOf(install[i])) {
					return result;
				}
			}
		}

		return result;
	}

	/**
	 * Counts dependency children, matched in any case, directly under every dependencies element
	 * of component.xml in the wtdev directory. Returns true only when that count equals the
	 * argument. A missing file counts as zero declared, so only an argument of 0 passes.
	 */
	protected static boolean validateDependencies(int dependencies) {
		boolean result = false;
		int declaredDependencies = 0;

		File ivy = new File(get("wtdev"), "component.xml");
		if (ivy.exists()) {
			BIFLogger.writeline("component.xml exists: " + ivy.exists() + " - Location: " + ivy.getAbsolutePath(), BIFLogger.VERBOSE);
			Document ivyDoc = Tools.fileToDocument(ivy, WTHOME.getAbsolutePath(), PROPFILE);

			NodeList ivyNodes = ivyDoc.getElementsByTagName("dependencies");
			for (int i = 0; i < ivyNodes.getLength(); i++) {
				NodeList attrs = ivyNodes.item(i).getChildNodes();

				for (int j = 0; j < attrs.getLength(); j++) {
					if (attrs.item(j).getNodeName().equalsIgnoreCase("dependency")) {
						declaredDependencies++;
					}
				}
			}
		}

		BIFLogger.writeline("Dependencies: " + dependencies + "   Jars: " + declaredDependencies, BIFLogger.VERBOSE);

		if (declaredDependencies == dependencies) {
			result = true;
		}

		return result;
	}

	/**
	 * Records each comma-separated jar path under the next free dependencyN key of the incremental
	 * properties file named from logLoc, then stores the file.
	 */
	protected static void hasBeenLoaded(String currentInstalled) {
		File incrementalFile = new File(get("logLoc") + "_incremental.properties");
		BIFProperties incrementalProps = new BIFProperties(incrementalFile);

		String[] installed = currentInstalled.split(",");
		for (String alreadyInstalled : installed) {
			// Each entry probes keys from dependency1 upward, so with dependency1 and dependency2
			// present the next entry goes under dependency3. Values are not compared, so the same
			// path can be stored twice under different keys.
			int count = 1;
			
			while(incrementalProps.containsKey("dependency" + count)) {
				count++;
			}
			
			incrementalProps.put("dependency" + count, alreadyInstalled);
		}
		
		// A failure to save is logged, with the stack trace at debug level, and is not rethrown.
		if (!incrementalProps.isEmpty()) {
			try {
				incrementalProps.store(incrementalFile);
			} catch (IOException e) {
				BIFLogger.writeline("Error saved in debug log.");
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			}
		}
	}

	/**
	 * Returns an empty buffer when the lists were stored or nothing ran, and a message when the
	 * jars found do not match the declared dependencies.
	 */
	public static StringBuffer execution() throws IOException {
		StringBuffer result = new StringBuffer("");

		// The work runs only in these modes, or when the ivyReady property is true whatever the
		// mode.
		if (MODE.equalsIgnoreCase("dev") || MODE.equalsIgnoreCase("install") || MODE.equalsIgnoreCase("installComp")
				|| MODE.equalsIgnoreCase("dist") || MODE.equalsIgnoreCase("publish")
				|| MODE.equalsIgnoreCase("libs") || Tools.isTrue(get("ivyReady"))) {
			Document component = Tools.fileToDocument(new File(DEVROOT, "component.xml"), WTHOME.getAbsolutePath(),
					new File(get("-BIFLocation"),
							"java" + File.separator + "sdk" + File.separator + "sdk.properties"));
			NodeList dependency = component.getElementsByTagName("dependency");

			if (MODE.equalsIgnoreCase("dev") || MODE.equalsIgnoreCase("dist") || MODE.equalsIgnoreCase("publish")
					|| MODE.equalsIgnoreCase("libs")) {
				if (dependency.getLength() > 0) {
					String header = "IVY Configuration";

					// libs mode calls BIFMaster's printHeader instead of the one declared here.
					if (!MODE.equalsIgnoreCase("libs")) {
						printHeader(header);
					} else {
						BIFMaster.printHeader(header);
					}

					// When the ivyRetrieve Ant target reports failure, failOnError is set to true
					// just before error() is called.
					if (!ExecuteCommands.executeCommand(ExecuteCommands.antCommand(BIFSCRIPT, "ivyRetrieve"), false,
							"ivyRetrieve")) {
						put("failOnError", "true");
						error();
					}

					DependencyLib.execution();
				}
			}

			// libs mode stops after the retrieve. PROPFILE must be set here, before getJars parses
			// ivy.xml with it.
			if (!MODE.equalsIgnoreCase("libs")) {
				PROPFILE = new File(BIFTEMP + File.separator + PACK + "java" + File.separator + "sdk" + File.separator
						+ "sdk.properties");

				StringBuffer components = new StringBuffer("");
				StringBuffer installComponent = new StringBuffer("");
				StringBuffer baseFiles = new StringBuffer("");
				StringBuffer installedComponents = new StringBuffer("");
				StringBuffer publishFiles = new StringBuffer("");

				String parentWTDEV = get("homeWTDEV");
				BIFLogger.writeline("\tParent Lib: " + parentWTDEV, BIFLogger.VERBOSE);
				File libDir = new File(parentWTDEV, "lib");
				ArrayList<String> files = IvyComponents.getJars(libDir);
				for (String file : files) {
					// Joins each returned name to libDir's absolute path, so names are treated as
					// relative to libDir.
					String jarFile = libDir.getAbsolutePath() + File.separator + file;
					BIFLogger.writeline("Current Jar: " + jarFile, BIFLogger.VERBOSE);
					String entry = ZipSelfExtractor.retrieveFileEntryFromZip(jarFile, "component.xml");
					BIFLogger.writeline("Entry: " + entry, BIFLogger.VERBOSE);
					if (entry != null) {
						components.append(jarFile + ",");
						java.util.Properties versionProp = new java.util.Properties();
						try {
							String baseJarFile = new File(jarFile).getParent();

							versionProp
									.load(ZipSelfExtractor.retrieveFileInputStreamFromZip(jarFile, "version.properties"));

							String assemblyName = Tools
									.propertyValueSimplied(versionProp.getProperty("COMPONENT.system.name"));
							// The four system properties form the version compared below; a
							// missing one appears as the text null in its part.
							String componentVersion = versionProp.getProperty("COMPONENT.system.major") + "."
									+ versionProp.getProperty("COMPONENT.system.minor") + "."
									+ versionProp.getProperty("COMPONENT.system.point") + "."
									+ versionProp.getProperty("COMPONENT.system.buildCode");
							BIFLogger.writeline("Component Version: " + componentVersion, BIFLogger.VERBOSE);
							// The registry file is looked for as the plain assembly name with .ia,
							// then with -bifdeploy.ia, under installer/instreg in WTHOME; with
							// neither, the jar is scheduled for install.
							File iaFileConfig = new File(WTHOME, "installer" + File.separator + "instreg"
									+ File.separator + assemblyName + ".ia");
							File iaFileDeploy = new File(WTHOME, "installer" + File.separator + "instreg"
									+ File.separator + assemblyName + "-bifdeploy.ia");
							if (iaFileConfig.exists()) {
								Document document = Tools.fileToDocument(iaFileConfig, WTHOME.getAbsolutePath(),
										PROPFILE);
								Element root = document.getDocumentElement();
								String installedVersion = root.getAttribute("releaseIdentifier")
										.substring(assemblyName.length() + 1);
								BIFLogger.writeline("\tConfig/Full Installed Version: " + installedVersion, BIFLogger.VERBOSE);
								// Only a strictly newer component version is scheduled. An equal
								// or older one, or one that compareVersion cannot read as four
								// parts, is listed as already installed.
								if (compareVersion(componentVersion, installedVersion)) {
									installComponent.append(jarFile + ",");
									baseFiles.append(baseJarFile + ",");
									publishFiles.append("**" + jarFile.substring(parentWTDEV.length()) + ",");
								} else {
									installedComponents.append(jarFile + ",");
								}
							} else if (iaFileDeploy.exists()) {
								Document document = Tools.fileToDocument(iaFileDeploy, WTHOME.getAbsolutePath(),
										PROPFILE);
								Element root = document.getDocumentElement();
								String installedVersion = root.getAttribute("releaseIdentifier")
										.substring(assemblyName.length() + 1);
								BIFLogger.writeline("\tDeploy Installed Version: " + installedVersion, BIFLogger.VERBOSE);
								if (compareVersion(componentVersion, installedVersion)) {
									installComponent.append(jarFile + ",");
									baseFiles.append(baseJarFile + ",");
									publishFiles.append("**" + jarFile.substring(parentWTDEV.length()) + ",");
								} else {
									installedComponents.append(jarFile + ",");
								}
							} else {
								installComponent.append(jarFile + ",");
								baseFiles.append(baseJarFile + ",");
								publishFiles.append("**" + jarFile.substring(parentWTDEV.length()) + ",");
							}
						} catch (IOException e) {
							BIFLogger.writeline("IOExeception occurred", BIFLogger.VERBOSE);
							BIFLogger.writeline("Error saved in debug log.");
							StringWriter errors = new StringWriter();
							e.printStackTrace(new PrintWriter(errors));
							BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
						}
					}
				}

				int installedCount = 0;
				int toInstallCount = 0;
				if (installedComponents.length() > 0) {
					// split drops trailing empty strings, so the trailing comma adds nothing: a,b,
					// counts 2.
					installedCount = installedComponents.toString().split(",").length;
				}

				if (installComponent.length() > 0) {
					toInstallCount = installComponent.toString().split(",").length;
				}

				BIFLogger.writeline("installedComponents: " + installedCount, BIFLogger.VERBOSE);
				BIFLogger.writeline("installComponent: " + toInstallCount, BIFLogger.VERBOSE);

				// The sum must equal the declared dependency count, so a declared dependency
				// without a matching jar, or an unreadable jar, blocks every property below.
				if (validateDependencies(installedCount + toInstallCount)) {
					components = Tools.removeTrailingChar(components, ',');
					installComponent = Tools.removeTrailingChar(installComponent, ',');
					installedComponents = Tools.removeTrailingChar(installedComponents, ',');
					baseFiles = Tools.removeTrailingChar(baseFiles, ',');
					// The static field is reassigned to the trimmed buffer, so later readers see
					// it without the final comma.
					DONTCOPYBASES = Tools.removeTrailingChar(DONTCOPYBASES, ',');
					publishFiles = Tools.removeTrailingChar(publishFiles, ',');

					// Each property is written only when its list is non-empty.
					if (components.length() > 0) {
						put("ivyComponent", components.toString());
					}

					if (installComponent.length() > 0) {
						put("ivyInstallComponent", installComponent.toString());
					}

					if (installedComponents.length() > 0) {
						put("ivyInstalledComponents", installedComponents.toString());
						// Already-installed jars are also recorded in the incremental properties
						// file.
						hasBeenLoaded(installedComponents.toString());
					}

					if (baseFiles.length() > 0) {
						put("ivyInstallComponentBases", baseFiles.toString());
					}

					if (DONTCOPYBASES.length() > 0) {
						put("DONTCOPYBASES", DONTCOPYBASES.toString());
					}

					if (publishFiles.length() > 0) {
						put("ivyInstallComponentPublish", publishFiles.toString());
					}

					BIFLogger.writeline("Components: " + components.toString(), BIFLogger.VERBOSE);
					BIFLogger.writeline("Install Components: " + installComponent.toString(), BIFLogger.VERBOSE);
					BIFLogger.writeline("Install Component Bases: " + baseFiles.toString(), BIFLogger.VERBOSE);
					BIFLogger.writeline("Installed Components: " + installedComponents.toString(), BIFLogger.VERBOSE);
					BIFLogger.writeline("Don't Copy Bases: " + DONTCOPYBASES.toString(), BIFLogger.VERBOSE);
					BIFLogger.writeline("Install Component Publish: " + publishFiles.toString(), BIFLogger.VERBOSE);
				} else {
					// No property is put in this case; callers learn of the mismatch only through
					// the returned text.
					result.append(
							"The required dependencies have not been installed or are not scheduled to be installed.");
				}
			}
		}
		return result;
	}
}

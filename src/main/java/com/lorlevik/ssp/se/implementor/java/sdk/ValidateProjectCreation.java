package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.biftasks.SVNAuth;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * @summary The purpose of this class is to gather the project name, the workspace and
 *          windchill location and the optional Subversion settings, and then set up the project.
 */
public class ValidateProjectCreation extends BIFMaster {
	/**
	 * Separator
	 */
	private static String SEP = File.separator;

	/**
	 * Responses, 'y' and 'n'
	 */
	protected static ArrayList<String> VALIDRESPONSES;

	/**
	 * SDK properties
	 */
	protected static BIFProperties SDKPROPERTIES;

	/**
	 * Whether directories should be created
	 */
	static boolean CREATEDIRS;

	static {
		// VALIDRESPONSES starts empty. setup() fills it and must run before any y/n prompt, since
		// an empty list rejects every answer.
		VALIDRESPONSES = new ArrayList<String>();
		SDKPROPERTIES = new BIFProperties();
		CREATEDIRS = true;
	}

	/**
	 * Verify that the Windchill exists
	 * 
	 * @return Result of whether Windchill exists
	 */
	private static boolean doesWindchillExist() {
		// Default result to true
		boolean result = true;
		// Create objects for the three files to be checked
		File site = new File(WTHOME, "site.xconf");
		File wt = new File(WTHOME, "codebase" + SEP + "wt.properties.xconf");
		File ie = new File(WTHOME, "codebase" + SEP + "WEB-INF" + SEP + "ie.properties");

		// If these three files don't exist, then this is not a windchill
		// environment
		if (!(site.exists() && wt.exists() && ie.exists())) {
			// All three files must exist for WTHOME to count as a Windchill installation. If one
			// is missing, createProject asks for the Windchill location.
			result = false;
		}
		return result;
	}

	/**
	 * Get system properties or provide the prompt to interact with the user
	 * 
	 * @param messageProp The message property
	 * @param type        The type
	 * @param defaultVal  The default value
	 * @param accepted    Whether this is accepted
	 * @param responses   The valid responses
	 * @param newLine     Whether a new line is needed or not
	 * @param internalMess Is internal message?
	 * 
	 * @return The response
	 */
	private static String getResponse(String messageProp, String type, String defaultVal, boolean accepted,
			ArrayList<String> responses, boolean newLine, boolean internalMess) {
		String response = "";

		// Get the message property for the UI prompting
		String message = System.getProperty("SDK." + messageProp);
		// Sub-prompts are indented with ' - '.
		if (internalMess) {
			message = " - " + System.getProperty("SDK." + messageProp);
		}
		// Swap in the project name
		if (message != null && System.getProperty("project.name") != null) {
			// '#BIFPROJECT#' in the text becomes the quoted project name, e.g. project name Demo
			// gives 'Demo'.
			message = message.replace("#BIFPROJECT#", "'" + System.getProperty("project.name") + "'");
		}

		// if the property isn't defined...
		if (System.getProperty(messageProp) == null) {
			// Prompt for the appropriate message
			response = UserPrompt.getUserInput(message, type, defaultVal, accepted, responses, newLine, "");
		}
		// else just set the response
		else {
			// A system property named like the message key without 'SDK.', e.g.
			// -Dproject.name=Demo, answers the prompt without asking. Such a value is never
			// checked against the valid responses.
			response = System.getProperty(messageProp);
		}

		return response;
	}

	/**
	 * Set the project name
	 * 
	 * @param workspaceDir    The workspace directory
	 * @param projectName     The project name
	 * @param origProjectName The original project name
	 * 
	 * @return True if successful
	 */
	private static boolean setProjectName(File workspaceDir, String projectName, String origProjectName) {
		// Set up the project directory
		File projectDir = new File(workspaceDir, projectName);

		// If there is a new project name, inform the user what it is to be changed
		// to...
		if (origProjectName != null && !projectName.equalsIgnoreCase(origProjectName)) {
			BIFLogger.writeline(Tools.formatString("Project name will be changed from " + origProjectName + " to "
					+ projectName + ", and be located at " + projectDir.getAbsolutePath()).toString());
		}

		// Now put it in
		put("project.name", projectName);

		// If project directory already exists, check with the user that they actually want to
		//   over write it
		if (projectDir.exists()) {
			// Get the overwrite response
			String overwrite = getResponse("project.exists", "text", "y", true, VALIDRESPONSES, false, true);				
			// If the option is no just return
			if (overwrite.equals("n")) {
				// Abort since the existing project must not be over written
				put("do.abort", "Build aborted by user.");
				// Only an exact 'n' aborts. Any other answer keeps going, and execution() later
				// deletes and recreates the existing directory.
				return false;
			}
		}

		// Store the full path of the project location
		put("projectLoc", projectDir.getAbsolutePath());

		return true;
	}

	/**
	 * Creates the project directories
	 * 
	 * @return Returns true if successful
	 */
	private static boolean createProject() {
		boolean result = true;

		// Determine the workspace
		String response = "";
		// The directory the build was started from is the default parent of the workspace.
		String defaultVal = get("executionDirectory");
		BIFLogger.writeline("BaseDir: " + defaultVal, BIFLogger.VERBOSE);

		// Enter the path, this needs to be the place to create the 'workspace' directory
		response = getResponse("project.workspace", "text", defaultVal, true, null, false, false);

		// Figure out if it is 'Workspace' or 'workspace'
		String workspace = "Workspace";
		// An existing lowercase 'workspace' is reused; otherwise 'Workspace' is used under the
		// answer, e.g. C:\dev gives C:\dev\Workspace.
		if ((new File(response + SEP + "workspace")).exists()) {
			workspace = "workspace";
		}

		// Create the Workspace directory object and set the current working directory
		BIFLogger.writeline("BaseDir Response: " + response, BIFLogger.VERBOSE);
		BIFLogger.writeline("Workspace: " + workspace, BIFLogger.VERBOSE);
		File workspaceDir = new File(response + System.getProperty("file.separator") + workspace);
		
		BIFLogger.writeline("Workspace Dir: " + workspaceDir, BIFLogger.VERBOSE);
		// The path is only recorded here. The directory is created in execution() after all
		// prompts.
		put("dev.home", workspaceDir.getAbsolutePath());

		// Get the text for the project name
		response = getResponse("project.name", "text", "SampleProject", true, null, false, false);

		// Determine if the project path already exists
		if (!setProjectName(workspaceDir, response, null)) {
			// Stop processing
			return false;
		}

		// Set path to wthome (the project)
		// If Windchill doesn't exist...
		if (!doesWindchillExist()) {
			// Get the windchill location...
			response = getResponse("project.windchillLoc", "text", null, true, null, false, true);
			// Without a local Windchill, the entered location supplies the jars and conf2 is used.
			// The prompt has no default, so a blank answer stays blank.
			put("project.jars", response);
			// Create a property that identifies the build.xml file to import
			put("project.conf", "conf2");
		}
		// Otherwise, set the 'wthome' property as the location
		else {
			put("project.jars", WTHOME.getAbsolutePath());
			// Create a property that identifies the build.xml file to import
			put("project.conf", "conf1");
		}

		BIFLogger.writeline("Workspace Directory: " + workspaceDir, BIFLogger.VERBOSE);
		BIFLogger.writeline("Project Directory: " + get("projectLoc"), BIFLogger.VERBOSE);

		// result is never changed; false comes only from setProjectName.
		return result;
	}

	/**
	 * Set up SVN access
	 * 
	 * @param updateAuthentication Check to see if it needs to be updated or not
	 * @throws IOException Throws an occasional IOException
	 */
	protected static void configureSVN(boolean updateAuthentication) throws IOException {
		// Logic to determine if using SVN...
		String response = "";

		// Create file placeholder for the location and name of the file in which the
		// SVN authorization information resides
		File svnAuthFile = new File(get("OSTEMP") + SEP + "svnAuth.properties");
		// If the updateAuthentication property is passed in...
		if (updateAuthentication) {
			// Re-authentication removes the cached credentials so they are asked for again. The
			// repository URL prompt is skipped.
			response = "y";
			// if this file exists...
			if (svnAuthFile.exists()) {
				// Delete this file
				Tools.delete(svnAuthFile);
				// Delete the key file
				Tools.delete(new File(get("OSTEMP") + SEP + "svnAuth.key"));
			}
		} else {
			// A COTS execution always uses Subversion, so configureCOTS must run before this.
			if (get("executeCOTS") != null) {
				response = "y";
			} else {
				// Determine whether SVN is being used or not
				response = getResponse("project.svn", "text", "n", true, VALIDRESPONSES, false, false);
			}
		}

		if (response.equals("y")) {
			if (!updateAuthentication) {
				BIFLogger.writeline("\n====== Subversion Credentials ======");

				// Flag that Subversion will be used
				put("svnExecute", "true");

				// This prevents creating directories that won't be used
				CREATEDIRS = false;

				response = getResponse("project.svn.url", "text", null, true, null, false, false);

				// Store the repository url
				put("svnURL", response);

			}
			// if this file exists...
			if (svnAuthFile.exists()) {
				// Stored credentials are reused when present instead of prompting.
				SVNAuth.execute("retrieve");
			}
			// otherwise...
			else {
				// Prompt for the credentials
				put("repo.project.username", getResponse("project.svn.user", "text", null, true, null, false, true));
				put("repo.project.password", getResponse("project.svn.pass", "password", null, true, null, false, true));

				// Store the credentials
				SVNAuth.execute("set");
			}
			BIFLogger.writeline("");
		}
	}

	/**
	 * Set up COTS parameters
	 * 
	 * @return Return result of setting up COTS parameters
	 */
	private static boolean configureCOTS() {
		// Default value to false
		boolean result = false;

		// Determine whether this is a COTS execution..
		String response = getResponse("project.cots", "text", "n", true, VALIDRESPONSES, false, false);

		// If this is a COTS execution...
		if (response.equals("y")) {
			put("executeCOTS", "true");

			// Set up the COTS properties...
			put("wtSafeAreaOverride", "wtSafeAreaOverride=true");
			// Each value holds the full key=value text, not just the value.
			put("compile.class.fork", "compile.class.fork=true");
			put("compile.class.max_mem", "compile.class.max_mem=1000m");
			put("includeSrclib", "includeSrclib=true");
		}

		// This is always false, and execution() ignores it.
		return result;
	}

	/**
	 * This method populates the valid 'y' and 'n' responses.
	 * 
	 * @throws IOException Throws an occasional IOException
	 */
	public static void setup() throws IOException {
		// Put the valid responses in a global array
		VALIDRESPONSES.add("y");
		VALIDRESPONSES.add("n");
	}

	/**
	 * This method drives the project creation
	 * 
	 * @throws Exception Throws exceptions
	 */
	public static void execution() throws Exception {
		// setup() appends y and n to the static list on every call, so a repeated run in one JVM
		// lists them twice.
		setup();

		if (!createProject()) { // Will return false if project will not be created
			return;
		}

		// Ask whether this is a COTS deployment...
		configureCOTS();

		// Determine whether SVN will be called or not
		configureSVN(false);

		if (!CREATEDIRS) { // If create dirs is false, set the property to false
			put("createDirs", "false");
		}

		// Nothing on disk is touched until all prompts are done and no abort was recorded. The
		// existing project directory is deleted before it is recreated, as the overwrite prompt
		// allowed.
		if (get("do.abort") == null) { // Continue only if NOT aborting
			// Create the workspace directory
			(new File(get("dev.home"))).mkdirs();

			// Delete the project directory if it exists
			Tools.deleteDirectory(new File(get("projectLoc")));

			// Create the project directory
			(new File(get("projectLoc"))).mkdirs();

			// Run the 'all' target of the 'projectSetup.xml' file
			ExecuteCommands.antCommandRun(new File(BIFSCRIPT.getParentFile(), "projectSetup.xml"), "all");
		}
	}
}

/*
 * Launches external processes for an installer: ant builds assembled from shared properties, plain
 * commands that are waited on, commands that are started and left running, and a server restart
 * sequence built from those. executeCommand reads the child's standard output on the calling
 * thread. It filters lines through toDisplay and strips ant task tags, while a single-thread
 * executor drains standard error through ErrorReader; any error text or a "BUILD FAILED" line
 * marks the run as failed. Marker lines in the output switch the static log-level flags and record
 * per-script results through saveExtensionToFile. After each run, PROPERTIES is reread and
 * compared with a snapshot taken before the run. restartServers runs the stop command, then starts
 * the web server if needed, then the start command, and finally the connectToServer ant target.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Methods to execute ant builds and simple commands
 *
 */
public class ExecuteCommands extends BIFMaster{
    
	/**
	 * Set by antCommand to "<target> - " and used only as the prefix of the timing line in
	 * executeCommand; being static, a plain command run without antCommand logs the prefix of the
	 * last ant command built.
	 */
	static String TARGET = "";
    static boolean inProgress = false;
    /**
     * The three level flags are set together by the log-level markers and loggingLevelDefault, so
     * exactly one of them is true; console is the starting state.
     */
    static boolean levelConsole = true;
    static boolean levelVerbose = false;
    static boolean levelDebug = false;
    public static void restartServers(LinkedHashMap<String,String> properties) throws IOException, InterruptedException {
        
        // Any value of this system property, even an empty one, skips the whole restart.
        if(System.getProperty("-failErrorOccurred")!=null){
            return;
        }
        // When the action and mode do not allow a restart, nothing is printed or run.
        if(!SDKIntialize.isServerRestartValid(get("BIFAction"),get("sdkMode"))){
            return;
        }
        long start = System.currentTimeMillis();
        printHeader("server restart");
        BIFProperties wtProperties = new BIFProperties(new File(WTHOME,"codebase" + File.separator + "wt.properties"));
        String hostName = wtProperties.resolveProperties(wtProperties.get("wt.rmi.server.hostname"));
        ArrayList<String> loadFileCommand = new ArrayList<String>();

        String baseURL = wtProperties.get("wt.webserver.protocol")+"://"+hostName+":"+wtProperties.get("wt.webserver.port");
        
        //Check if User specified the URL for Apache to check
        String urlFromUser = get("apacheTestUrl");
        // A user-supplied test URL replaces the computed one, trimmed, and either way the chosen
        // URL is stored as BIFBaseURL, which startWebServer later probes.
        if(urlFromUser!=null){
            put("BIFBaseURL",urlFromUser.trim());
            baseURL = urlFromUser.trim();
        }else{
            put("BIFBaseURL",baseURL);
        }
        // The automatic stop/start path runs only when neither manual flag is true; otherwise the
        // user is asked to restart by hand and only the connect step follows.
        if(!Tools.isTrue(get("manualMethodServerRestart")) && !Tools.isTrue(get("sqlManual"))){
        	// Selects the property key prefix, so configured commands are looked up as "unix.*" or
        	// "windows.*" depending on the OS name.
        	String commandBase = "unix";
        	if(System.getProperty("os.name").contains("Windows")){
        		commandBase = "windows";
        	}
	        BIFLogger.writeline("Shutting down any running Windchill servers......");
	        // A configured command is split on single spaces and empty pieces are dropped, so "cmd
	        // /c  stop" becomes ["cmd", "/c", "stop"]; an argument cannot itself contain a space.
	        if(get(commandBase + ".windchill.stop")!=null){
	            String[] arr = get(commandBase + ".windchill.stop").split(" ");
	            for(int i=0;i<arr.length;i++){
	                if(!arr[i].trim().equals("")){
	                    loadFileCommand.add(arr[i].trim());
	                }
	            }
	        }else{
	            loadFileCommand.add(WTHOME.getAbsolutePath() + File.separator + "bin" + File.separator + "windchill");
	            loadFileCommand.add("stop");
	        }
	        // The stop command is not waited on; the fixed ten-second sleep below is the only time
	        // given for shutdown before the web server check.
	        executeCommandNoWait(loadFileCommand);
	        
	        Thread.sleep(1000*10);
	        // The same list is reused for the start command, so it must be emptied first or the
	        // stop arguments would be run again.
	        loadFileCommand.clear();
	        // The web server is started only when the base URL does not answer.
	        if(!Tools.checkIfURLExists(baseURL)){
	            startWebServer();
	        }
	
	        BIFLogger.writeline("Starting up the Windchill servers.......\n");
	        if(get(commandBase + ".windchill.start")!=null){
	            String[] arr = get(commandBase + ".windchill.start").split(" ");
	            for(int i=0;i<arr.length;i++){
	                if(!arr[i].trim().equals("")){
	                    loadFileCommand.add(arr[i].trim());
	                }
	            }
	        }else{
	            loadFileCommand.add(WTHOME.getAbsolutePath()  + File.separator + "bin" + File.separator + "windchill");
	            loadFileCommand.add("start");
	        }
	        // Start is also not waited on; the connectToServer ant target run next is the blocking
	        // step, and its boolean result is not checked here.
	        executeCommandNoWait(loadFileCommand);
	        File buildFile = new File(BIFTEMP,PACK + File.separator + "scripts" + File.separator + "bif.xml");
	        antCommandRun(buildFile,"connectToServer");
	        BIFLogger.writeline("Server Restart - " + Tools.timeToExecute(start),BIFLogger.VERBOSE);
	        // Files matched by getFiles for "-bif.log" in the parent of the log folder are deleted
	        // after a successful automatic restart only.
	        File buildLogs = new File(get("bifLogFolder")).getParentFile();
	        
	        //Delete the old BIF log files
	        ArrayList<File> logs = getFiles(buildLogs,"-bif.log");
	        for(File log: logs){
	        	Tools.delete(log);
	        }
			
        }else{
        	BIFLogger.writeline("The first stage of installation is complete.  To proceed please make any required manual database changes, then start Windchill Method Server and the web server (Apache) \nIf you cannot make the required database changes, then you will need to configure manually.");
        	// Blocks until the user presses enter, then runs the same connect target as the
        	// automatic path, without stopping, starting or deleting logs.
        	UserPrompt.getUserInput("Please, press enter to continue or 'Control+C' to cancel any following configurations to continue.", "text", null, true, null, true, null);
 	        File buildFile = new File(BIFTEMP,PACK + File.separator + "scripts" + File.separator + "bif.xml");
	        antCommandRun(buildFile,"connectToServer");       	
	        BIFLogger.writeline("Server Restart - " + Tools.timeToExecute(start),BIFLogger.VERBOSE);
        }
    }
    /**
     * Reads the web server install location from the installer properties, starts the server
     * without waiting, then after five seconds checks that BIFBaseURL answers and throws
     * IOException if it does not.
     */
    public static void startWebServer() throws IOException, InterruptedException{

        ArrayList<String> loadFileCommand = new ArrayList<String>();
        boolean caughtError = false;
        try {

            BIFProperties ieProperties = new BIFProperties(new File(WTHOME,"installer" + File.separator + "IE-installer.properties"));
            String prop = ieProperties.get("WC_PROMPTED.installedProduct.location.Apache");
            prop = Tools.fileSeparated(prop);
            // Undoes properties-file escaping: a doubled backslash becomes the platform separator
            // and an escaped colon becomes a plain colon.
            prop = prop.replace("\\\\",File.separator);
            prop = prop.replace("\\:", ":");

            //Start Apache
            String commandBase = "unix";
        	if(System.getProperty("os.name").contains("Windows")){
        		commandBase = "windows";
        	}
            BIFLogger.writeline("Starting up the Apache.......");
            // Both the directory and the start command must be configured; they are joined with a
            // separator and then split on spaces like the restart commands.
            if(get(commandBase + ".webserver.directory")!=null && get(commandBase + ".webserver.start")!=null){
                String[] arr = (get(commandBase + ".webserver.directory") + File.separator + get(commandBase + ".webserver.start")).split(" ");
                for(int i=0;i<arr.length;i++){
                    if(!arr[i].trim().equals("")){
                        loadFileCommand.add(arr[i].trim());
                    }
                }
            }else{
                // Fallback runs bin/httpd.exe under the install location read above.
                loadFileCommand.add(prop + File.separator + "bin" + File.separator + "httpd.exe");
            }
            executeCommandNoWait(loadFileCommand);
        } catch (IOException ex){
            // Marks the launch failure so the finally block skips the URL probe and only the
            // launch error propagates.
            caughtError = true;
            BIFLogger.writeline("Unable to start Apache ... " + loadFileCommand.toString());
            throw new IOException("Unable to start Apache ... "  + ex.getLocalizedMessage());
        } finally {
            if(!caughtError)
            {
                // The URL probe runs only after a launch with no exception; BIFBaseURL must
                // already hold a value, as restartServers puts it there.
                Thread.sleep(5000);
                if(!Tools.checkIfURLExists(get("BIFBaseURL"))){
                    throw new IOException("Unable to start Apache ... " + loadFileCommand.toString());
                }
            }
        }
    }
    public static ArrayList<String> antCommand(File buildFile, String target){
    	return antCommand(buildFile,target,null);
    }
    /**
     * Builds the argument list: the ant launcher under WTHOME (".bat" on Windows), "-f" with the
     * build file, the target, "-lib" with the lib folder of -BIFLocation, then one define per
     * listed property that has a value, then the extra commands. For sdkMode = "dev" the define is
     * "-DsdkMode=dev"; for -BIFLocation it is "-D-BIFLocation=<value>".
     */
    public static ArrayList<String> antCommand(File buildFile, String target, String[] commands){
    	String[] properties = {"wthome","wtdev","sdkMode","compileSource.dest","OSTEMP","-packageExcludes","-BIFLocation","executionDirectory" };
    	// Shared with executeCommand's timing log, so building a command also relabels the next
    	// timing line.
    	TARGET =  target + " - " ;
        ArrayList<String> antCommand = new ArrayList<String>();
        String extension = "";
        if(get("os.name").contains("Windows")){
            extension = ".bat";
        }
        antCommand.add(WTHOME +  File.separator + "ant" + File.separator + "bin" + File.separator + "ant" + extension);
        antCommand.add("-f");
        antCommand.add(buildFile.getAbsolutePath());
        antCommand.add(target);
        antCommand.add("-lib");
        antCommand.add(get("-BIFLocation") + File.separator + "lib");
        for(String property:properties){
            String pre = "";
            String quote = "";
            // Missing, empty and single-space values are left out, so no empty define is passed.
            if(get(property)==null){continue;}
            if(get(property).length()<1 || get(property).equals(" ")){continue;}
            if(!get(property).startsWith("-D")){
                pre = "-D";
            }
            // A value with a comma or an equals sign is wrapped in double quotes, for example
            // "a,b" gives "-DsdkMode=\"a,b\"".
            if(get(property).contains(",") || get(property).contains("=")){
                quote ="\"";
            }
            antCommand.add(pre+property + "=" + quote + get(property) + quote);
        }
        // Extra commands get "-D" unless already present, so "x=1" and "-Dx=1" both become
        // "-Dx=1".
        if(commands!=null){
        	for(String command: commands){
        		String pre = "";
        		if(!command.startsWith("-D")){
        			pre = "-D";
        		}
        		antCommand.add(pre + command);
        	}
        }
        BIFLogger.debug("\nAnt Command: ");
        for(String command : antCommand){
            BIFLogger.debug(command + " ");
        }
        BIFLogger.debug("\n");
        return antCommand;
    }
    /**
     * The target name doubles as the error key, so a failure looks up "error.<target>" in
     * sdk.properties.
     */
    public static boolean antCommandRun(File buildFile, String target) throws IOException{
    	return executeCommand(antCommand(buildFile,target),target);
    }
    public static boolean antCommandRun(File buildFile, String target, String[] commands) throws IOException{
    	return executeCommand(antCommand(buildFile,target,commands),target);
    }
    /**
     * The default target "BIFDefaultError" selects its own message and suppresses the post-error
     * suffix.
     */
    public static boolean executeCommand(ArrayList<String> loadFileCommand) throws IOException{
    	return executeCommand(loadFileCommand,true,"BIFDefaultError");
    }
    public static boolean executeCommand(ArrayList<String> loadFileCommand, String target) throws IOException{
    	return executeCommand(loadFileCommand,true,target);
    }
    @SuppressWarnings("unused")
	public static boolean executeCommandOld(ArrayList<String> loadFileCommand, boolean print, String target) throws IOException{
    	CUSTOM_LOGGER.addDetailsPartIfNotExists();
        CUSTOM_LOGGER.addCommandExecutionToDetailsPart(loadFileCommand,target);
        ProcessBuilder builder = new  ProcessBuilder(loadFileCommand);
        BIFProperties original = new BIFProperties(PROPERTIES);
        long start = System.currentTimeMillis();
        final Process process = builder.start();
        BufferedReader stdInput = new BufferedReader(new  InputStreamReader(process.getInputStream()));
        String s = null;
        boolean executionSuccessful = true;

        String[] tags = {"[echo] ", "[copy] ", "[jar] ", "[zip] ", "[mkdir] ", "[javac] ", "[executeXMLTask] ", "[ant] ", "[java] ", "[installer] ", "[packager] ", "[ivy:resolve] ", "[ivy:retrieve] ", "[junit] ", "[vf] ", "[null]", "[ieCompile] ", "[jsValidate] ", "[stopwatch] "};
        String last = "";
        StringBuffer output = new StringBuffer("");
        final StringBuffer errorOutput = new StringBuffer();
        Runnable errorReader = new Runnable(){
        	private String s = null;
            private String NEWLINE = System.getProperty("line.separator");
            public void run(){
                BufferedReader errInput = null;

                try{
                    errInput = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    boolean header = true;
                    while ((this.s = errInput.readLine()) != null){
                        if(header){
                            errorOutput.append("------------------------------ Build File Error -------------------------------");
                            errorOutput.append(NEWLINE);
                            header = false;
                        }
                        if(s.contains("BUILD FAILED") || s.contains("Total time:")){
                            continue;
                        }
                        errorOutput.append(s);
                        errorOutput.append(NEWLINE);
                    }
                }catch (Exception e){
                    errorOutput.append(e.getMessage());
                    errorOutput.append(NEWLINE);
                }finally{
                    if(errInput != null){
                        try{
                            errInput.close();
                        }catch (IOException e){
                            errorOutput.append(e.getMessage());
                            errorOutput.append(NEWLINE);
                        }
                    }
                }
            }
        };

        Thread errorReaderThread = new Thread(errorReader);
        errorReaderThread.start();

        while ((s = stdInput.readLine()) != null){
            if(toDisplay(s)){
                if( (s.equals(" ") || s.equals("")) && (last.equals(" ") || last.equals("")) ){
                    continue;
                }
                for (String tag: tags){
                    if(s.contains(tag)){
                        s = s.substring(s.indexOf(tag)).replace(tag, "");
                        break;
                    }
                    if(tag.equalsIgnoreCase("[javac]")){
                        s = Tools.formatString(s).toString();
                    }
                }
                if(print){System.out.println(s);}
                output.append(s + "\n");
                last = s;
            }
            if(s.contains("BUILD FAILED")){
                executionSuccessful = false;
            }
        }

        try{
            BIFLogger.writeline("Waiting for Process to complete.",BIFLogger.VERBOSE);
            int exitValue = process.waitFor();
            BIFLogger.writeline("ProcessBuilder exit value = " + exitValue,BIFLogger.VERBOSE);
            stdInput.close();
            errorReaderThread.join();
        }catch (InterruptedException e){
            BIFLogger.writeline(e.getMessage(),BIFLogger.INFO);
        }

        if (errorOutput.length() > 0){
            executionSuccessful = false;
            BIFLogger.writeline(errorOutput.toString(),BIFLogger.INFO);
        }

        File buildLogs = new File(get("bifLogFolder")).getParentFile();

        //Delete the old BIF log files
        ArrayList<File> logs = getFiles(buildLogs,new String[]{ "-bif.log","-projectSetup.log"});
        for(File log: logs){
        	Tools.delete(log);
        }
        
        BIFProperties current = new BIFProperties(PROPERTIES);
        for(String origKey: original.keySet()){
            if(current.get(origKey)==null){
                BIFLogger.writeline(origKey + " was removed.",BIFLogger.DEBUG);
                remove(origKey);
            }else if(!original.get(origKey).equalsIgnoreCase(current.get(origKey))){
                BIFLogger.writeline(origKey + " was updated to " + current.get(origKey),BIFLogger.DEBUG);
                System.setProperty(origKey, current.get(origKey));
            }
        }          

        BIFLogger.writeline(TARGET + Tools.timeToExecute(start),BIFLogger.VERBOSE);
        if(!executionSuccessful){
            BIFProperties propFile = new BIFProperties(new File(get("-BIFLocation"),"java" + File.separator + "sdk" + File.separator + "sdk.properties"));
            String errorMessage = propFile.get("error." + target);
            String postMessage = " " + propFile.get("error.postError");
            if(target.equalsIgnoreCase("BIFDefaultError")){
                postMessage = "";
            }
            if(errorMessage!=null){
                if(postMessage!=null){
                    postMessage = postMessage.replace("@target@", target);
                }
                errorMessage = errorMessage.replace("@dependency@", get("name.version").toUpperCase());
                error(errorMessage + postMessage);
            }
        }
        return executionSuccessful;
    }

    /**
     * Runs the command, shows its filtered output and then compares the properties read before the run
     * with the properties read after it: removed ones are removed, changed ones are updated.
     *
     * @param loadFileCommand
     * @param print
     * @param target
     * @return
     * @throws IOException
     */
    public static boolean executeCommand(ArrayList<String> loadFileCommand, boolean print, String target) throws IOException{
        // The command is recorded in the custom log before it starts, so a launch failure from
        // start still leaves it recorded.
        CUSTOM_LOGGER.addDetailsPartIfNotExists();
        CUSTOM_LOGGER.addCommandExecutionToDetailsPart(loadFileCommand,target);
        ProcessBuilder builder = new ProcessBuilder(loadFileCommand);
        // Snapshot of PROPERTIES taken before the child starts, so the comparison after the run
        // sees only what the child changed.
        BIFProperties original = new BIFProperties(PROPERTIES);
        long start = System.currentTimeMillis();
        final Process process = builder.start();
		// The target becomes the first part of every key saved by saveExtensionToFile in this run.
		String executionPhase = target;
        BufferedReader stdInput = new BufferedReader(new  InputStreamReader(process.getInputStream()));
        boolean executionSuccessful = true;

        // Only the first matching tag is stripped, together with anything before it, so "
        // [echo] hello" becomes "hello".
        String[] tags = {"[echo] ", "[copy] ", "[jar] ", "[zip] ", "[mkdir] ", "[javac] ", "[executeXMLTask] ", "[ant] ", "[java] ", "[installer] ", "[packager] ", "[ivy:resolve] ", "[ivy:retrieve] ", "[junit] ", "[vf] ", "[null]", "[ieCompile] ", "[jsValidate] ", "[stopwatch] "};
        String last = "";
        StringBuffer output = new StringBuffer("");
        
        // Creates a thread pool with a single thread
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        
     // Create a Callable to read the error stream
        Callable<StringBuffer> errorReader = new ErrorReader(process.getErrorStream());
        // Standard error is drained concurrently; if it were left unread, a child that fills that
        // pipe would block and the standard output loop below would never reach its end.
        Future<StringBuffer> futureErrorOutput = executorService.submit(errorReader);
        String s;
        // True from a scriptName line until an "Error in script:" line; its value at the end
        // marker is what gets saved for that script.
        boolean scriptSaveValue = false;
        String scriptName = null;
        String targetName = null;
		final String logLevelDebugMesagge = "logLevel:Debug";
        final String logLevelVerboseMesagge = "logLevel:Verbose";
        final String logLevelConsoleMesagge = "logLevel:Console";
        LinkedList<String> warnings = new LinkedList<String>();
        while ((s = stdInput.readLine()) != null) {
        	// These checks run on the raw line before tag stripping; the name is the text after
        	// the last colon, so "[echo] scriptName:setup" gives "setup".
        	if(s.contains("scriptName:")) {
                int lastIndexOf = s.lastIndexOf(":");
        		scriptName = s.substring(lastIndexOf + 1);
        		// Only an ant step echoes a targetName: line after this one.
        		targetName = null;
        		scriptSaveValue = true;
        	}
        	
        	if(s.contains("targetName:")) {
                int lastIndexOf = s.lastIndexOf(":");
                targetName = s.substring(lastIndexOf + 1);
        	}
        	// Hidden lines skip formatting, level switching and printing, but still reach the
        	// failure and end-marker checks below.
        	if (toDisplay(s)) {
                // Collapses runs of blank lines: a blank line right after a displayed blank line
                // is dropped.
                if ((s.equals(" ") || s.equals(""))
                        && (last.equals(" ") || last.equals(""))) {
                    continue;
                }
                for (String tag: tags) {
                    if (s.contains(tag)) {
                        s = s.substring(s.indexOf(tag)).replace(tag, "");
                        if (tag.trim().equalsIgnoreCase("[javac]")) {
                            s = Tools.formatString(s).toString();
                        }
                        break;
                    }
                }
				
				// A script may switch the log level used for its following output lines
				switch (s) {
					// The markers must equal the whole line after tag stripping; because the flags
					// are static, a level set here lasts until a console marker, a script end or a
					// script error resets it, even across later calls.
					case logLevelDebugMesagge:
						levelDebug = true;
	                    levelConsole = false;
	                    levelVerbose = false;			
						BIFLogger.debug("script log level set to debug");
						break;
					case logLevelVerboseMesagge:
						levelVerbose = true;
						levelConsole = false;
						levelDebug = false;
						BIFLogger.debug("script log level set to verbose");
						break;
					case logLevelConsoleMesagge:
						loggingLevelDefault();			
						BIFLogger.debug("script log level set to console");				
						break;
				}

	            // A script error does not fail the run; it marks the current script as not saved
	            // and is kept as a warning for addWarnings.
	            if (s.contains("Error in script:")) {
                	scriptSaveValue = false;
	                warnings.add(s);
	            }

				// End-of-script lines are always printed; other lines go to the console, debug or
				// verbose log according to the flags, and nothing else is shown when print is
				// false.
				if (
	                (print && !levelDebug && !levelVerbose && levelConsole) 
	            		|| s.contains("End of executing script:")) {
	                System.out.println(s);
	            }
	            else if (print && levelDebug && !levelVerbose && !levelConsole) {
	            	BIFLogger.debug(s);
	            } else if (print && !levelDebug && levelVerbose && !levelConsole) {
	            	BIFLogger.verbose(s);
	            }
                output.append(s);
                output.append("\n");
                // last holds the previous displayed line, which the blank-line collapse compares
                // against.
                last = s;
            }
            // toDisplay hides lines starting with "BUILD", so this check on every line is what
            // still detects a failed build.
            if (s.contains("BUILD FAILED")) {
                executionSuccessful = false;
            }
            // Each script end or script error resets the level and records "phase|script|target"
            // for an ant step and "phase|script" for a java step, with true or false: the keys
            // BIFExtensionCreateFiles reads for runOnce.
            if (s.contains("End of executing script:") || s.contains("Error in script:")) {
				// The stored value is false only if an error line appeared since the last
				// scriptName line; with no scriptName seen yet, the key holds "null" as the script
				// part.
				loggingLevelDefault();
            	saveExtensionToFile(executionPhase + "|" + scriptName + (targetName == null ? "" : "|" + targetName), scriptSaveValue);
            }
        }

        // Starts empty, so if waiting is interrupted the error text counts as empty.
        StringBuffer errorOutput = new StringBuffer();
        try {
            BIFLogger.verbose("Waiting for Process to complete.");
            // Called after standard output reaches its end; the future's get then blocks until
            // ErrorReader reaches the end of standard error.
            int exitValue = process.waitFor();
            BIFLogger.verbose("ProcessBuilder exit value = " + exitValue);
            stdInput.close();
            
            // Retrieve the output from the future (blocks until the task completes)
            errorOutput = futureErrorOutput.get();
            
            // Shut down the executor service
            executorService.shutdown();
        }catch (InterruptedException | ExecutionException  e) {
            BIFLogger.info(e.getMessage());
        }

        // Any text on standard error fails the run, even if no "BUILD FAILED" line was seen.
        if (errorOutput.length() > 0) {
            executionSuccessful = false;
            BIFLogger.info(errorOutput.toString());
        }
        // Script-error warnings are stored only when standard error was empty, so a failed run
        // leaves -warningFound unchanged.
        addWarnings(errorOutput, warnings);

        // Old log files are cleared after every run, whether it succeeded or not.
        File buildLogs = new File(get("bifLogFolder")).getParentFile();

        //Delete the old BIF log files
        ArrayList<File> logs = getFiles(buildLogs,new String[]{ "-bif.log","-projectSetup.log"});
        for(File log: logs){
        	Tools.delete(log);
        }

        // Only keys present before the run are checked, so keys the child added are ignored; the
        // comparison ignores case, so a change of case alone is not propagated.
        BIFProperties current = new BIFProperties(PROPERTIES);
        for(String origKey: original.keySet()){
            if(current.get(origKey)==null){
                BIFLogger.debug(origKey + " was removed.");
                remove(origKey);
            }else if(!original.get(origKey).equalsIgnoreCase(current.get(origKey))){
                BIFLogger.debug(origKey + " was updated to " + current.get(origKey));
                System.setProperty(origKey, current.get(origKey));
            }
        }          

        BIFLogger.verbose(TARGET + Tools.timeToExecute(start));
        
        // On failure, the message is "error.<target>" from sdk.properties with @dependency@
        // replaced by the upper-cased name.version, followed by "error.postError" with @target@
        // filled in; when no message exists for the target, error is not called and only false is
        // returned.
        if(!executionSuccessful){
            BIFProperties propFile = new BIFProperties(new File(get("-BIFLocation"),"java" + File.separator + "sdk" + File.separator + "sdk.properties"));
            String errorMessage = propFile.get("error." + target);
            String postMessage = " " + propFile.get("error.postError");
            if(target.equalsIgnoreCase("BIFDefaultError")){
                postMessage = "";
            }
            if(errorMessage!=null){
                if(postMessage!=null){
                    postMessage = postMessage.replace("@target@", target);
                }
                errorMessage = errorMessage.replace("@dependency@", get("name.version").toUpperCase());
                error(errorMessage + postMessage);
            }
        }
        try {
			// exitValue throws while the child is still running, which can happen only when the
			// wait above was interrupted; the child is then destroyed.
			process.exitValue();
		} catch (Exception e) {
			process.destroy();
		}
        return executionSuccessful;
    }
	
	/**
	 * Joins any earlier -warningFound value and the new warnings with newlines and stores the
	 * result; with "A" already stored and new warnings "B" and "C", the property becomes
	 * "A\nB\nC". Removing the last character drops the trailing newline, which exists because the
	 * list is not empty.
	 */
	private static void addWarnings(StringBuffer errorOutput, LinkedList<String> warnings) {
        if (errorOutput.length() == 0 && !warnings.isEmpty()) {
			String property = "-warningFound";
            String existingWarnings = get(property);
            if (existingWarnings != null) {
                warnings.addFirst(existingWarnings);
            }

            StringBuilder sb = new StringBuilder();
            for (String warning : warnings) {
                sb.append(warning).append("\n");
            }
            sb.deleteCharAt(sb.length() - 1);

            put(property, sb.toString());
        }
    }

	/**
	 * Reads a process's standard error to its end and returns the collected text, preceded by a
	 * header line before the first line read. "BUILD FAILED" and "Total time:" lines are dropped,
	 * but the header is still added, so a stream holding only "BUILD FAILED" yields a non-empty
	 * buffer and fails the run. Read or close errors are added to the text instead of being
	 * thrown, which also counts as failure.
	 */
	private static class ErrorReader implements Callable<StringBuffer> {
    private final InputStream errorStream;
    private String s;
    private String NEWLINE;

    public ErrorReader(InputStream errorStream) {
        this.errorStream = errorStream;
        this.s = null;
        this.NEWLINE = System.getProperty("line.separator");
    }

    @Override
    public StringBuffer call() throws Exception {
        StringBuffer errorOutput = new StringBuffer();
        BufferedReader errInput = null;

        try {
            errInput = new BufferedReader(new InputStreamReader(errorStream));
            boolean header = true;
            while ((s = errInput.readLine()) != null) {
                if (header) {
                    errorOutput.append("------------------------------ Build File Error -------------------------------");
                    errorOutput.append(NEWLINE);
                    header = false;
                }
                if (s.contains("BUILD FAILED") || s.contains("Total time:")) {
                    continue;
                }
                errorOutput.append(s);
                errorOutput.append(NEWLINE);
            }
        } catch (Exception e) {
            errorOutput.append(e.getMessage());
            errorOutput.append(NEWLINE);
        } finally {
            if (errInput != null) {
                try {
                    errInput.close();
                } catch (IOException e) {
                    errorOutput.append(e.getMessage());
                    errorOutput.append(NEWLINE);
                }
            }
        }
        return errorOutput;
    }
	}
	
	/**
	 * Restores the console level after a console marker, a script end or a script error.
	 */
	private static void loggingLevelDefault() {
		levelConsole = true;
		levelVerbose = false;
		levelDebug = false;
	}

	
	//Saves the extension entry to the properties file 'BIF-<name.version>.properties'
	private static void saveExtensionToFile(String extensionEntry, boolean scriptSaveValue) {
		// For name.version "comp-1.0" the file is
		// WTHOME/installer/comp-1.0/BIF-comp-1.0.properties.
		String ADDCOLUMNPROPERTYFILE = WTHOME + File.separator + "installer" + File.separator + get("name.version") + File.separator + "BIF-" + get("name.version") + ".properties";
		File fileBifProperties = new File(ADDCOLUMNPROPERTYFILE);
		BIFLogger.writeline("BIF AddColumns properties file: "+ ADDCOLUMNPROPERTYFILE,BIFLogger.DEBUG);
		Properties extensionProperties = new Properties();
		// Separators are normalized to "/" so a key recorded on Windows matches the same key
		// recorded on Unix.
		extensionEntry = extensionEntry.replace(File.separator, "/");
		// A missing file is created, with its parent folders, holding only this entry.
		if(!fileBifProperties.exists()){
			if(!fileBifProperties.getParentFile().exists()){
				fileBifProperties.getParentFile().mkdirs();
			}
			BIFLogger.writeline("BIF AddColumns properties file don't exist: "+ ADDCOLUMNPROPERTYFILE, BIFLogger.DEBUG);

			 // Create a OutputStream
            try {
                FileOutputStream fos = new FileOutputStream(fileBifProperties);
                // boolean to string
				String scriptSaveValueStr = String.valueOf(scriptSaveValue);
				// Set the value of key
				extensionProperties.put(extensionEntry,scriptSaveValueStr);
				 // store writes a header comment and a timestamp, then the entries.
				 extensionProperties.store(fos, "Extension changes");

                fos.flush();
                fos.close();

            } catch (IOException e) {
                // Write errors are printed and not thrown, so a failure to record a result does
                // not stop the build.
                e.printStackTrace();
            }
		}else{
			
			try {
				BIFLogger.writeline("BIF AddColumns properties file exist: " + ADDCOLUMNPROPERTYFILE, BIFLogger.DEBUG);
                // make an input stream and use the property class
                // and load the file
                FileInputStream is = new FileInputStream(fileBifProperties);
                // An existing file is fully loaded and rewritten with the entry set, so an
                // existing key is overwritten and other keys are kept; both branches below do the
                // same.
                extensionProperties.load(is);
                is.close();
                if(extensionProperties.containsKey(extensionEntry)){
                	// boolean to string
                	String scriptSaveValueStr = String.valueOf(scriptSaveValue);
					// Set the value of key
					extensionProperties.put(extensionEntry,scriptSaveValueStr);
					FileOutputStream fos = new FileOutputStream(fileBifProperties);
					extensionProperties.store(fos, "Extension changes");
					fos.flush();
                    fos.close();
                }else{
                	// boolean to string
                	String scriptSaveValueStr = String.valueOf(scriptSaveValue);
					// Set the value of key
					extensionProperties.put(extensionEntry,scriptSaveValueStr);
                    FileOutputStream fos = new FileOutputStream(fileBifProperties);
					extensionProperties.store(fos, "Extension changes");
					fos.flush();
                    fos.close();
                }
                                
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
    }
	
    /**
     * The process is started but never waited on; its output and errors are discarded. Callers that depend
     * on it finishing must wait on their own terms, as restartServers does with a fixed sleep.
     */
    protected static void executeCommandNoWait(ArrayList<String> loadFileCommand) throws IOException{
    	CUSTOM_LOGGER.addDetailsPartIfNotExists();
        CUSTOM_LOGGER.addCommandExecutionToDetailsPart(loadFileCommand,"");
        
        ProcessBuilder builder = new ProcessBuilder(loadFileCommand);
        // With both streams discarded, the child cannot block on a full pipe even though nobody
        // reads it.
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        @SuppressWarnings("unused")
		Process process = builder.start();
    }
    
    /**
     * Runs the given extension target of the BIF script
     *
     * @param extension
     */
    protected static void extension(String extension) throws IOException{
        if (get("-"+extension)==null){
            if(!extension.equalsIgnoreCase("preExecute") && !extension.equalsIgnoreCase("preDist")) {
        		return;
        	}
        }else{
        	BIFMaster.printHeader("Extension " + extension);
        } 
        
        BIFMaster.CUSTOM_LOGGER.addDetailsPartIfNotExists();
        // Only preExecute opens a new collapsible section in the details log.
        if(extension.equalsIgnoreCase("preExecute")) {
        	BIFMaster.CUSTOM_LOGGER.startNewCollapseInBodyDetailsPart("Extension " + extension);
        }
        			
        if(!antCommandRun(BIFSCRIPT,extension)){
            BIFProperties propFile = new BIFProperties(new File(get("-BIFLocation"),"java" + File.separator + "sdk" + File.separator + "sdk.properties"));
            String errorMessage = propFile.get("error.extension").replace("@EXTENSION@", extension.toUpperCase());
            String postMessage = " " + propFile.get("error.postError").replace("@target@", extension);
            if(errorMessage!=null){
                    error(errorMessage + postMessage);
            }
        }
    }
    /**
     * Decides which output lines are shown: a line is hidden when its trimmed text starts with any
     * listed prefix, or its raw text contains any listed fragment. For example, "   BUILD
     * SUCCESSFUL" and "Total time: 3 seconds" are hidden. "Overriding previous" lines are hidden
     * only when the gui property is true.
     */
    private static boolean toDisplay(String s){
        String[] startsWith = { 
        		"******",
        		"!+!",
        		"---------",
        		"BUILD",
        		"Total time:",
        		"Buildfile:",
        		"-initialize",
        		"[description]",
        		"Build sequence for target(s)",
        		"gui:",
        		"gui1:",
        		"gui2:",
        		"gui3:",
        		"Thread-",
        		"delete:",
        		"[ant] Exiting ",
        		"[mkdir] Created dir:",
        		"-compileExtensions",
        		"-filterProps"
        };
        String[] contains = {
        		"databaseUtils",
        		"[antcall]",
        		"GUI.xml",
        		"GUIUser.xml"
        };
        for(String x: startsWith){
            if(s.trim().startsWith(x)){
                return false;
            }
        }
        for(String x: contains){
            if(s.contains(x)){
                return false;
            }
        }
        if(Tools.isTrue(get("gui"))){
            if(s.contains("Overriding previous")){
                return false;
            }
        }
        return true;
    }

    /**
     * Runs {@code installComp} for each component listed in the {@code ivyInstallComponent} property.
     *
     * @param phase To differentiate post-pre install components
     * @throws IOException
     */
    public static void executeDependency(String phase) throws IOException {
        // Nothing runs when ivyInstallComponent is unset, or when the
        // -BIFRecoveryInstallComponents<phase> property is set.
        String ivyInstallComponents = get("ivyInstallComponent");
        if(ivyInstallComponents != null){
            if(get("-BIFRecoveryInstallComponents" + phase)==null){
            	// Each comma-separated entry is a jar path, run in order with the java binary
            	// under the JAVA_HOME environment variable (".exe" on Windows).
            	ArrayList<String> dependencies = Tools.split(ivyInstallComponents, ",");
    			for(String dependency: dependencies) {
    				BIFLogger.writeline("Executing File: " + new File(dependency).getName() + " - " + phase);
    				ArrayList<String> antCommand = new ArrayList<String>();
        	        String extension = "";
        	        if(get("os.name").contains("Windows")){
        	            extension = ".exe";
        	        }
        	        antCommand.add(System.getenv("JAVA_HOME")  + File.separator + "bin" + File.separator + "java" + extension);	       
        	        antCommand.add("-jar");
        	        antCommand.add(dependency);
        	        antCommand.add("installComp");
        	        // The phase becomes a flag such as "-installCompPre=true" for phase "Pre"; the
        	        // other arguments are passed as plain key=value pairs, not as -D defines.
        	        antCommand.add("-installComp" + phase + "=true");
        	        antCommand.add("-componentExecHome=" + get("-componentExecHome"));
        	        // homeTempDir falls back to compileSource.dest, and parentLogFolder below
        	        // falls back to bifLogFolder, when they are unset.
        	        if(get("homeTempDir")!=null){
        	        	antCommand.add("homeTempDir=" + get("homeTempDir"));
        	        }else{
        	        	antCommand.add("homeTempDir=" + get("compileSource.dest"));
        	        }
        	        
        	        antCommand.add("homeWTDEV=" + get("homeWTDEV"));
        	        antCommand.add("WTHOME=" + get("wthome"));
        	        if(get("parentLogFolder")!=null){
        	        	antCommand.add("parentLogFolder=" + get("parentLogFolder"));
        	        }else{
        	        	antCommand.add("parentLogFolder=" + get("bifLogFolder"));
        	        }
        	        antCommand.add("parentCompName=" + get("name.version"));
        	        
        	        BIFLogger.writeline("\nDependency Command: \n" + Tools.arrayListToString(antCommand, ' '),BIFLogger.DEBUG);
        	        // Each dependency is run with the "dependency" target, so its failure message
        	        // is "error.dependency"; on failure failOnError is set to true before error is
        	        // called.
        	        if(!executeCommand(antCommand,"dependency")){
        	        	put("failOnError", "true");
        	        	error();
        	        }
            	}
    			// Called after the loop with "installComponents" plus the phase.
    			targetsExecuted("installComponents" + phase);
            }
        }
    }
}

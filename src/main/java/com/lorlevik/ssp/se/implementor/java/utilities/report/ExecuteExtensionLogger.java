/*
 * An Ant task that turns one extension call into a command line and appends it to a per-extension
 * commands file under the wtdev directory. Ant fills the fields through the setters, then execute
 * runs configure so the project properties reach the system properties. It splits params into
 * separate arguments and builds either an ant command through ExecuteCommands or a java command.
 * The joined line, with the target added, goes on the end of the file, which keeps every earlier
 * line.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.report;

import com.lorlevik.ssp.se.implementor.java.sdk.ExecuteCommands;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Log execution of SDK Extensions.
 * Right now logs ANT and Java extensions.
 */
public class ExecuteExtensionLogger extends BIFTask {
	/**
	 * extension names the commands file, node chooses between the ant and java forms, and file is
	 * the build file or the class to run.
	 */
	private String extension, node, file, target;
	private String params;

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public void configure() {
		super.configure();
	}

	/**
	 * Builds the ant or java command line and appends it, together with the
	 * target, to the extension's commands file.
	 */
	public void execute() {
		// configure must come first, because it copies wtdev from the project into the system
		// properties that are read further down.
		configure();

		ArrayList<String> correctParameters = new ArrayList<String>();
		String[] commands = new String[0];
		if (params != null) {
			// Arguments are separated by the literal "@BIF" and each is trimmed, blank pieces are
			// dropped and one leading "=" is cut. For example "-Da=1@BIF =-Db=2@BIF " gives
			// "-Da=1" and "-Db=2".
			String[] parameters = params.split("@BIF");
			for (String param : parameters) {
				param = param.trim();
				if (!param.isEmpty()) {
					if (param.startsWith("=")) {
						param = param.substring(1, param.length());
					}
					correctParameters.add(param);
				}
			}
			int length = correctParameters.size();
			commands = new String[length];
			for (int i = 0; i < length; i++) {
				commands[i] = correctParameters.get(i);
			}
		}

		// For ant, the list is replaced by what antCommand returns for the resolved build file,
		// target and arguments. For any node other than ant or java, only the arguments are
		// logged.
		if (node.equalsIgnoreCase("ant")) {
			correctParameters = ExecuteCommands.antCommand(getProject().resolveFile(file),
					target, commands);
		} else if (node.equalsIgnoreCase("java")) {
			String javaHome = System.getenv("JAVA_HOME");
			String exeSuffix = "";
			if (get("os.name").contains("Windows")) {
				exeSuffix = ".exe";
			}
			// The java executable path and the class go first, so the logged line reads like a full
			// command.
			correctParameters.add(0, file);
			// Inserting at index 0 after the class puts the executable first, giving
			// [JAVA_HOME/bin/java, file, args...], with ".exe" added when os.name contains
			// "Windows".
			correctParameters.add(0, javaHome + File.separator + "bin"
					+ File.separator + "java" + exeSuffix);
		}
		String devRoot = System.getProperty("wtdev");
		// Nothing is written when wtdev is unset or empty.
		if (devRoot != null && !devRoot.isEmpty()) {
			File commandsFile = new File(devRoot + File.separator
					+ this.extension.toUpperCase() + "-commands.txt");
			PrintStream out = null;
			BufferedReader reader = null;
			try {
				if (!commandsFile.exists()) {
					commandsFile.createNewFile();
				}
				// The old content is read into memory first because the PrintStream below empties
				// the file before writing, so the file grows by one line per run.
				reader = new BufferedReader(new FileReader(commandsFile));
				StringBuffer output = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) {
					output.append(line);
					output.append("\n");
				}
				output.append(Tools.arrayListToString(correctParameters, ' ')
						+ " TARGET:" + target);
				out = new PrintStream(commandsFile);
				out.println(output.toString());
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					out.close();
				}
			}
		}
	}
}

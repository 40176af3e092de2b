/*
 * Checks JavaScript syntax by loading esprima into a Rhino context and parsing each .js and
 * .jsfrag file found under the wtdev folder, reporting through the Ant project log. validate must
 * run first, because it stores the Ant project in the static field that getFileContentAsString
 * also logs through. A parse error in one file marks the result false and the loop moves on, while
 * an error loading esprima or reading a file ends the whole run with false.
 */
package com.lorlevik.ssp.se.implementor.java.validation;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.tools.ant.Project;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/*
 * Checks the syntax of the JavaScript files of the component with esprima.
 */
public class ValidateJavaScriptSyntax extends BIFMaster {

	private static final String NEWLINE = System.getProperty("line.separator");

	/**
	 * Both markers are lower-cased because they are matched against a lower-cased path, which
	 * makes the skip check case-insensitive.
	 */
	private static final String ptcOrig = "ptcOrig".toLowerCase();

	private static final String wtSafeArea = "wtSafeArea".toLowerCase();

	private static Project project = null;

	private ValidateJavaScriptSyntax() {

	}

	private static String getFileContentAsString(File file) throws IOException {
		project.log("Trying to read " + file.getAbsolutePath(), Project.MSG_DEBUG);
		BufferedReader br = new BufferedReader(new FileReader(file));

		StringBuffer sb = new StringBuffer();
		String currentLine = "";
		while ((currentLine = br.readLine()) != null) {
			sb.append(currentLine);
			sb.append(NEWLINE);
		}
		br.close();

		return sb.toString();
	}

	public static boolean validate(Project antProject) {
		project = antProject;

		boolean isValid = true;
		ArrayList<File> fileList = getFiles(new File(get("wtdev")), new String[] { ".js", ".jsfrag" });

		// No matching files counts as valid, and no Rhino context is entered.
		if (fileList.isEmpty()) {
			project.log("ValidateJavaScriptSyntax: No files for validation detected!", Project.MSG_VERBOSE);
			return isValid;
		}

		// Context.enter binds a Rhino context to the current thread; the finally block's
		// Context.exit releases it on every path.
		Context context = Context.enter();
		context.setOptimizationLevel(9);
		try {
			Scriptable scope = context.initStandardObjects();
			String esprimaScript = null;

			// esprima.js is read from lib/esprima under BIFLocation; if it is missing, the outer
			// catch ends the run with false.
			esprimaScript = getFileContentAsString(new File(
					get("-BIFLocation"),
					"lib"
							+ File.separator + "esprima"
							+ File.separator + "esprima.js"));
			// Evaluating esprima.js defines the esprima object in scope, which every later parse
			// call relies on.
			context.evaluateString(scope, esprimaScript, "esprima", 1, null);

			String jsContent = null;

			String path = null;

			for (File js : fileList) {
				path = js.getAbsolutePath().toLowerCase();
				// original files kept in the safe area are not used
				if(path.contains(wtSafeArea) && path.contains(ptcOrig)) {
					project.log("Skipping validation of " + js.getAbsolutePath() + " as it won't be used.",
							Project.MSG_DEBUG);
					continue;
				}
				// A read failure here is outside the inner try, so it reaches the outer catch and
				// the remaining files are not checked.
				jsContent = getFileContentAsString(js);
				// Each file's text replaces the $code global in the shared scope before the parse
				// script reads it.
				ScriptableObject.putProperty(scope, "$code",
						Context.javaToJS(jsContent, scope));
				try {
					context.evaluateString(scope,
							"esprima.parse($code,'tolerant: true')", "esprima",
							1, null);
					project.log("[OK] " + js.getAbsolutePath(), Project.MSG_INFO);
				} catch (Exception e) {
					isValid = false;
					String errorMessage = "Error: Validation of the file (" + js.getAbsolutePath() + ") failed:\n"
							+ e.getLocalizedMessage();
					project.log(errorMessage, Project.MSG_ERR);
					project.log("-", Project.MSG_ERR);
				}
			}
			project.log("-", Project.MSG_INFO);

		} catch (Exception e) {
			isValid = false;
			String errorMessage = "Error: Validation of JavaScript files failed:\n"
					+ e.getLocalizedMessage();
			project.log(errorMessage, Project.MSG_ERR);
		} finally {
			Context.exit();
		}
		return isValid;

	}
}

// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorvitec.SAK;

import java.io.IOException;

import com.lorvitec.util.IEException;

/**
 * Compiles tasks. The template root, codebase and compiler class path are read from system
 * properties.
 */
public class TaskCompiler {

	/**
	 * @param taskName the task's path below the template root, e.g. "/a/b.xml"
	 */
	public void compile(String taskName) throws IEException, IOException {
	}
}

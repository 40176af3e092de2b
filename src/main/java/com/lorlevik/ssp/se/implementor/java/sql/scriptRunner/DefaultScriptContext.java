package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import java.io.File;
import java.util.ArrayList;

/**
 * This class defines the search paths for a script's context.
 */
public class DefaultScriptContext extends AbstractScriptContext {

	/** Array of directories used to resolve relative script paths */
	private File[] paths;

	/**
	 * Creates a new instance of DefaultScriptContext. The list of search paths
     * are set to null. 
	 */
	public DefaultScriptContext() {
		// With no paths, only existing absolute names can be resolved.
		paths = null;
	}

	/**
	 * Creates a new instance of DefaultScriptContext. The list of search paths
     * are set to the values contained within <code>a_paths</code>. 
     * 
	 * @param a_paths
	 */
	public DefaultScriptContext(File[] a_paths) {
		// The array is held as passed in; later changes to it change the search.
		paths = a_paths;
	}

	/**
	 * Creates a new instance of DefaultScriptContext. The list of search paths
     * are set to the directories contained within <code>a_paths</code>. 
     *
	 * @param a_paths a single string containing a list of paths delimited by
	 *                 <code>File.pathSeparator</code>
	 */
	public DefaultScriptContext(String a_paths) {
 
		// A null string, or one containing no existing directory, leaves paths null.
		if( null != a_paths) {

			// Define a List of valid files
			ArrayList< File> list = new ArrayList< File>( );
			File path;

			// Walk the given paths
			String[] filePaths = a_paths.split( File.pathSeparator);
			for( int i = 0; i < filePaths.length; i++) {

				// Flag the inclusion of a valid path.
				path = new File( filePaths[ i]);
				// Entries that are not existing directories, including empty ones from doubled
				// separators, are dropped without notice.
				if( path.isDirectory( )) 
					list.add( path);

			}

			// How many paths do we have.
			int size = list.size( );
			
			// If there is at least one path convert the list to an array and save it.
			if( size > 0) 
				paths = list.toArray( new File[ size]);
			
		}

	}
	
	/**
	 * This is the search path to use when loading top-level files.
	 * 
	 * @return an array of known file paths.
	 */
	@Override
	protected File[] getScriptPaths() throws Exception {
		return paths;
	}
}

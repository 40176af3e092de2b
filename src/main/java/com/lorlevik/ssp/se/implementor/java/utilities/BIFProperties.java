package com.lorlevik.ssp.se.implementor.java.utilities;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FilterSet;

/**
 * This class supports getting, putting and converting between Properties and Strings.  This class differs
 * from the standard java.util.Properties class because this class keeps Key/Value pairs, comments and other
 * lines in the order they appear in a File object, and writes them back in that order.
 */
public class BIFProperties extends java.util.LinkedHashMap implements Cloneable{

	/**
	 * The keys load gives comment and other lines: "comment" or "newLine" and a number. Store
	 * writes them back as raw lines and addToAnt never sends them to Ant.
	 */
	private String COMMENT = "comment";
	private String NEWLINE = "newLine";
	private boolean XCONFMANAGED = false;
	/**
	 * Only ever set to true. load resets XCONFMANAGED but leaves this flag as it was.
	 */
	private boolean MULTIKEYED = false;
	private File PROPFILE;

	public BIFProperties() {
		super();
	}

	/**
	 * A failed load is logged, not thrown, so the caller gets an empty map.
	 */
	public BIFProperties(File f){
		this();
		try {
			load(f);
		} catch (IOException e) {
			System.out.println(f.getAbsolutePath()+" cannot be loaded");
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
		}
	}

	/**
	 * Reads properties from a Properties file object.  Ordered by appearence in the file.
	 * If a key is encountered more than once, the later occurrences are stored under multi keys
	 * (key@BIFKEY1, key@BIFKEY2, ...).
	 *
	 * @param f  File Object
	 * @throws IOException
	 */
	public void load(File f) throws IOException{
		// Cleared first so a reload never merges with earlier entries. A file that is missing or
		// has no ".properties" in its name leaves the map empty without an exception.
		this.clear();

		XCONFMANAGED = false;
		int comments = 0;
		int newLines = 0;

		if(f.exists() && f.getName().contains(".properties")){

			//if this properties file object is not the same file as previously loaded, clear from memory
			if(PROPFILE!=null && !f.equals(PROPFILE)){
				this.clear();
			}

			//set the PropertiesFile object
			PROPFILE = f;

			LineNumberReader br = new LineNumberReader(new FileReader(f));
			String strLine;

			//comment lines, key=value lines and all other lines are each stored as their own entry
			while ((strLine = br.readLine()) != null){
				// Numbering gives each line its own key (comment0, comment1, ...), so insertion
				// order keeps the file order.
				if(strLine.startsWith("#")){
					put(COMMENT+comments, strLine);
					++comments;
				} else if(strLine.contains("=")){
					// The limit of 2 keeps later "=" signs in the value: "a=b=c" gives key "a" and
					// value "b=c". The key is not trimmed, so "a = b" stores key "a ".
					String[] keyValue = strLine.split("=", 2);
					if( keyValue.length < 2) {
						continue;
					}
					String key = keyValue[0];
					// Once one key repeats, every later key goes through multiKey, which renames
					// only keys that already exist.
					if(this.containsKey(key)){
						MULTIKEYED = true;
					}
					if(isMultiKeyed()){
						key = multiKey(key);
					}
					if(keyValue.length == 2 )
						put(key, keyValue[1]);
					else
						put(key, "");
				}
				else{
					// Lines with neither "#" nor "=" are kept as numbered entries so blank lines
					// survive a store.
					put(NEWLINE+newLines, strLine);
					++newLines;
				}

				// Checked on every line, comments included.
				if(!XCONFMANAGED && strLine.contains("YOU SHOULD NEVER EDIT THIS FILE DIRECTLY!")){
					XCONFMANAGED = true;
				}
			}
			br.close();
		}
	}

	/**
	 * The stream is copied to a temporary file because load(File) only reads existing files named
	 * ".properties". The stream is always closed and the file deleted. An IOException is logged,
	 * not thrown.
	 */
	public void load(InputStream is) throws Exception {
		if(is ==null)return;
	  File f = new File(Tools.getTempDirectory(), "bifTempPropFile.properties");
		OutputStream out = null;

		try {
			byte buf[]=new byte[1024];
			out=new FileOutputStream(f);

			int len;
			while((len=is.read(buf))>0)
				out.write(buf,0,len);

			load(f);
		} catch (IOException e) {
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
		} finally {
			if (out != null)
				out.close();
			is.close();
			f.delete();
		}
	}

	/**
	 * Stores this properties object to a temporary file and returns an InputStream Object on it
	 *
	 * @return InputStream Object
	 * @throws IOException
	 */
	public InputStream propertiesToInputStream() throws IOException{
		InputStream stream;
		// The stream is opened before the file is deleted, so it must already hold the file when
		// the delete runs.
		File f = new File(BIFMaster.BIFTEMP, "temp.properties");
		store(f);
		stream = new FileInputStream(f);
		f.delete();
		return stream;
	}

	/**
	 * A replacement for Ant's ability to resolve nested variable references of the form $(name)
	 *
	 * @param 	propValue value that may contain references to other properties
	 * @return 	the value with all nested properties resolved
	 */
	public String resolveProperties(String propValue) {
		// Replacement repeats while it still changes the result.
		if(propValue != null && propValue.contains("$(") && propValue.contains(")")) {
			StringBuffer value = new StringBuffer("");
			int start = 0;
			int open = propValue.indexOf("$(");
			while(open >= 0) {
				int close = propValue.indexOf(")", open + 2);
				if(close < 0) {
					break;
				}
				value.append(propValue.substring(start, open));
				String ref = propValue.substring(open + 2, close);
				if(get(ref) != null) {
					value.append(get(ref));
				}
				else {
					value.append(propValue.substring(open, close + 1));
				}
				start = close + 1;
				open = propValue.indexOf("$(", start);
			}
			value.append(propValue.substring(start));
			String resolved = value.toString();

			if(resolved.contains("$(") && !resolved.equals(propValue)) {
				resolved = resolveProperties(resolved);
			}
			propValue = resolved;

		}
		return propValue;
	}

	/**
	 * This method stores the property data to a file that is specified by the parameter. This method will not sort
	 * the elements in the properties data.
	 *
	 * @param destFile the destination file that the data will be stored.
	 * @throws IOException if an error occurs writing the data to the destination file
	 */
	public void store(File destFile) throws IOException {
		store(destFile, this.keySet());
	}

	/**
	 * This method stores the current property data to a file, optionally sorted by key.
	 *
	 * @param destFile the destination file that the data will be stored.
	 * @param sort specify whether or not the elements in the properties data will be sorted and written to the
	 *        destination file in that order. If true, then they will be sorted. Otherwise they will not.
	 * @throws IOException if an error occurs writing the data to the destination file
	 */
	public void store(File destFile, boolean sort) throws IOException {
		if(!sort) {
			store(destFile, this.keySet());
		} else {
			store(destFile, sortedSet());
		}
	}

	/**
	 * This method accepts a set of property keys and stores the entries for those keys in the order of the set.
	 *
	 * @param destFile the destination file that the data will be stored.
	 * @param set the set of keys that will be stored to the destination file.
	 * @throws IOException if an error occurs writing the data to the destination file
	 */
	public void store(File destFile, Set<String> set)  throws IOException {
		BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(destFile));
		// count is compared with the whole map size, so the last line break is left out only when
		// the set holds every key. Skipped null entries do not advance count.
		int count =1;
		for(String key : set){
			String value;

			// Comment and newline entries are written as their stored text, without a key.
			if(key.matches(COMMENT + "\\d+") || key.matches(NEWLINE + "\\d+")) {
				value = null;
				bufferedWriter.write(get(key));
			} else {
				value="=";

				if(this.get(key) == null) {
					continue;
				}

				// An empty value is written as "key=".
				if(!this.get(key).equals("")) {
					value = "=" + super.get(key);
				}

				String newKey=null;
				// Text from the first "@" on is cut off: "path@BIFKEY1" is written as "path". So
				// is any "@" part of a plain key while the map is multikeyed.
				if (this.isMultiKeyed()&&key.contains("@")) {
					newKey = key.split("@")[0];
				} else {
					newKey = key;
				}

				bufferedWriter.write(newKey+value);
			}
			//When appending a value to this file, if this is not the last line to write, then we need to add a newline
			//so that the value written appears on the new line. If the last line in the file is an empty
			//newline, then causes a newline to be written twice
			if(count++ < this.size()) {
				bufferedWriter.newLine();
			}

		}
		bufferedWriter.close();
	}

	/**
	 * Stores the properties unsorted. If preserveOSPath is true and the current operating system is Windows,
	 * all backslashes in the values are replaced by forward slashes before storing.
	 *
	 * @param preserveOSPath
	 * @param destFile
	 * @throws IOException
	 */
	public void store(boolean preserveOSPath, File destFile) throws IOException {
		store(preserveOSPath, destFile, false);
	}

	/**
	 * This is the same as {@link #store(File,boolean) store(destFile, sort)} except that, if preserveOSPath is true
	 * and the current operating system is Windows, all backslashes in the values are replaced by forward slashes.
	 *
	 * @param preserveOSPath
	 * @param destFile the destination file that the data will be stored.
	 * @param sort specify whether or not the elements in the properties data will be sorted and written to the
	 *        destination file in that order. If true, then they will be sorted. Otherwise they will not.
	 * @throws IOException if an error occurs writing the data to the destination file
	 */
	public void store(boolean preserveOSPath, File destFile, boolean sort) throws IOException {
		// The backslash replacement changes the values in this map, not only the written file.
		if(preserveOSPath && System.getProperty("os.name").contains("Windows")){
			for(String key : keySet()){
				if(get(key).contains("\\")){
					put(key,get(key).replace("\\","/"));
				}
			}
		}
		if(!sort) {
			store(destFile);
		} else {
			store(destFile, sortedSet());
		}
	}

	/**
	 * This method stores the data in this map to an Ant Project and FilterSet, without persisting it in BIFMaster.
	 *
	 * @see #addToAnt(Project,FilterSet,boolean)
	 * @param project the Ant Project that we will store all our data in
	 * @param filterSet the Ant FilterSet that we will store all our data in
	 */
	public void addToAnt(Project project, FilterSet filterSet) {
		addToAnt(project, filterSet, false);
	}

	/**
	 * This method stores the non-empty data in this map to an Ant Project and FilterSet, with nested references
	 * resolved. The data will also persist in BIFMaster if the parameter persistInBIFMaster is true.
	 *
	 * @param project the Ant Project that we will store all our data in
	 * @param filterSet the Ant FilterSet that we will store all our data in
	 * @param persistInBIFMaster if true then the data will persist to BIFMaster. If false then the data will only be
	 *        stored in Ant
	 */
	@SuppressWarnings("deprecation")
	public void addToAnt(Project project, FilterSet filterSet, boolean persistInBIFMaster) {

		String key;
		String value;

		for(String keyN : this.keySet()) {
			// Comment and newline entries, null values and blank values never reach Ant.
			if(keyN.matches(COMMENT + "\\d+") || keyN.matches(NEWLINE + "\\d+") || this.get(keyN) == null) {
				continue;
			}
			value = this.get(keyN).trim();
			if(value.length() <= 0){
				continue;
			}

			// All entries of a multi key are applied under the same base name, in map order.
			if(this.isMultiKeyed() && keyN.contains("@")) {
				key = keyN.split("@")[0];
			} else {
				key = keyN;
			}

			String resolved = resolveProperties(value);

			if(project!=null) {
				project.setProperty(key, resolved);
			}
			if(filterSet!=null){
				filterSet.addFilter(new FilterSet.Filter(key, resolved));
			}
			if(persistInBIFMaster) {
				BIFMaster.put(key, resolved);
			}
		}

	}


	/**
	 * This method sorts the set of keys to be alphabetical and returns the set of keys.
	 *
	 * @return the set of keys, sorted.
	 */
	private Set<String> sortedSet() {
		// Natural String order is case-sensitive. Comment and newline entries sort among the real
		// keys, so their file position is lost.
		ArrayList<String> keys = new ArrayList<String>();
		for(String property : keySet()) {
			keys.add(property);
		}
		Collections.sort(keys);
		LinkedHashMap<String, String> set = new LinkedHashMap<String, String>();
		for(String property : keys) {
			set.put(property, get(property));
		}
		return set.keySet();
	}

	/**
	 * Keys must be Strings or null, because the lookup casts before the type check. String pairs
	 * go through the private put so trimming and comment protection apply.
	 */
	public String put(Object key, Object value) {
		String previous = this.get((String)key);
		if( (key instanceof String) && (value instanceof String) ){
			this.put((String)key, (String)value);
		}else{
			super.put(key,value);
		}
		return previous;
	}

	/**
	 * Puts key-properties into the properties map. Values are trimmed, except empty newline entries;
	 * an existing comment entry is not overwritten.
	 *
	 * @param key property key
	 * @param value the property being mapped to the key parameter
	 */
	private void put(String key, String value) {

		// Comment entries are write-once: a second put with the same key is ignored.
		if(key.matches(COMMENT + "\\d+")) {

			if (!containsKey(key)) {
				super.put(key, value.trim());
			}
		} else if(key.matches(NEWLINE + "\\d+") && value.length()<1) {
				super.put(key, value);

		} else {
			super.put(key, value.trim());
		}
	}

	/**
	 * This method supports duplication of keys when calling put(key, value). It is important to use this method only
	 * if you need 2+ key-value pairs with matching keys (not values). For one unique key in BIFProperties, use
	 * put(key,value).
	 *
	 * @param key
	 * @param value
	 */
	public void append(String key, String value){
		key = multiKey(key);
		put(key, value);
	}

	/**
	 * Sets the key in the multi key format of:
	 *
	 * key
	 * key@BIFKEY1
	 * key@BIFKEY2
	 * etc.
	 *
	 * @param key
	 * @return the new compatible multiKeyed key
	 */
	private String multiKey(String key) {
		String newKey = key;
		if(containsKey(newKey)){
			MULTIKEYED = true;
			// With "x" and "x@BIFKEY1" present, keyCount is 2, so the new key is "x@BIFKEY2".
			int i = keyCount(newKey).intValue();
			newKey += "@BIFKEY"+i;
		}
		return newKey;
	}

	/**
	 * Gets the property associated for key or null if there weren't any
	 *
	 * @param key
	 * @return the property associated with key
	 */
	public String get(String key) {
		// Returns null for a missing key and the trimmed value otherwise.
		return trimProperties((String) super.get(key));
	}

	/**
	 * Returns a trimmed property value
	 *
	 * @param propValue string value to be trimmed
	 * @return the value trimmed
	 */
	private String trimProperties(String propValue){
		if (propValue != null) {
			return propValue.trim();
		}
		return propValue;
	}

	/**
	 * Gets all instances of the key if found (multikeyed values)
	 *
	 * @param key
	 * @return an ArrayList of the keys belonging to key
	 */
	public ArrayList<String> getAll(String key){
		ArrayList<String> result = new ArrayList<String>();
		// With more than one entry, the base key matches ignoring case, plus every key starting
		// with key+"@BIFKEY". With one entry the result is [key], and with none it is empty.
		if (keyCount(key).intValue() > 1){
			for(String search : this.keySet()){
				if(search.equalsIgnoreCase(key) || search.startsWith(key+"@BIFKEY")){
					result.add(search);
				}
			}
		}
		else if(get(key)!=null) {
			result.add(key);
		}
		return result;
	}

	/**
	 * Gets any key that contains phrase, ignoring case
	 *
	 * @param phrase the input phrase.
	 * @return an ArrayList containing all keys that match phrase
	 */
	public ArrayList<String> getKeysThatContain(String phrase){
		ArrayList<String> result = new ArrayList<String>();
		if(phrase != null && !this.keySet().isEmpty()){
			for(String search : this.keySet()){
				if (search.equalsIgnoreCase(phrase) || search.toUpperCase().contains(phrase.toUpperCase()))	{
					result.add(search);
				}
			}
		}
		return result;
	}

	/**
	 * Removes the property that has key as its key
	 * @param key
	 * @return the value removed
	 */
	public String remove(String key){
		return (String) super.remove(key);
	}

	public Set<String> keySet(){
		return super.keySet();
	}

	/**
	 * Returns whether the properties file has been generated by xconf manager
	 */
	public boolean isXconfManaged() {
		return XCONFMANAGED;
	}

	/**
	 * Returns whether the properties file contains multikeys
	 */
	public boolean isMultiKeyed() {
		return MULTIKEYED;
	}

	/**
	 * Returns true if the map contains the key
	 * @param key
	 */
	public boolean containsKey(String key){
		boolean result = false;
		if(super.containsKey(key)){
			result = true;
		}
		return result;
	}

	public String fileName(){
		// PROPFILE stays null until load(File) accepts a file, so this throws NullPointerException
		// before that.
		return PROPFILE.getAbsolutePath();
	}

	/**
	 * Returns a count of similar keys associated to each other
	 *
	 * @param key
	 * @return an int reporting how many keys there are in the multikey
	 */
	public Integer keyCount(String key){
		// Counts the base key and then suffixes from 1 until the first gap. "x", "x@BIFKEY1",
		// "x@BIFKEY3" gives 2. It gives 0 when the base key is missing, whatever suffixes exist.
		int result = 0;
		boolean keyPresent = false;

		if(get(key)!=null){
			result++;
			keyPresent = true;
		}

		int i = 1;

		while(keyPresent){
			if(get(key+"@BIFKEY"+i)!=null)
				result++;
			else
				keyPresent = false;
			i++;
		}

		return result;
	}


	/**
	 * Values go through put again, so they are trimmed. The multikey flag is copied; XCONFMANAGED and PROPFILE are not.
	 */
	public BIFProperties clone(){
		BIFProperties clone = new BIFProperties();

		for(String x : keySet()){
			clone.put(x, super.get(x));
		}
		clone.MULTIKEYED = MULTIKEYED;

		return clone;
	}
}

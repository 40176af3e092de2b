package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The settings of one component, as IvyVariables collects them for the main component and for
 * each dependency jar: its component.xml variables, its install prompts (the "default.*" entries
 * of sdk.properties) and its plain properties. Each value keeps who set it (setBy): "PROMPT" for a
 * default still to be confirmed by the user, PARENT for a value given by the main component, the
 * name of a component for its bif.ant.properties, or "Dependency".
 *
 * The main component holds the dependencies. Their values are written for the dependency runs as
 * "<dependency name>.<property>" keys, which an installComp run of that dependency reads back
 * without the prefix.
 */
public class ComponentProperties {

	/**
	 * setBy of a value given by the main component.
	 */
	public static final String PARENT = "PARENT";

	/**
	 * Separates the caption from the type of a variable in putVar.
	 */
	public static final String BREAKER = "#BIFBREAKER#";

	public String NAME;
	public File LOCATION;
	/**
	 * True when the dependency is already installed; it is then neither prompted for nor run.
	 */
	public boolean INSTALLED = false;
	/**
	 * False when the dependencies are to be installed with their defaults, without prompts.
	 */
	public boolean SHOULDPROMPT = true;

	private static final String PROMPT = "PROMPT";
	private static final String GLOBAL = "GLOBAL.";

	private static final int PROPERTY = 0;
	private static final int VARIABLE = 1;
	private static final int INSTALLPROMPT = 2;

	/**
	 * One setting: its value, who set it and, for variables and prompts, how to ask for it.
	 */
	private static class Entry {
		int kind;
		String value;
		String setBy;
		String caption;
		String type;

		boolean needsPrompt() {
			return kind != PROPERTY && PROMPT.equals(setBy);
		}

		boolean isPassword() {
			return type != null && (type.equalsIgnoreCase("password") || type.equalsIgnoreCase("useAsDefaultPassword"));
		}
	}

	private LinkedHashMap<String, Entry> ENTRIES = new LinkedHashMap<String, Entry>();
	private ArrayList<ComponentProperties> DEPENDENCIES = new ArrayList<ComponentProperties>();

	/**
	 * Adds a component.xml variable.
	 * @param name - the variable name
	 * @param captionAndType - the prompt caption, BREAKER and the variable type
	 * @param defaultValue - the value to use, or to offer when prompting
	 * @param setBy - who set the value
	 */
	public void putVar(String name, String captionAndType, String defaultValue, String setBy) {
		Entry entry = new Entry();
		entry.kind = VARIABLE;
		String caption = captionAndType;
		String type = null;
		int index = captionAndType == null ? -1 : captionAndType.indexOf(BREAKER);
		if (index >= 0) {
			caption = captionAndType.substring(0, index);
			type = captionAndType.substring(index + BREAKER.length());
		}
		entry.caption = (caption == null || caption.equals("null")) ? null : caption;
		entry.type = (type == null || type.equals("null") || type.length() < 1) ? "text" : type;
		entry.value = defaultValue;
		entry.setBy = setBy;
		ENTRIES.put(name, entry);
	}

	/**
	 * Adds an install question such as sqlManual or userInstallType.
	 * @param property - the property the answer is stored in
	 * @param caption - the question
	 * @param value - the value to use or to offer; a comma-separated value lists the choices
	 * @param setBy - who set the value
	 */
	public void putPrompt(String property, String caption, String value, String setBy) {
		Entry entry = new Entry();
		entry.kind = INSTALLPROMPT;
		entry.caption = caption;
		entry.value = value;
		entry.setBy = setBy;
		ENTRIES.put(property, entry);
	}

	/**
	 * Sets a value. An existing variable or prompt keeps its caption and takes the new value.
	 */
	public void put(String property, String value, String setBy) {
		Entry entry = ENTRIES.get(property);
		if (entry == null) {
			entry = new Entry();
			entry.kind = PROPERTY;
			ENTRIES.put(property, entry);
		}
		entry.value = value;
		entry.setBy = setBy;
	}

	/**
	 * @return the value of the property, or null if this component does not have it
	 */
	public String get(String property) {
		Entry entry = ENTRIES.get(property);
		return entry == null ? null : entry.value;
	}

	public void addDependency(ComponentProperties dependency) {
		DEPENDENCIES.add(dependency);
	}

	/**
	 * Applies the settings components make for a dependency: a "<dependency name>.<property>"
	 * entry of the main component or of another dependency (from its bif.ant.properties) sets
	 * that property of the dependency. A value the main component gave already is not changed by
	 * another dependency.
	 */
	public void resolveDependencies() {
		ArrayList<ComponentProperties> sources = new ArrayList<ComponentProperties>();
		sources.add(this);
		sources.addAll(DEPENDENCIES);
		for (ComponentProperties target : DEPENDENCIES) {
			String prefix = target.NAME + ".";
			for (ComponentProperties source : sources) {
				if (source == target) {
					continue;
				}
				String setBy = source == this ? PARENT : source.NAME;
				for (String key : source.ENTRIES.keySet()) {
					if (key.length() <= prefix.length() || !key.toUpperCase().startsWith(prefix.toUpperCase())) {
						continue;
					}
					String property = key.substring(prefix.length());
					String value = source.ENTRIES.get(key).value;
					Entry entry = target.ENTRIES.get(property);
					if (value == null || (entry != null && PARENT.equals(entry.setBy) && source != this)) {
						continue;
					}
					BIFLogger.verbose("\t" + target.NAME + ": " + property + " set by " + setBy, false);
					target.put(property, value, setBy);
				}
			}
		}
	}

	/**
	 * @return true if a dependency still to be installed has a value the user has to confirm,
	 * unless prompting is turned off
	 */
	public boolean hasPrompts() {
		if (!SHOULDPROMPT) {
			return false;
		}
		for (ComponentProperties dependency : DEPENDENCIES) {
			if (dependency.INSTALLED) {
				continue;
			}
			for (Entry entry : dependency.ENTRIES.values()) {
				if (entry.needsPrompt()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Asks the user, through UserPrompt, for every variable and install question of the
	 * dependencies still to be installed that no component has set, offering the default. Without
	 * a console or dialog to ask on, the default is taken.
	 */
	public void promptDependencyVariables() {
		if (!SHOULDPROMPT) {
			return;
		}
		boolean canPrompt = UserPrompt.cons != null || System.getenv("eclipse.pdebuild.home") != null
				|| BIFMaster.get("runSwing") != null;
		for (ComponentProperties dependency : DEPENDENCIES) {
			if (dependency.INSTALLED) {
				continue;
			}
			for (String key : dependency.ENTRIES.keySet()) {
				Entry entry = dependency.ENTRIES.get(key);
				if (!entry.needsPrompt()) {
					continue;
				}
				String caption = dependency.NAME + ": " + (entry.caption == null ? key : entry.caption);
				String type = entry.type;
				String defaultValue = entry.value;
				ArrayList<String> validResponses = null;
				if (entry.kind == INSTALLPROMPT) {
					type = "text";
					if (defaultValue != null && defaultValue.contains(",")) {
						// A list such as "Testing,All,None" holds the choices; All is the default
						// when present.
						validResponses = new ArrayList<String>();
						for (String choice : Tools.split(defaultValue, ",")) {
							validResponses.add(choice.trim());
						}
						defaultValue = null;
						for (String choice : validResponses) {
							if (choice.equalsIgnoreCase("all")) {
								defaultValue = choice;
							}
						}
					} else if (defaultValue != null && (defaultValue.equalsIgnoreCase("true") || defaultValue.equalsIgnoreCase("false"))) {
						type = "boolean";
					}
				}
				if (canPrompt) {
					entry.value = UserPrompt.getUserInput(caption, type, defaultValue, true, validResponses, true, "");
				} else {
					entry.value = defaultValue;
					String shown = entry.isPassword() && defaultValue != null ? "*****" : defaultValue;
					BIFLogger.info(" - " + dependency.NAME + "." + key + ": no console to prompt on, the default '" + shown + "' is used.");
				}
			}
		}
	}

	/**
	 * Builds the properties the dependency runs read: every GLOBAL.* property of this run, and
	 * each value of each dependency as "<dependency name>.<property>". Entries of a dependency
	 * that are meant for another component are left out.
	 * @return the properties, to be stored as BIFCurrentParentProperties.properties
	 */
	public BIFProperties retrieveDependencyProperties() {
		BIFProperties result = new BIFProperties();
		for (String property : BIFMaster.getAll().keySet()) {
			if (property.toUpperCase().startsWith(GLOBAL) && BIFMaster.get(property) != null) {
				result.put(property, BIFMaster.get(property));
			}
		}
		for (ComponentProperties dependency : DEPENDENCIES) {
			for (String key : dependency.ENTRIES.keySet()) {
				String value = dependency.ENTRIES.get(key).value;
				if (value != null && !isForAnotherComponent(key)) {
					result.put(dependency.NAME + "." + key, value);
				}
			}
		}
		return result;
	}

	private boolean isForAnotherComponent(String key) {
		String upper = key.toUpperCase();
		if (upper.startsWith(GLOBAL)) {
			return true;
		}
		for (ComponentProperties dependency : DEPENDENCIES) {
			if (upper.startsWith((dependency.NAME + ".").toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if a dependency still to be installed has the property with the value, ignoring
	 * case
	 */
	public boolean containsPropertyWithValue(String property, String value) {
		for (ComponentProperties dependency : DEPENDENCIES) {
			if (!dependency.INSTALLED && dependency.get(property) != null && dependency.get(property).equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A preview of the component and its dependencies: each value with who set it. Passwords are
	 * not shown.
	 */
	@Override
	public String toString() {
		return toString("");
	}

	private String toString(String indent) {
		StringBuilder result = new StringBuilder();
		result.append(indent + NAME);
		if (LOCATION != null) {
			result.append(" (" + LOCATION.getAbsolutePath() + ")");
		}
		if (INSTALLED) {
			result.append(" - already installed");
		}
		result.append("\n");
		for (String key : ENTRIES.keySet()) {
			Entry entry = ENTRIES.get(key);
			String value = (entry.isPassword() || key.toLowerCase().contains("password")) && entry.value != null ? "*****" : entry.value;
			result.append(indent + "\t" + key + " = " + value + "\t[" + entry.setBy + "]\n");
		}
		if (!DEPENDENCIES.isEmpty()) {
			result.append(indent + "Dependencies:\n");
			for (ComponentProperties dependency : DEPENDENCIES) {
				result.append(dependency.toString(indent + "\t"));
			}
		}
		return result.toString();
	}
}

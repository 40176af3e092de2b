// Stand-in for the host server's API (the host program is not rebuilt here): reads the records that the stand-in
// loaders wrote to the object store (StandInStore) and turns them into the stand-in's stored objects.
package wt.fc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lorlevik.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import com.lorlevik.core.meta.type.mgmt.server.impl.WTTypeDefinitionMaster;

import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainer;
import wt.inf.template.WTContainerTemplateMaster;
import wt.lifecycle.LifeCycleTemplateMaster;
import wt.org.WTGroup;
import wt.org.WTUser;
import wt.rule.RuleType;
import wt.rule.TypeBasedRule;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.definer.WfProcessTemplateMaster;

/**
 * The store's records are the fields of the load file entries that created them. A field is
 * found by its name ignoring case and the "csv" prefix of the load file's tags, so "csvnewUser"
 * and "newUser" are the same field. Records of one kind that are equal are one object. Every
 * object lives in a container named by its container path field (default "/", the site).
 */
public class StandInObjects {

	/** The database id of the site (exchange) container. */
	public static final long SITE_ID = 1;

	private static final String[] KINDS = { "user", "group", "container", "template", "workflow", "lifecycle", "oir", "type", "attribute" };
	private static final String[] CONTAINER_PATH = { "containerPath", "CONT_PATH", "context" };
	private static final String DOMAIN_PROPERTY = "wt.inf.container.SiteOrganization.internetDomain";

	/**
	 * The distinct records of a kind, each with its database id (the kind's base plus its
	 * position).
	 */
	public static LinkedHashMap<Long, Map<String, String>> records(String kind) throws WTException {
		LinkedHashMap<Long, Map<String, String>> result = new LinkedHashMap<Long, Map<String, String>>();
		List<Map<String, String>> found;
		try {
			found = StandInStore.find(kind, null);
		} catch (IOException e) {
			throw new WTException(e);
		}
		long base = 1000000L * (java.util.Arrays.asList(KINDS).indexOf(kind.toLowerCase()) + 1);
		for (Map<String, String> record : found) {
			if (!result.containsValue(record)) {
				result.put(base + result.size() + 1, record);
			}
		}
		return result;
	}

	/**
	 * @return the value of the first of the named fields that the record has, or null
	 */
	public static String field(Map<String, String> record, String... names) {
		for (String name : names) {
			for (Map.Entry<String, String> e : record.entrySet()) {
				if (plain(e.getKey()).equals(plain(name)) && e.getValue() != null && e.getValue().length() > 0) {
					return e.getValue();
				}
			}
		}
		return null;
	}

	private static String plain(String name) {
		String lower = name.toLowerCase();
		return lower.startsWith("csv") ? lower.substring(3) : lower;
	}

	/**
	 * The objects of a class that the store holds.
	 */
	public static List<StandInPersistable> objectsOf(Class type) throws WTException {
		List<StandInPersistable> result = new ArrayList<StandInPersistable>();
		if (WTUser.class.isAssignableFrom(type)) {
			for (Map.Entry<Long, Map<String, String>> r : records("user").entrySet()) {
				result.add(named(new WTUser(), r, field(r.getValue(), "newUser", "user", "uid", "name")));
			}
		} else if (WTGroup.class.isAssignableFrom(type)) {
			for (Map.Entry<Long, Map<String, String>> r : records("group").entrySet()) {
				StandInPersistable group = named(new WTGroup(), r, field(r.getValue(), "groupName", "name"));
				group.attributes.put("containerPath", containerPath(r.getValue()));
				result.add(group);
			}
		} else if (WTContainer.class.isAssignableFrom(type)) {
			if (type.isAssignableFrom(ExchangeContainer.class)) {
				result.add(site());
			}
			for (Map.Entry<Long, Map<String, String>> r : records("container").entrySet()) {
				WTContainer container = container(r.getKey(), r.getValue(), type);
				if (container != null && type.isInstance(container)) {
					result.add(container);
				}
			}
		} else if (WTContainerTemplateMaster.class.isAssignableFrom(type)) {
			for (Map.Entry<Long, Map<String, String>> r : records("template").entrySet()) {
				StandInPersistable template = master(new WTContainerTemplateMaster(), r);
				template.attributes.put("containerClassName", field(r.getValue(), "containerClassName", "containerClass"));
				result.add(template);
			}
		} else if (WfProcessTemplateMaster.class.isAssignableFrom(type)) {
			for (Map.Entry<Long, Map<String, String>> r : records("workflow").entrySet()) {
				result.add(master(new WfProcessTemplateMaster(), r));
			}
		} else if (LifeCycleTemplateMaster.class.isAssignableFrom(type)) {
			for (Map.Entry<Long, Map<String, String>> r : records("lifecycle").entrySet()) {
				result.add(master(new LifeCycleTemplateMaster(), r));
			}
		} else if (TypeBasedRule.class.isAssignableFrom(type)) {
			for (Map.Entry<Long, Map<String, String>> r : records("oir").entrySet()) {
				StandInPersistable rule = named(new TypeBasedRule(), r, field(r.getValue(), "ruleName", "name"));
				String objType = internalName(field(r.getValue(), "className", "objType", "type"));
				rule.attributes.put("ruleType", RuleType.INIT);
				rule.attributes.put("objType", objType);
				rule.attributes.put("containerReference.key.id", containerId(containerPath(r.getValue())));
				// the rule holds a soft type as its hard type and the branch of the type's definition
				if (objType != null && objType.contains("|")) {
					Long branch = -1L;
					for (StandInPersistable master : objectsOf(WTTypeDefinitionMaster.class)) {
						if (objType.equals(master.getQueryAttribute("intHid"))) {
							branch = (Long) master.getQueryAttribute("thePersistInfo.theObjectIdentifier.id");
						}
					}
					rule.attributes.put("storedObjType", objType.substring(0, objType.indexOf('|')) + "|" + branch);
				} else {
					rule.attributes.put("storedObjType", objType);
				}
				result.add(rule);
			}
		} else if (WTTypeDefinition.class.isAssignableFrom(type) || WTTypeDefinitionMaster.class.isAssignableFrom(type)) {
			for (Map.Entry<Long, Map<String, String>> r : records("type").entrySet()) {
				String parent = field(r.getValue(), "parentHid", "path", "parent");
				String name = field(r.getValue(), "nodeName", "name");
				String internal = internalName((parent == null ? "" : parent + "|") + name);
				StandInPersistable object;
				if (WTTypeDefinition.class.isAssignableFrom(type)) {
					object = new WTTypeDefinition();
					object.attributes.put("iterationInfo.latest", "TRUE");
					object.attributes.put("iterationInfo.branchId", r.getKey());
					object.attributes.put("masterReference.key.id", r.getKey());
					object.attributes.put("fullPath", internal.replace('|', '/'));
				} else {
					object = new WTTypeDefinitionMaster();
					object.attributes.put("thePersistInfo.theObjectIdentifier.id", r.getKey());
					object.attributes.put("intHid", internal);
				}
				object.id = r.getKey();
				object.attributes.put("name", name);
				result.add(object);
			}
		}
		return result;
	}

	private static StandInPersistable named(StandInPersistable object, Map.Entry<Long, Map<String, String>> record, String name) {
		object.id = record.getKey();
		object.attributes.put("name", name);
		return object;
	}

	/** A template: enabled unless its record says otherwise, held in its container. */
	private static StandInPersistable master(StandInPersistable object, Map.Entry<Long, Map<String, String>> record) throws WTException {
		named(object, record, field(record.getValue(), "name", "templateName"));
		object.attributes.put("enabled", "false".equalsIgnoreCase(field(record.getValue(), "enabled")) ? "FALSE" : "TRUE");
		object.attributes.put("containerReference.key.id", containerId(containerPath(record.getValue())));
		return object;
	}

	public static String containerPath(Map<String, String> record) {
		String path = field(record, CONTAINER_PATH);
		return path == null ? "/" : path;
	}

	public static ExchangeContainer site() throws WTException {
		ExchangeContainer site = new ExchangeContainer();
		StandInPersistable object = site;
		object.id = SITE_ID;
		object.attributes.put("containerInfo.name", "Site");
		object.attributes.put("path", "/");
		try {
			object.attributes.put("internetDomain", WTProperties.getLocalProperties().getProperty(DOMAIN_PROPERTY));
		} catch (IOException e) {
			throw new WTException(e);
		}
		return site;
	}

	/**
	 * A container record: its name, its class and the container that holds it. A record that
	 * names no class is taken as a container of the class asked for.
	 */
	private static WTContainer container(long id, Map<String, String> record, Class type) throws WTException {
		String className = field(record, "containerClass", "containerClassName", "class");
		WTContainer container;
		try {
			container = (WTContainer) (className != null ? Class.forName(className) : type).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			return null;
		}
		StandInPersistable object = container;
		object.id = id;
		object.attributes.put("containerInfo.name", field(record, "containerName", "name"));
		object.attributes.put("containerReference.key.id", containerId(containerPath(record)));
		object.attributes.put("path", path(record));
		return container;
	}

	/** The path of a container record: its parent's path, then its class=name. */
	private static String path(Map<String, String> record) {
		String parent = containerPath(record);
		String className = field(record, "containerClass", "containerClassName", "class");
		return (parent.endsWith("/") ? parent : parent + "/") + (className == null ? "" : className) + "=" + field(record, "containerName", "name");
	}

	/**
	 * @return the container with the path ("/" is the site; "/wt.inf.container.OrgContainer=Demo"
	 *         an organization), or null if there is none
	 */
	public static WTContainer containerByPath(String path) throws WTException {
		List<String[]> segments = segments(path);
		if (segments.isEmpty()) {
			return site();
		}
		for (Map.Entry<Long, Map<String, String>> r : records("container").entrySet()) {
			if (samePath(path, path(r.getValue()))) {
				String className = segments.get(segments.size() - 1)[0];
				return container(r.getKey(), r.getValue(), className.length() > 0 ? classOrContainer(className) : WTContainer.class);
			}
		}
		return null;
	}

	private static Long containerId(String path) throws WTException {
		WTContainer container = containerByPath(path);
		return container == null ? -1L : container.getPersistInfo().getObjectIdentifier().getId();
	}

	private static Class classOrContainer(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return WTContainer.class;
		}
	}

	/** The class=name pairs of a container path. */
	private static List<String[]> segments(String path) {
		List<String[]> result = new ArrayList<String[]>();
		for (String segment : path.trim().split("/")) {
			if (segment.length() > 0) {
				int eq = segment.indexOf('=');
				result.add(eq < 0 ? new String[] { "", segment } : new String[] { segment.substring(0, eq), segment.substring(eq + 1) });
			}
		}
		return result;
	}

	/** Paths are the same when their names are; a class is compared only where both paths name one. */
	private static boolean samePath(String a, String b) {
		List<String[]> first = segments(a);
		List<String[]> second = segments(b);
		if (first.size() != second.size()) {
			return false;
		}
		for (int i = 0; i < first.size(); i++) {
			if (!first.get(i)[1].equals(second.get(i)[1])
					|| (first.get(i)[0].length() > 0 && second.get(i)[0].length() > 0 && !first.get(i)[0].equals(second.get(i)[0]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The host's internal name of a type given as its path ("wt.part.WTPart/MyPart" or
	 * "WCTYPE|wt.part.WTPart|MyPart"): the segments joined by "|", a soft type's name prefixed
	 * with the site's reversed internet domain ("com.example.MyPart").
	 */
	public static String internalName(String typePath) throws WTException {
		if (typePath == null) {
			return null;
		}
		String domain = site().getInternetDomain();
		StringBuilder reversed = new StringBuilder();
		if (domain != null) {
			String[] labels = domain.trim().split("\\.");
			for (int i = labels.length - 1; i >= 0; i--) {
				reversed.append(labels[i]).append('.');
			}
		}
		StringBuilder internal = new StringBuilder();
		for (String segment : typePath.split("[|/]")) {
			if (segment.length() == 0 || segment.equals("WCTYPE")) {
				continue;
			}
			internal.append(internal.length() > 0 ? "|" : "").append(segment.indexOf('.') < 0 ? reversed + segment : segment);
		}
		return internal.toString();
	}
}

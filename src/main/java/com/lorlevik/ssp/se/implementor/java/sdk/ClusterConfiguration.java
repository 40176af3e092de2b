package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records in the cluster's shared directory that this node has configured the component. The file
 * <clusterSharedDir>/bif.cluster.properties gets "<name.version>.master" from the master node and
 * "<name.version>.slave.<host>" from each slave node. SDKIntialize.clusterEnvironment reads these
 * keys on the next node: a slave may only start once the master key exists, and the first slave
 * without any slave key before it becomes SLAVE1, the node that runs the load files.
 */
public class ClusterConfiguration extends BIFMaster {

	private static final String CLUSTERFILE = "bif.cluster.properties";

	/**
	 * Adds this node's key. Nothing is recorded on a single server (ALL), without a shared
	 * directory, or when an error has occurred, so that slaves do not build on a failed master.
	 * @throws IOException if the shared file cannot be read or written
	 */
	public static void execute() throws IOException {
		String environment = get("clusterEnvironment");
		if (environment == null || environment.equalsIgnoreCase("ALL")) {
			return;
		}
		String name = get("name.version");
		String key;
		if (environment.equalsIgnoreCase("MASTER")) {
			key = name + ".master";
		} else if (environment.equalsIgnoreCase("SLAVE") || environment.equalsIgnoreCase("SLAVE1")) {
			key = name + ".slave." + hostName();
		} else {
			return;
		}

		String sharedDir = get("clusterSharedDir");
		if (sharedDir == null) {
			BIFLogger.info("Cluster: clusterSharedDir is not set, " + key + " is not recorded.");
			return;
		}
		if (get("-failErrorOccurred") != null) {
			BIFLogger.info("Cluster: an error occurred, " + key + " is not recorded.");
			return;
		}

		File clusterFile = new File(sharedDir, CLUSTERFILE);
		BIFProperties clusterProps = new BIFProperties();
		if (clusterFile.exists()) {
			clusterProps.load(clusterFile);
		}
		String version = get("COMPONENT.system.major") + "." + get("COMPONENT.system.minor") + "."
				+ get("COMPONENT.system.point") + "." + get("COMPONENT.system.buildCode");
		clusterProps.put(key, version + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		clusterProps.store(clusterFile);
		BIFLogger.info("Cluster: " + environment + " configuration recorded as " + key + " in " + clusterFile.getAbsolutePath());
	}

	/**
	 * The name of this node, which tells the slaves apart.
	 */
	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			BIFLogger.error(e);
			String host = System.getenv("COMPUTERNAME");
			if (host == null) {
				host = System.getenv("HOSTNAME");
			}
			return host == null ? "unknown" : host;
		}
	}
}

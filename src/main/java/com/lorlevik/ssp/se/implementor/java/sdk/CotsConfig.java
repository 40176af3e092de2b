/*
 * Ant task whose mode attribute picks one action. In "name" mode it reads src/build.xml under
 * projectLoc and stores the root element's name attribute as cots.name, or sets cots.error if the
 * file is missing. In "hide" mode it passes the folder dev.home/cots.name to SVNCheckout.hideSVN,
 * so it depends on cots.name having been set by an earlier "name" run in the same project. Any
 * other mode does nothing.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;

import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Parses build.xml for the component name, hides .svn directories of the
 * checked out component.
 *
 * @see org.apache.tools.ant.Task
 *
 */
public class CotsConfig extends Task {

    /**
     * The empty default matches neither mode, so execute does nothing unless a mode is set.
     */
    private String mode = "";

    public void setMode(String mode) {
        this.mode = mode;
    }

    private void name() {
        String projectLoc = getProject().getProperty("projectLoc");
        File build = new File(projectLoc + File.separator + "src" + File.separator + "build.xml");
        if (build.exists()) {
            File propFile = new File(getProject().getProperty("-BIFLocation"),
                    "java" + File.separator
                    + "sdk" + File.separator + "sdk.properties");
            // The sdk.properties file under -BIFLocation and the wthome property are handed to the
            // parser together with build.xml.
            Document doc = Tools.fileToDocument(build, getProject().getProperty("wthome"), propFile);
            Element root = doc.getDocumentElement();
            NamedNodeMap nodeMap = root.getAttributes();
            // Attribute names are compared case-insensitively and the first match wins; if there
            // is none, neither cots.name nor cots.error is set.
            for (int n = 0; n < nodeMap.getLength(); n++) {
                String attName = nodeMap.item(n).getNodeName();
                String attValue = nodeMap.item(n).getNodeValue();
                if (attName.equalsIgnoreCase("name")) {
                    getProject().setProperty("cots.name", attValue);
                    return;
                }
            }
        } else {
            getProject().setProperty("cots.error", "build.xml cannot be found. build.xml must be available during checkout to verify component name.");
        }
    }

    private void hide() {
        SVNCheckout cots = new SVNCheckout();
        // The folder path is built from two properties by string joining.
        cots.hideSVN(new File(getProject().getProperty("dev.home")
                + File.separator + getProject().getProperty("cots.name")));
    }

    @Override
    public void execute() {
        if (mode.equalsIgnoreCase("name")) {
            name();
        } else if (mode.equalsIgnoreCase("hide")) {
            hide();
        }
    }

}

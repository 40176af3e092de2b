/*
 * Generates an Ant script for a two-step AntForm wizard and writes it to scripts/gui/GUIUser.xml
 * under -BIFLocation. scriptBuilder joins four targets. -initialize sets up the classpath and task
 * definitions and loads properties. gui1 asks for userInstallType and WT safe area confirmation.
 * gui2 shows one field per component option found by ParseComponent. abort handles cancel. gui1's
 * Next button runs gui2, and both forms save to gui.properties, which gui2 reloads so that gui1's
 * answers carry over.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.biftasks.ParseComponent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Build xml string for wizard and execution of generated xml file.
 *
 * @see com.lorlevik.ssp.se.implementor.java.BIFMaster
 *
 */
public class GUI extends BIFMaster {

    /**
     * The unless guard skips this target when -initialized is set. Jars come from
     * executionDirectory (top level only) and -BIFLocation (recursively), and
     * erroronmissingdir="false" keeps a missing folder from failing the build.
     */
    private static StringBuffer initialize() {
        StringBuffer result = new StringBuffer("\t<target name=\"-initialize\" unless=\"-initialized\">\n");
        result.append("\t\t<path id=\"bif.classpath\">\n");
        result.append("\t\t\t<fileset dir=\"${executionDirectory}\" erroronmissingdir=\"false\">\n");
        result.append("\t\t\t\t<include name=\"*.jar\"/>\n");
        result.append("\t\t\t</fileset>\n");
        result.append("\t\t\t<fileset dir=\"${-BIFLocation}\" erroronmissingdir=\"false\">\n");
        result.append("\t\t\t\t<include name=\"**/*.jar\"/>\n");
        result.append("\t\t\t</fileset>\n");
        result.append("\t\t</path>\n\n");
        result.append("\t\t<taskdef name=\"bifTask\" classname=\"com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask\" classpathref=\"bif.classpath\"/>\n");
        result.append("\t\t<taskdef name=\"antform\" classname=\"com.sardak.antform.AntForm\" classpathref=\"bif.classpath\"/>\n");
        // Ant properties cannot be changed once set, so keys in sdk.properties win over the same
        // keys in BIFCurrentProperties.properties.
        result.append("\t\t<property file=\"${-BIFLocation}${/}java${/}sdk${/}sdk.properties\"/>\n");
        result.append("\t\t<property file=\"${compileSource.dest}${/}BIFCurrentProperties.properties\"/>\n");
        result.append("\t</target>\n");
        return result;
    }

    /**
     * Defaults are set before the form so its fields start at wtSafeAreaOverride=false and
     * userInstallType=None.
     */
    private static StringBuffer optionalInstall() {
        StringBuffer result = new StringBuffer("\t<target name=\"gui1\" depends=\"-initialize\">\n");
        result.append("\t\t<property name=\"wtSafeAreaOverride\" value=\"false\"/>\n");
        result.append("\t\t<property name=\"userInstallType\" value=\"None\"/>\n");
        // The condition sets a boolean property if the WT_HOME is not pointing to a WTSA    
        result.append("\t\t<condition property=\"wtSafeAreaNotExists\" value=\"true\">\n");
        // wtSafeAreaNotExists becomes true only when ${wtdev}/wtSafeArea/siteMod is not an
        // existing directory.
        result.append("\t\t\t<not><available file=\"${wtdev}${/}wtSafeArea${/}siteMod\" type=\"dir\"/></not>\n");
        result.append("\t\t</condition>\n");
        result.append("\t\t<antform save=\"${compileSource.dest}${/}gui.properties\" title=\"BIF - Build and Install Framework\""
                + " stylesheet=\"${-BIFLocation}${/}scripts${/}gui${/}antMenuStyle.test\">\n");
        result.append("\t\t\t<label>============= Execute Variant Options =============${sdk.userInstallType.1}${sdk.userInstallType.3}</label>\n");
        // The three choices drive which option-scoped fields gui2 shows.
        result.append("\t\t\t<selectionProperty property=\"userInstallType\" label=\"${sdk.userInstallType.2}\" values=\"Testing,All,None\"/>\n");
        // The label only appears if no WTSA is defined as the WT_HOME
        result.append("\t\t\t<label if=\"wtSafeAreaNotExists\">${sdk.wtSafeArea}</label>\n");
        // The property is only displayed when there's a <label> displayed.
        result.append("\t\t\t<booleanProperty property=\"wtSafeAreaOverride\" label=\"Do you wish to continue?\""
                + "  if=\"wtSafeAreaNotExists\"/>\n");
        result.append("\t\t\t<controlbar>\n");
        // Next submits the form and continues with gui2.
        result.append("\t\t\t\t<button label=\"Next\" type=\"ok\" target=\"gui2\"/>\n");
        result.append("\t\t\t\t<button label=\"Reset\" type=\"reset\"/>\n");
        // Cancel runs abort instead of continuing.
        result.append("\t\t\t\t<button label=\"Cancel\" type=\"cancel\" target=\"abort\"/>\n");
        result.append("\t\t\t</controlbar>\n");
        result.append("\t\t</antform>\n");
        result.append("\t</target>\n");
        return result;
    }

    /**
     * Runs while the script is being generated, so the options parsed reflect the userInstallType
     * known in this JVM. The per-field conditions emitted below re-check the value from
     * gui.properties when Ant runs.
     */
    private static StringBuffer variable() {
        ParseComponent parseComponent = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES);
        parseComponent.setInstallation(get("userInstallType"));
        // Keyed by option tag; each inner map holds attributes such as type, caption and option.
        // Insertion order is kept, so fields appear in parse order.
        LinkedHashMap<String, LinkedHashMap<String, String>> component = parseComponent.componentParse("variable");
        StringBuffer result = new StringBuffer("\n\t<target name=\"gui2\" depends=\"-initialize\">\n");
        StringBuffer antform = new StringBuffer("");
        // Loading gui.properties first means saved answers win over the default properties written
        // below, because Ant properties cannot be changed once set.
        result.append("\t\t<property file=\"${compileSource.dest}${/}gui.properties\"/>\n");
        // REQUIRED :: Loads prompts values
        for (String optionTag : component.keySet()) {
            HashMap<String, String> hm = component.get(optionTag);
            // OPTIONAL :: Test for default values from property files                    
            String df = UserPrompt.getDefaultValue(hm);
            // A default is written only when the option has no value here and a default exists.
            if (get(optionTag) == null && df != null) {
                result.append("\t\t<property name=\"" + optionTag + "\" value=\"" + df + "\"/>\n");
            }
            // GUI-only test for option only properties
            boolean addif = false;
            // For option-scoped entries, the condition sets "<tag>-gui" when userInstallType
            // matches any listed option (ignoring case and surrounding spaces) or is "All". For
            // example, option "Testing" shows the field for Testing or All but not None.
            if (hm.get("option") != null) {
                String[] options = hm.get("option").split(",");
                result.append("\t\t<condition property=\"" + optionTag + "-gui\">\n");
                result.append("\t\t\t<or>\n");
                for (String o : options) {
                    result.append("\t\t\t\t<equals arg1=\"${userInstallType}\" arg2=\"" + o + "\" casesensitive=\"false\" trim=\"true\"/>\n");
                }
                result.append("\t\t\t\t<equals arg1=\"${userInstallType}\" arg2=\"All\" casesensitive=\"false\" trim=\"true\"/>\n");
                result.append("\t\t\t</or>\n");
                result.append("\t\t</condition>\n");
                addif = true;
            }
            antform.append("\t\t\t<");
            // Every entry needs a type; anything other than boolean becomes a text field.
            if (hm.get("type").equalsIgnoreCase("boolean")) {
                antform.append("booleanProperty ");
            } else {
                antform.append("textProperty ");
            }
            antform.append("property=\"" + optionTag + "\""
                    + " label=\"" + hm.get("caption") + "\"");
            // Password entries are text fields with masked input.
            if (hm.get("type").equalsIgnoreCase("password")) {
                antform.append(" password=\"true\"");
            }
            String ifState = "";
            if (addif) {
                ifState = " if=\"" + optionTag + "-gui\"";
            }
            antform.append(ifState + "/>\n");
        }
        result.append("\t\t<antform save=\"${compileSource.dest}${/}gui.properties\""
                + " title=\"BIF - Build and Install Framework\"");
        // showwhenempty="false" lets the form be skipped when no field applies.
        result.append(" stylesheet=\"${-BIFLocation}${/}scripts${/}gui${/}antMenuStyle.test\" showwhenempty=\"false\">\n");
        // The control bar is added only when fields exist; its Next button names no target, so the
        // wizard ends after this form.
        if (antform.length() > 0) {
            result.append(antform);
            result.append("\t\t\t<controlbar>\n");
            result.append("\t\t\t\t<button label=\"Next\" type=\"ok\"/>\n");
            result.append("\t\t\t\t<button label=\"Reset\" type=\"reset\"/>\n");
            result.append("\t\t\t\t<button label=\"Cancel\" type=\"cancel\" target=\"abort\"/>\n");
            result.append("\t\t\t</controlbar>\n");
        }
        result.append("\t\t</antform>\n");
        result.append("\t</target>\n");
        return result;
    }

    private static StringBuffer scriptBuilder() {
        // The default target gui1 makes a plain run of the script start the wizard at its first
        // form.
        StringBuffer result = new StringBuffer("<project name=\"BIF2.0Internal\" default=\"gui1\">\n");
        result.append(initialize());
        result.append(optionalInstall());
        result.append(variable());
        // ABORTS
        result.append("\n\t<target name=\"abort\">\n");
        // Cancel sets guiAbort and passes that property to bifTask.
        result.append("\t\t<property name=\"guiAbort\" value=\"User Canceled Execution\"/>\n");
        result.append("\t\t<bifTask property=\"guiAbort\"/>\n");
        result.append("\t</target>\n\n");
        // ENDING
        result.append("</project>\n");
        return result;
    }

    /**
     * Rebuilds the whole script on each call and overwrites any existing GUIUser.xml.
     */
    public static void execution() {
        try {
            File gui = new File(get("-BIFLocation") + File.separator + "scripts"
                    + File.separator + "gui" + File.separator + "GUIUser.xml");
            StringBuffer script = scriptBuilder();
            PrintStream out = new PrintStream(new FileOutputStream(gui));
            out.println(script);
            out.close();
        } catch (FileNotFoundException e) {
            BIFLogger.writeline(" Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
        }
    }

}

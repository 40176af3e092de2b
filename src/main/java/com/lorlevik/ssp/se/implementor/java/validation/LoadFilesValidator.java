/*
 * Checks the load-file entries named in a map of component attributes against three load-file
 * roots under DEVROOT, and returns every problem found as one text buffer. validate passes each
 * key to validateOneFile. That method checks that the name is present, that a matching .xml or
 * .csv exists, that its path agrees with the loadFiles root, that two boolean attributes hold true
 * or false, and that repeated '@BIF' entries for one file are not duplicates. When a resolved
 * file's root element is loadFileList, each loadFile child goes back through validateOneFile, so
 * nested lists are checked recursively.
 */
package com.lorlevik.ssp.se.implementor.java.validation;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoadFilesValidator extends BIFMaster {

    /**
     * Element and attribute names are matched case-insensitively against parsed load-file lists.
     * XML and CSV both have four characters, and validateChild relies on that when it strips
     * either one using XML.length().
     */
    public static final String FILENAME = "filename";
    public static final String LOAD_FILE = "loadFile";
    public static final String LOAD_FILE_LIST = "loadFileList";
    public static final String CONTAINER_PATH = "containerPath";
    public static final String XML = ".xml";
    public static final String CSV = ".csv";
    private final String[] extensions;
    private final LinkedHashMap<String, LinkedHashMap<String, String>> components;
    private final File loadFiles;
    private final File ptcOrigLoadFiles;
    private final File siteModLoadFiles;
    /**
     * When true, duplicate findings are logged at info level instead of being returned, so they no
     * longer stop child validation.
     */
    private final boolean skipDuplicatedFilesWarning;

    LoadFilesValidator(LinkedHashMap<String, LinkedHashMap<String, String>> components, boolean skipDuplicatedFilesWarning) {
        this.extensions = new String[]{XML, CSV};
        this.loadFiles = new File(DEVROOT, "loadFiles");
        this.ptcOrigLoadFiles = new File(DEVROOT + File.separator + "wtSafeArea" + File.separator + "ptcOrig", "loadFiles");
        this.siteModLoadFiles = new File(DEVROOT + File.separator + "wtSafeArea" + File.separator + "siteMod", "loadFiles");
        this.components = components;
        this.skipDuplicatedFilesWarning = skipDuplicatedFilesWarning;
    }

    public StringBuilder validate() {
        StringBuilder errors = new StringBuilder();
        for (String load : components.keySet()) {
            errors.append(validateOneFile(load));
        }
        return errors;
    }

    /**
     * Checks run in a fixed order. A missing name or a missing file ends the check at once, and
     * any duplicate message also returns before the load file is opened, so children of that entry
     * are not examined.
     */
    private StringBuilder validateOneFile(String load) {
        StringBuilder errors = new StringBuilder();
        if (isNullOrEmpty(load)) {
            errors.append(" - load tag is missing 'file' attribute.\n");
            return errors;
        }
        if (!validateExistence(load)) {
            errors.append(" - User defined ").append(load).append(" file does not exist. \n");
            return errors;
        }
        errors.append(validateExtensions(load));
        if (hasInvalidOverwriteValueConflicts(load)) {
            errors.append(Tools.formatString(" - User defined " +
                    load + " file does not contain a valid value for the 'overwriteValueConflicts' attribute.\n"));
        }
        if (hasInvalidSkipUnresolvedConflicts(load)) {
            errors.append(Tools.formatString(" - User defined " +
                    load + " file does not contain a valid value for the 'skipUnresolvedConflicts' attribute.\n"));
        }
        StringBuilder duplicates = validateDuplicates(load);
        if (!duplicates.toString().isEmpty()){
            errors.append(duplicates);
            return errors;
        }
        // getLoadFile returns new File("") when nothing matches; its exists() is false, so an
        // unresolved name just skips child validation.
        File loadFile = getLoadFile(load);
        if (loadFile.exists()) {
            errors.append(validateChildren(loadFile));
        }
        return errors;
    }

    private StringBuilder validateChildren(File loadFile) {
        StringBuilder sb = new StringBuilder();
        Document loadDoc = Tools.fileToDocument(loadFile, WTHOME.getAbsolutePath(), null);
        // A null document, or a root other than loadFileList, yields no messages. Text and comment
        // children are ignored by validateChild because their names are not loadFile.
        if (loadDoc != null) {
            Element rootElement = loadDoc.getDocumentElement();
            if (rootElement.getNodeName().equalsIgnoreCase(LOAD_FILE_LIST)) {
                NodeList children = rootElement.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node node = children.item(i);
                    sb.append(validateChild(node));
                }
            }
        }
        return sb;
    }

    private StringBuilder validateChild(Node node) {
        StringBuilder sb = new StringBuilder();
        String tagName = node.getNodeName();
        if (tagName.equalsIgnoreCase(LOAD_FILE)) {
            Node filenameAttribute = node.getAttributes().getNamedItem(FILENAME);
            String filename = filenameAttribute == null ? null : filenameAttribute.getNodeValue();
            // Four characters are cut for either extension, so 'parts.csv' becomes 'parts'. A
            // missing filename attribute passes null on, which validateOneFile reports as a
            // missing 'file' attribute.
            if (filename != null && (filename.endsWith(XML) || filename.endsWith(CSV))) {
                filename = filename.substring(0, filename.length() - XML.length());
            }
            sb.append(validateOneFile(filename));
        }
        return sb;
    }

    private File getLoadFile(String load) {
        // A bare name defaults to .xml here, so a name that exists only as .csv passes the
        // existence check but is never opened for children.
        if (!load.endsWith(XML) && !load.endsWith(CSV)) {
            load = load + XML;
        }
        Path keyPath = Paths.get(loadFiles.getAbsolutePath() + File.separator + load);
        if (Files.exists(keyPath)) {
            return keyPath.toFile();
        }
        keyPath = Paths.get(siteModLoadFiles.getAbsolutePath() + File.separator + load);
        if (Files.exists(keyPath)) {
            return keyPath.toFile();
        }
        keyPath = Paths.get(ptcOrigLoadFiles.getAbsolutePath() + File.separator + load);
        if (Files.exists(keyPath)) {
            return keyPath.toFile();
        }
        //Return an empty non extisting load file
        return new File("");
    }

    /**
     * Everything from the first '@' is dropped. An explicit extension is checked as given;
     * otherwise .xml and .csv are both tried. For example, 'parts@BIF2' passes if parts.xml or
     * parts.csv is in any of the three roots.
     */
    private boolean validateExistence(String load) {
        if (load.contains("@")) {
            load = load.substring(0, load.indexOf("@"));
        }
        if (load.endsWith(XML) || load.endsWith(CSV)) {
            return validateFileExistance(load);
        }
        return validateFileExistance(load + XML) || validateFileExistance(load + CSV);
    }

    private boolean validateFileExistance(String load) {
        Path keyPath = Paths.get(loadFiles.getAbsolutePath() + File.separator + load);
        Path keyPathSiteMod = Paths.get(siteModLoadFiles.getAbsolutePath() + File.separator + load);
        Path keyPathPtcOrig = Paths.get(ptcOrigLoadFiles.getAbsolutePath() + File.separator + load);
        return Files.exists(keyPath) || Files.exists(keyPathSiteMod) || Files.exists(keyPathPtcOrig);
    }

    /**
     * Runs once per extension, but only the .csv pass can add messages. If the source path cannot
     * be canonicalized, or all three roots fail to canonicalize, the 'does not exist within'
     * message is added. Otherwise the name is flagged only when the loadFiles copy is missing,
     * neither safe-area copy exists, and the canonical source path differs from the loadFiles root
     * plus the raw name.
     */
    private StringBuilder validateExtensions(String load) {
        StringBuilder errors = new StringBuilder();
        for (String ext : extensions) {
            File sourceLoadFile = getSourceLoadFile(load, ext);
            String sourceCanonicalPath = getCanonicalPath(sourceLoadFile);
            if ((isNullOrEmpty(sourceCanonicalPath) || loadFilesHasEmptyCanonicalPaths()) && isCsv(ext)) {
                errors.append(" - User defined ").append(load).append(" file does not exist within: '")
                        .append(loadFiles.getAbsolutePath()).append("'\n");
                continue;
            }
            // Built from the raw name, so '..' segments stay in it. For example, 'a/../b' gives
            // '<root>/a/../b.csv', which is not equal to the canonical '<root>/b.csv'.
            String suffix = File.separator + ((load.contains("@")) ? load.substring(0, load.indexOf("@")) : load) + ext;
            String loadFileCanonicalPath = getCanonicalPath(loadFiles) + suffix;
            boolean ptcOrigLoadFileExists = new File(getCanonicalPath(ptcOrigLoadFiles) + suffix).exists();
            boolean siteModLoadFileExists = new File(getCanonicalPath(siteModLoadFiles) + suffix).exists();
            boolean isValidCanonicalPath = (Paths.get(loadFileCanonicalPath).equals(Paths.get(sourceCanonicalPath))
                    || ptcOrigLoadFileExists || siteModLoadFileExists);
            if (!sourceLoadFile.exists() && !isValidCanonicalPath && isCsv(ext)) {
                errors.append(" - User defined ").append(load).append(" canonical path is not valid or not equal with source path.\n");
            }
        }
        return errors;
    }

    /**
     * Always resolves under loadFiles, never under the safe-area roots. The '@' suffix is cut and
     * the extension is appended unless already present.
     */
    private File getSourceLoadFile(String load, String extension) {
        String relativePath = Tools.fileSeparatedPath(load);
        if (relativePath.contains("@")) {
            relativePath = relativePath.substring(0, relativePath.indexOf("@"));
        }
        if (!relativePath.endsWith(extension)) {
            relativePath = relativePath + extension;
        }
        return new File(loadFiles, relativePath);
    }

    /**
     * True only if canonicalizing all three roots failed, since getCanonicalPath returns an empty
     * string on a null file or an IOException.
     */
    private boolean loadFilesHasEmptyCanonicalPaths() {
        return isEmptyCanonicalPath(loadFiles) && isEmptyCanonicalPath(ptcOrigLoadFiles) && isEmptyCanonicalPath(siteModLoadFiles);
    }

    private boolean isEmptyCanonicalPath(File file) {
        String canonicalPath = getCanonicalPath(file);
        return isNullOrEmpty(canonicalPath);
    }

    private String getCanonicalPath(File file) {
        if (file != null) {
            try {
                return file.getCanonicalPath();
            } catch (IOException ignored) {
                BIFLogger.verbose("Couldn't get canonical path from " + file.getAbsolutePath());
            }
        }
        return "";
    }

    private boolean isCsv(String extension) {
        return CSV.equalsIgnoreCase(extension);
    }

    private boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * An absent attribute (null) counts as valid, while any text other than true or false in any
     * letter case is invalid; for example, 'TRUE' passes and 'yes' fails.
     */
    private boolean isNotValidBooleanProperty(String property) {
        return (property != null
                && !property.equalsIgnoreCase("true")
                && !property.equalsIgnoreCase("false"));
    }

    private boolean hasInvalidOverwriteValueConflicts(String load) {
        if (components.containsKey(load)) {
            return isNotValidBooleanProperty(components.get(load).get("overwriteValueConflicts"));
        }
        return false;
    }

    private boolean hasInvalidSkipUnresolvedConflicts(String load) {
        if (components.containsKey(load)) {
            return isNotValidBooleanProperty(components.get(load).get("skipUnresolvedConflicts"));
        }
        return false;
    }

    /**
     * Runs only for keys holding '@' and compares every tag in that file's group. A tag with no
     * option is reported whenever the group has more than one tag, and two tags with the same
     * non-empty option are reported from each side of the pair. For example, 'parts' with no
     * option plus 'parts@BIF1' with option 'A' gives one message. The group is rebuilt for each of
     * its '@' keys, so messages can repeat.
     */
    private StringBuilder validateDuplicates(String load) {
        StringBuilder errors = new StringBuilder();
        if (load.contains("@")) {
            LinkedHashMap<String, LinkedHashMap<String, String>> tags = getAllTagsWithTheFile(load);
            Set<String> neededKeys = tags.keySet();
            for (String neededKey : neededKeys) {
                LinkedHashMap<String, String> params = tags.get(neededKey);
                String option = params.get("option");
                if (isNullOrEmpty(option) && tags.size() > 1) {
                    String message = "\nDuplicated files in component.xml in install tag, element " + params.get("file") + ".";
                    if (!skipDuplicatedFilesWarning) {
                        errors.append(message);
                    } else {
                        BIFLogger.info(message);
                    }
                }
                for (String anotherNeededKey : neededKeys) {
                    // a tag is not a duplicate of itself
                    if (anotherNeededKey.equals(neededKey)) {
                        continue;
                    }
                    String anotherOption = tags.get(anotherNeededKey).get("option");
                    if (!isNullOrEmpty(option) && !isNullOrEmpty(anotherOption) && option.equals(anotherOption)) {
                        String message = "Duplicated files in component.xml in install tag, element " + params.get("file");
                        if (!skipDuplicatedFilesWarning) {
                            errors.append(message);
                        } else {
                            BIFLogger.info(message);
                        }
                    }
                }
            }
        }
        return errors;
    }

    private LinkedHashMap<String, LinkedHashMap<String, String>> getAllTagsWithTheFile(String load) {
        LinkedHashMap<String, LinkedHashMap<String, String>> neededKeys = new LinkedHashMap<>();
        String key = load;
        if (key.contains("@")) {
            key = key.substring(0, key.indexOf("@"));
        }
        if (components.containsKey(key)) {
            neededKeys.put(key, components.get(key));
        }
        for (int i = 1; i <= components.size(); i++) {
            String newKey = key + "@BIF" + i;
            if (components.containsKey(newKey)) {
                neededKeys.put(newKey, components.get(newKey));
            }
        }
        return neededKeys;
    }

}

package com.lorlevik.ssp.se.implementor.java.utilities.register;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The following are accessible constants:
 * <ul>
 * <li>public static final String NULL_VERSION = "0";
 * <li>public static final String NULL_MAJOR = "1";
 * <li>public static final String NONNUMERIC_VERSION = "2";
 * <li>public static final String INVALID_VERSION = "3";
 * <li>public static final String NEGATIVE_VERSION = "4";
 * <li>public static final String INCOMPLETE_VERSION_INFO = "5";
 * <br>
 * <li>public static final String WT_CODEBASE_LOCATION_DIR_DNE = "6";
 * <li>public static final String WT_CODEBASE_LOCATION_PROP_MISSING = "8";
 * <li>public static final String WT_SQL_DIR_PROP_MISSING = "9";
 * <li>public static final String REGISTRY_DIR_NOT_INITED_YET = "10";
 * <li>public static final String SQL_DIR_NOT_INITED_YET = "11";
 * <li>public static final String IA_FILE_NOT_WRITABLE = "12";
 * <li>public static final String IA_DIR_DNE_AND_CANNOT_CREATE = "13";
 * <li>public static final String CANT_LOAD_CP_WT_PROPS = "14";
 * <li>public static final String CANT_LOAD_CP_DB_PROPS = "15";
 * <br>
 * <li>public static final String MUST_BE_ONE_OR_MORE_IAS = "17";
 * <li>public static final String REG_DIR_DNE = "18";
 * <li>public static final String SQL_DIR_DNE = "19";
 * <li>public static final String CANT_OPEN_IAR = "20";
 * <li>public static final String FILE_NOT_FOUND = "21";
 * <li>public static final String INSTALLING_IA = "22";
 * <li>public static final String WARNING_UIAR_DEPRECATED = "23";
 * <li>public static final String REG_DIR_CANT_CREATE = "24";
 * <li>public static final String FILE_NOT_WRITABLE = "25";
 * <li>public static final String BAD_FILE_EXTENSION = "26";
 * <li>public static final String INSTALLING_LOCALE = "27";
 * <li>public static final String INSTALLING_TEMP_PATCH = "28";
 * <li>public static final String INSTALLER_CDROOT_NAD = "29";
 * <li>public static final String INSTALLER_CDROOT_UNDEFINED = "30";
 * <br>
 * <li>public static final String INSTALLER_CDROOT_NOT_INITIALIZED = "31";
 * <li>public static final String INSTALL_ROOT_NOT_INITIALIZED = "32";
 * <li>public static final String INSTALL_ROOT_CANNOT_BE_NULL = "33";
 * <li>public static final String SECONDARY_REG_DIR_UNDEF = "34";
 * <li>public static final String INSTREG_XML_DNE = "35";
 * <li>public static final String INSTALL_REG_CANNOT_BE_NULL = "36";
 * <li>public static final String FROM_DIRECTORY_ARGUMENT_IS_NULL_OR_EMPTY = "37";
 * <li>public static final String TO_DIRECTORY_ARGUMENT_IS_NULL_OR_EMPTY = "38";
 * <li>public static final String FILE_ARRAY_ARGUMENT_IS_NULL_OR_EMPTY = "39";
 * <br>
 * <li>public static final String FROM_DIRECTORY_DNE = "40";
 * <li>public static final String FROM_DIRECTORY_ARGUMENT_IS_NULL = "41";
 * <li>public static final String TO_DIRECTORY_ARGUMENT_IS_NULL = "42";
 * <li>public static final String CANNOT_MAKE_DIRECTORY = "43";
 * <li>public static final String CANNOT_REPLACE_FILE = "44";
 * <li>public static final String CANNOT_DELETE_FILE = "45";
 * <li>public static final String CANNOT_FIND_FILE = "46";
 * <li>public static final String CANNOT_RENAME_FILE = "47";
 * <li>public static final String MALFORMED_INSTALLED_ASSEMBLY = "48";
 * <li>public static final String INSTALLER_COMP_MAP_DOC_NO_ROOT_ELEM = "49";
 * <li>public static final String ROOT_ELEM_MUST_BE_COMP_MAP_ELEM = "50";
 * <li>public static final String CANNOT_ADD_ASSEMBLY = "51";
 * <li>public static final String ELEM_ATTRIBUTE_VALUE_CANNOT_BE = "52";
 * <li>public static final String INSTALL_REG_CODE_MISMATCH = "53";
 * <li>public static final String CANNOT_SET_ATTR_ON_ELEM = "54";
 * <li>public static final String CANNOT_SAVE_THIS_INSTALLED_ASSM = "55";
 * <li>public static final String CANNOT_MERGE_THIS_INSTALLED_ASSM = "56";
 * <li>public static final String INSTALLER_TEMP_EXTRACTION_ROOT_NOT_INITIALIZED = "57";
 */
@RBUUID("com.lorlevik.windchill.instassm.instassmResource")
public final class instassmResource extends WTListResourceBundle {
    /**
     * error message - Tells the user that they have encountered a null version
     * string.
     **/
    @RBEntry("Null version is not allowed.")
    public static final String NULL_VERSION = "0";

    /**
     * error message - Tells the user that they have encountered a null major
     * version.
     **/
    @RBEntry("Null major is not allowed")
    public static final String NULL_MAJOR = "1";

    /**
     * error message - Tells the user that they have encountered a version with a
     * non-numeric character.
     **/
    @RBEntry("Non-numeric character found in version string: {0}")
    public static final String NONNUMERIC_VERSION = "2";

    /**
     * error msg - Tells the user that the entered version is invalid.
     **/
    @RBEntry("The version you have entered is invalid: {0}")
    public static final String INVALID_VERSION = "3";

    /** error message - Tells the user an invalid negative version number. **/
    @RBEntry("The version contains a negative value: {0}")
    public static final String NEGATIVE_VERSION = "4";

    /** error message - Tells the user the version information is incomplete. **/
    @RBEntry("There is a null minor or micro version with a non-null micro or build version")
    public static final String INCOMPLETE_VERSION_INFO = "5";

    /** error message. Tells the user an invalid path. **/
    @RBEntry("The $(wt.codebase.location) path ({0}) from the wt.properties found in the classpath does not exist.")
    public static final String WT_CODEBASE_LOCATION_DIR_DNE = "6";

    /**
     * error message. Tells the user the wt.codebase.location property is not
     * within the local wt.properties file.
     **/
    @RBEntry("The property 'wt.codebase.location' is not defined in the wt.properties found on the classpath.")
    public static final String WT_CODEBASE_LOCATION_PROP_MISSING = "8";

    /**
     * error message. Tells the user the wt.sql.dir property is not
     * within the db.properties file.
     **/
    @RBEntry("The property 'wt.sql.dir' is not defined in the db.properties found using $(wt.home) defined in the wt.properties found on the classpath.")
    public static final String WT_SQL_DIR_PROP_MISSING = "9";

    /**
     * error message. Tells the user the registry directory has not been
     * determined.
     **/
    @RBEntry("The IA registry directory has not been determined yet.  The tool you are using must call the method {0}, {1}, or {2} first.")
    public static final String REGISTRY_DIR_NOT_INITED_YET = "10";

    /**
     * error message. Tells the user the sql directory has not been determined.
     **/
    @RBEntry("The sql root directory has not been determined yet.  The tool you are using must call the method {0} or {1} first.")
    public static final String SQL_DIR_NOT_INITED_YET = "11";

    /**
     * error message. Tells the user the file is not writable and needs to be.
     **/
    @RBEntry("The file {0} is not writable.  In needs to be in order to store an installed assembly file.")
    public static final String IA_FILE_NOT_WRITABLE = "12";

    /**
     * error message. Tells the user that the directory does not exist and cannot
     * be created.
     **/
    @RBEntry("The installed assembly registry directory {0} doesn't exist and cannot be created.")
    public static final String IA_DIR_DNE_AND_CANNOT_CREATE = "13";

    /**
     * error message. Tells the user that the wt.properties file cannot be loaded
     * from the local file system.
     **/
    @RBEntry("Unable to load local wt.properties off of classpath.")
    public static final String CANT_LOAD_CP_WT_PROPS = "14";

    /**
     * error message. Tells the user that the db.properties file cannot be loaded
     * from the local file system.
     **/
    @RBEntry("Unable to load db.properties off of classpath.")
    public static final String CANT_LOAD_CP_DB_PROPS = "15";

    /** error message. Tells the user there must be at least one installed assembly file. **/
    @RBEntry("There must be at least one {0} file in the {1} directory.")
    public static final String MUST_BE_ONE_OR_MORE_IAS = "17";

    /** error message. Tells the user the registry directory does not exist. **/
    @RBEntry("The registry directory ({0}) does not exist.")
    public static final String REG_DIR_DNE = "18";

    /** error message. Tells the user the sql directory does not exist. **/
    @RBEntry("The sql directory ({0}) does not exist.")
    public static final String SQL_DIR_DNE = "19";

    /**
     * error message. Tells the user that the InstalledAssemblyRegistry code cannot
     * open the local file needed to load InstalledAssemblyRegistry information.
     **/
    @RBEntry("Unable to open local file containing InstalledAssemblyRegistry information: {0}")
    public static final String CANT_OPEN_IAR = "20";

    /** error message. Tells the user a file cannot be found. **/
    @RBEntry("File cannot be found: {0}")
    public static final String FILE_NOT_FOUND = "21";

    /**
     * trace message. Tells the user we are installing an an assembly id.
     **/
    @RBEntry("Installing .ia for assembly id {0}.")
    public static final String INSTALLING_IA = "22";

    /**
     * trace message. Tells the user this class is deprecated.
     **/
    @RBEntry("WARNING: This class is deprecated.  Use the class {0} now.")
    public static final String WARNING_UIAR_DEPRECATED = "23";

    /**
     * error message. Tells the user that the instr registry directory cannot be
     * created.
     **/
    @RBEntry("Unable to create the directory {0} for unknown reasons.")
    public static final String REG_DIR_CANT_CREATE = "24";

    /**
     * error message. Tells the user the file is not writable and needs to be.
     **/
    @RBEntry("The file {0} is not writable.  In needs to be in order to store installation registry content.")
    public static final String FILE_NOT_WRITABLE = "25";

    /**
     * error message. Tells the user the file has a wrong file extension.
     **/
    @RBEntry("Unrecognized file extension for file {0}.")
    public static final String BAD_FILE_EXTENSION = "26";

    /**
     * trace message. Tells the user we are installing an an assembly's locale.
     **/
    @RBEntry("Installing record that locale {0} is installed.")
    public static final String INSTALLING_LOCALE = "27";

    /**
     * trace message. Tells the user we are installing a temp patch.
     **/
    @RBEntry("Installing record that temp patch {0} is installed.")
    public static final String INSTALLING_TEMP_PATCH = "28";

    /**
     * error message. Tells the user that the given installer CD root is not a
     * directory.
     **/
    @RBEntry("The installer CD root specified is not a directory: {0}")
    public static final String INSTALLER_CDROOT_NAD = "29";

    /**
     * error message. Tells the user the installer CD root was requested outside an installer
     * context. As with every entry here, the string value is the lookup key, so each value must
     * stay unique within this bundle.
     */
    @RBEntry("The installer CD root is undefined when not running within an installer context.")
    public static final String INSTALLER_CDROOT_UNDEFINED = "30";

    /**
     * error message. Tells the user the installer CD root was read before it was set.
     */
    @RBEntry("The installer CD root is not initialized.")
    public static final String INSTALLER_CDROOT_NOT_INITIALIZED = "31";

    /**
     * error message. Tells the user the install root was read before it was set.
     */
    @RBEntry("The install root is not initialized.")
    public static final String INSTALL_ROOT_NOT_INITIALIZED = "32";

    /**
     * error message. Tells the user a null install root was supplied.
     */
    @RBEntry("The install root cannot be null.")
    public static final String INSTALL_ROOT_CANNOT_BE_NULL = "33";

    /**
     * error message. Tells the user no secondary install registry directory is defined.
     */
    @RBEntry("The secondary install registery directory is undefined.")
    public static final String SECONDARY_REG_DIR_UNDEF = "34";

    /**
     * error message. Tells the user an install registry XML file is missing; {0} is that file.
     */
    @RBEntry("A required install registery XML file is missing: {0}")
    public static final String INSTREG_XML_DNE = "35";

    /**
     * error message. Tells the user a null install registry directory was supplied.
     */
    @RBEntry("The install registry directory cannot be null.")
    public static final String INSTALL_REG_CANNOT_BE_NULL = "36";

    /**
     * error message. Tells the user the source directory argument was null or an empty string.
     */
    @RBEntry("The from directory argument is null or empty.")
    public static final String FROM_DIRECTORY_ARGUMENT_IS_NULL_OR_EMPTY = "37";

    /**
     * error message. Tells the user the target directory argument was null or an empty string.
     */
    @RBEntry("The to directory argument is null or empty.")
    public static final String TO_DIRECTORY_ARGUMENT_IS_NULL_OR_EMPTY = "38";

    /**
     * error message. Tells the user the file array argument was null or had no elements.
     */
    @RBEntry("The file array argument is null or empty.")
    public static final String FILE_ARRAY_ARGUMENT_IS_NULL_OR_EMPTY = "39";

    /**
     * error message. Tells the user the source directory does not exist; {0} is that directory.
     */
    @RBEntry("The from directory does not exist: {0}")
    public static final String FROM_DIRECTORY_DNE = "40";

    /**
     * error message. Tells the user the source directory argument was null. Unlike entry 37, this
     * does not cover the empty case.
     */
    @RBEntry("The from directory argument is null.")
    public static final String FROM_DIRECTORY_ARGUMENT_IS_NULL = "41";

    /**
     * error message. Tells the user the target directory argument was null. Unlike entry 38, this
     * does not cover the empty case.
     */
    @RBEntry("The to directory argument is null.")
    public static final String TO_DIRECTORY_ARGUMENT_IS_NULL = "42";

    /**
     * error message. Tells the user a directory could not be created; {0} is that directory.
     */
    @RBEntry("Cannot make directory: {0}")
    public static final String CANNOT_MAKE_DIRECTORY = "43";

    /**
     * error message. Tells the user a file could not be replaced; {0} is that file.
     */
    @RBEntry("Cannot replace file: {0}")
    public static final String CANNOT_REPLACE_FILE = "44";

    /**
     * error message. Tells the user a file could not be deleted; {0} is that file.
     */
    @RBEntry("Cannot delete file: {0}")
    public static final String CANNOT_DELETE_FILE = "45";

    /**
     * error message. Tells the user a file could not be found; {0} is that file.
     */
    @RBEntry("Cannot find file: {0}")
    public static final String CANNOT_FIND_FILE = "46";

    /**
     * error message. Tells the user a file could not be renamed; {0} is that file.
     */
    @RBEntry("Cannot rename file: {0}")
    public static final String CANNOT_RENAME_FILE = "47";

    /**
     * error message. Tells the user an element lacks a required attribute; {0} is the element name
     * and {1} is the attribute name.
     */
    @RBEntry("Malformed {0} element, the {1} attribute must be non null.")
    public static final String MALFORMED_INSTALLED_ASSEMBLY = "48";

    /**
     * error message. Tells the user the installer component map document has no root element.
     */
    @RBEntry("Installer component map document contains no root element.")
    public static final String INSTALLER_COMP_MAP_DOC_NO_ROOT_ELEM = "49";

    /**
     * error message. Tells the user the component map has the wrong root element; {0} is the
     * expected element name.
     */
    @RBEntry("Root element of Installer component map document must be: {0}")
    public static final String ROOT_ELEM_MUST_BE_COMP_MAP_ELEM = "50";

    /**
     * error message. Tells the user an assembly cannot be added; {0} is the assembly, {1} is its
     * install registry version and {2} is the version of the management code. Entries 55 and 56
     * use the same argument order.
     */
    @RBEntry("Cannot add this installed assembly: {0}.  The installed assembly's install registry version ({1}) is newer then the version ({2}) of this install registry's management code.")
    public static final String CANNOT_ADD_ASSEMBLY = "51";

    /**
     * error message. Tells the user an attribute holds a forbidden value; {0} is the element, {1}
     * is the attribute and {2} is the rejected value.
     */
    @RBEntry("The '{0}' attribute '{1}' cannot be: {2}")
    public static final String ELEM_ATTRIBUTE_VALUE_CANNOT_BE = "52";

    /**
     * error message. Tells the user the installer's built-in install registry version, {0}, is
     * newer than the version on the CD image, {1}.
     */
    @RBEntry("Install registry code mismatch.  The version built into the installer '{0}' is newer than the version on the CD image '{1}'.")
    public static final String INSTALL_REG_CODE_MISMATCH = "53";

    /**
     * error message. Tells the user attributes cannot be set; {0} is the assembly, {1} is its
     * instreg version and {2} is the management code's instreg version.
     */
    @RBEntry("Cannot set attributes on element.  The '{0}' assemblies' instreg version '{1}' is greater then the install registry's management code instreg version '{2}'.")
    public static final String CANNOT_SET_ATTR_ON_ELEM = "54";

    /**
     * error message. Tells the user an assembly cannot be saved; the arguments follow the order of
     * entry 51.
     */
    @RBEntry("Cannot save this installed assembly: {0}.  The installed assembly's install registry version ({1}) is newer then the version ({2}) of this install registry's management code.")
    public static final String CANNOT_SAVE_THIS_INSTALLED_ASSM = "55";

    /**
     * error message. Tells the user an assembly cannot be merged; the arguments follow the order
     * of entry 51.
     */
    @RBEntry("Cannot merge this installed assembly: {0}.  The installed assembly's install registry version ({1}) is newer then the version ({2}) of this install registry's management code.")
    public static final String CANNOT_MERGE_THIS_INSTALLED_ASSM = "56";

    /**
     * error message. Tells the user the installer temp extraction root was read before it was set.
     */
    @RBEntry("The installer temp extraction root is not initialized.")
    public static final String INSTALLER_TEMP_EXTRACTION_ROOT_NOT_INITIALIZED = "57";
}

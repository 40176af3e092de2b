/*
 * Keeps configuration for the SQL command tool in a static defaults map and one shared instance
 * built from the command-line arguments. Each lookup checks JVM system properties first and falls
 * back to the defaults, which a configuration file read by setInstance can extend. Typed getters
 * turn the resulting string into a boolean, int, long, bit flag or a File resolved against the
 * working directory. getScriptContext and getConnection build a script context and a JDBC
 * connection from these values. getDatabaseIgnore_ErrorCodes reads the shared instance rather than
 * this, so setInstance or getInstance must run first.
 */
package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * SQLCommandConfiguration contains all of the static configuration and
 * initialization properties for the 'SQLCommandTool'.
 * <p>
 * Property values are taken from the system properties first, otherwise from
 * the defaults, which may be extended by the SQL command line tools
 * properties file.
 */
public class SQLCommandConfiguration
{
    /**
     * Every public property name below starts with this prefix, so VERBOSE is
     * "wt.tools.sql.verbose".
     */
    protected static final String PROPERTY_PREFIX = "wt.tools.sql.";

    public static final String WORKING_DIRECTORY_NAME = PROPERTY_PREFIX + "workingDirectory";
    public static final String CONFIGURATION_FILE_NAME = PROPERTY_PREFIX + "configurationFileName";
    public static final String DB_USER = PROPERTY_PREFIX + "dbUser";
    public static final String DB_PASSWORD = PROPERTY_PREFIX + "dbPassword";
    public static final String SERVICE_NAME = PROPERTY_PREFIX + "serviceName";
    public static final String JDBC_TYPE = PROPERTY_PREFIX + "jdbcType";
    public static final String JDBC_VENDOR = PROPERTY_PREFIX + "jdbcVendor";
    public static final String DATA_SOURCE_CLASS_NAME = PROPERTY_PREFIX + "dataSourceClassName";
    public static final String WINDCHILL_CONNECTION = PROPERTY_PREFIX + "windchillConnection";
    public static final String AUTOCOMMIT = PROPERTY_PREFIX + "autoCommit";
    public static final String VERBOSE = PROPERTY_PREFIX + "verbose";
    public static final String WARNING_OUTPUT_FILE_NAME = PROPERTY_PREFIX + "warningOutputFileName";
    public static final String ERROR_OUTPUT_FILE_NAME = PROPERTY_PREFIX + "errorOutputFileName";
    public static final String TIMEOUT = PROPERTY_PREFIX + "timeout";

    /**
     * An unprefixed standard system property, used as the working directory when neither the first
     * argument nor the workingDirectory property gives one.
     */
    private static final String SYSTEM_HOME_DIRECTORY = "user.home";

    /**
     * The four flags are separate bits of one integer property tested by getFlag; for example, a
     * value of 5 sets VERBOSE_ECHO_FLAG and SQL_COMMAND_PROGRESS_FLAG.
     */
    public static final int VERBOSE_ECHO_FLAG = 0x01;
    public static final int SCRIPT_NAME_ECHO_FLAG = 0x02;
    public static final int SQL_COMMAND_PROGRESS_FLAG = 0x04;
    public static final int SQL_COMMAND_TIMING_FLAG = 0x08;
    /**
     * The map is static, so every instance sees it, including ones made with the public
     * constructor, and entries added from one configuration file stay after setInstance runs
     * again.
     */
    private static final HashMap<String, String> DEFAULTS = new HashMap<>();
    static
    {
        DEFAULTS.put(JDBC_TYPE, "thin");
        DEFAULTS.put(CONFIGURATION_FILE_NAME, "SQLCommandTool.properties");
        DEFAULTS.put(WARNING_OUTPUT_FILE_NAME, "warnings.txt");
        DEFAULTS.put(ERROR_OUTPUT_FILE_NAME, "errors.txt");
    }
    private static SQLCommandConfiguration instance = null;

    private String[] commandLineArguments = null;
    private File workingDirectory = null;
    /**
     * Holds the trimmed, comma-separated second argument; the empty string means no codes are
     * ignored.
     */
    private String databaseIgnore_ErrorCodes= "";

    public SQLCommandConfiguration()
    {
        return;
    }
    /**
     * Create the single, static instance of SQLCommandConfiguration from the
     * command line arguments (working directory or configuration file,
     * database error codes to ignore, script path).
     * 
     * @throws IOException
     */
    public static SQLCommandConfiguration setInstance(String[] a_commandLineArguments) throws IOException
    {
        // Each call replaces the previous instance, but the static defaults are not cleared.
        instance = new SQLCommandConfiguration();
        instance.commandLineArguments =  a_commandLineArguments;

        int argumentCount = (a_commandLineArguments == null) ? 0 : a_commandLineArguments.length;

        File configFile = null;
        if (argumentCount > 0) 
        {
            // An existing directory becomes the working directory and an existing file becomes the
            // configuration file; a path that does not exist is ignored.
            File file = new File(a_commandLineArguments[0]);
            if (file.exists() )
            {
            	if (file.isDirectory())
            	{
            		instance.workingDirectory = file;
            	}else
                {
                    configFile = file;
                }
            }
            if (argumentCount > 1 && a_commandLineArguments[1] != null)
            {
            	instance.databaseIgnore_ErrorCodes = a_commandLineArguments[1].trim();
            }            
        }

        if (configFile == null)
        {
            // With no directory argument, workingDirectory is still null here, so the
            // configuration file name, by default "SQLCommandTool.properties", is resolved against
            // the process's current directory.
            configFile = new File(instance.workingDirectory, instance.get(CONFIGURATION_FILE_NAME));
        }
        if (configFile.exists())
        {
            // read the configuration file
            Properties configProperties = new Properties();
            try (FileInputStream configStream = new FileInputStream(configFile))
            {
                configProperties.load(configStream);
            }
            // File entries go into the defaults, so a system property with the same name still
            // takes precedence.
            setDefaults(configProperties);
        }
        // The working directory is resolved after the file is loaded, so the file may supply it.
        if (instance.workingDirectory == null)
        {
            String workingDirectoryName = instance.get(WORKING_DIRECTORY_NAME);
            if (workingDirectoryName == null)
            {
                workingDirectoryName = instance.get(SYSTEM_HOME_DIRECTORY);
            }
            instance.workingDirectory = new File(workingDirectoryName);
        }
        return instance;
    }
    /**
     * Retrieve the single, static instance of SQLCommandConfiguration
     * 
     * @return SQLCommandConfiguration
     * @throws IOException
     */
    public static SQLCommandConfiguration getInstance() throws IOException
    {
    	// Lazy creation passes no arguments, so only the configuration file name from the
    	// properties is looked up.
    	if(instance == null) {
    		setInstance(null);
    	}
    	return instance;
    }

    public static void setDefaults(Properties a_defaults)
    {
        // propertyNames also returns names from the Properties' own defaults, and each copied
        // entry overwrites an existing default.
        Enumeration e = a_defaults.propertyNames();
        while (e.hasMoreElements())
        {
            String name = e.nextElement().toString();
            DEFAULTS.put(name, a_defaults.getProperty(name));
        }
    }
    
    public static void setDefaults(Map<String, String> a_defaults)
    {
    	DEFAULTS.putAll(a_defaults);
    }
    
    public static void setDefault(String a_key, String a_value)
    {
    	DEFAULTS.put(a_key, a_value);
    }

    // ////////////////////////////////////////////////////////////
    // Basic getters
    // ////////////////////////////////////////////////////////////
    /**
     * Retrieve the value for the specified property from the system
     * properties. If the property is not found there, the default value is
     * used.
     */
    public String get(String a_name)
    {
        String value = System.getProperty(a_name);
        if (value == null)
        {
            value = DEFAULTS.get(a_name);
        }
        return value;
    }

    public boolean get(String a_name, boolean a_default)
    {
        boolean value = a_default;
        String stringValue = get(a_name);
        if (stringValue != null)
        {
            // Boolean.valueOf gives true only for "true", ignoring case; any other text yields
            // false, not a_default.
            value = Boolean.valueOf(stringValue).booleanValue();
        }
        return value;
    }

    public int get(String a_name, int a_default)
    {
        int value = a_default;
        String stringValue = get(a_name);
        if (stringValue != null)
        {
            // Text that is not a number throws NumberFormatException instead of falling back to
            // a_default.
            value = Integer.valueOf(stringValue).intValue();
        }
        return value;
    }

    public long getAsLong(String a_name)
    {
        // -1 marks a missing property, which callers cannot tell apart from a stored "-1".
        long value = -1;
        String stringValue = get(a_name);
        if (stringValue != null)
        {
            value = Long.valueOf(stringValue).longValue();
        }
        return value;
    }

    public boolean getFlag(String a_name, int a_value)
    {
        // A missing property counts as 0, so every flag tests false.
        int flagValue = get(a_name, 0);
        return ((flagValue & a_value) != 0);
    }

    public File getFile(String a_name, boolean a_useWorkingDirectory)
    {
        String fileName = get(a_name);
        // The property must be set, because a null name makes the File constructor throw
        // NullPointerException.
        File file = new File(fileName);
        // A name that does not exist as given is tried again under the working directory, and that
        // second File is returned whether it exists or not.
        if (!file.exists() && a_useWorkingDirectory)
        {
            file = new File(workingDirectory, fileName);
        }
        return file;
    }

    /**
     * Method which instantiates the ScriptContext instance, which will be
     * used to obtain needed Script/SQL related properties.
     * 
     * @return
     * @throws ClassNotFoundException
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public ScriptContext getScriptContext()
        throws ClassNotFoundException,  SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        ScriptContext scriptContext = null;
        // A third command-line argument is taken as the script path; otherwise a class is loaded
        // by name and its static getScriptPaths is invoked with a null target to supply the paths.
        if (commandLineArguments != null && commandLineArguments.length > 2)
        {
            scriptContext = new DefaultScriptContext(commandLineArguments[2]);
        }
        else
        {
            // obtain the script paths from the WindchillBridge via reflection
            Class windchillBridgeClass = Class.forName("wt.tools.sql.windchill.WindchillBridge");
            Method method = windchillBridgeClass.getMethod("getScriptPaths");
            File[] scriptPaths = (File[])method.invoke(null);
            scriptContext = new DefaultScriptContext(scriptPaths);
        }
        if (scriptContext == null)
        {
            scriptContext = new DefaultScriptContext();
        }
        return scriptContext;
    }

    /**
     * Method which instantiates the JDBC Connection instance, which will be
     * used when needing to execute various SQL statements.
     * 
     * @return
     * @throws SQLException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public Connection getConnection()
        throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
    	// Credentials come from the unprefixed system properties "dbUser" and "dbPassword".
    	// Autocommit stays off unless the autoCommit property reads "true".
    	Connection connection = SQLCommandTool.getConnection(System.getProperty("dbUser"),System.getProperty("dbPassword"));
    	if(null!=connection)
    	connection.setAutoCommit(this.get(AUTOCOMMIT, false));
    	
    	return connection;
    }
    
    public List<String> getDatabaseIgnore_ErrorCodes()
    {    	
    	List<String> errorCodeList = new ArrayList<String>();
    	// An empty value yields an empty list. Otherwise the value is split on commas without
    	// trimming, so "1, 2" gives "1" and " 2".
    	if(instance.databaseIgnore_ErrorCodes==null || instance.databaseIgnore_ErrorCodes.equals(""))
    	{
    		return errorCodeList;
    	}
    	else{
    		String[] errorCodeArr = instance.databaseIgnore_ErrorCodes.split(",");    		    		
    		errorCodeList = new ArrayList<String>(Arrays.asList(errorCodeArr));        		
    	}
        
		return errorCodeList;
	}


}

package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.sql.Connection;
import java.util.List;

/**
 * The script file is parsed on each execute, not in the constructor, so getCommandList returns
 * null before the first execute.
 */
public class ScriptCommand extends AbstractListCommand
{
  private List<Command> commandList = null;  private ScriptContext scriptContext = null;  private boolean autoClose;  /**
   * Constructs an instance of this class.
   * @param a_fileName the name of the script file to run.
   * @param a_echo if true then the command is echoed.
   * @param a_autoClose auto close setting passed to the parsed commands.
   * @param a_scriptContext the context used to locate the script.
   */
  public ScriptCommand(String a_fileName, boolean a_echo, boolean a_autoClose, ScriptContext a_scriptContext)
  {
    super(a_fileName, a_echo);  this.autoClose = a_autoClose;  this.scriptContext = a_scriptContext;
  }  /**
   * Returns the commands list contained within this command.
   * @return the commands list contained within this command.
   * @throws Exception if anything goes wrong.
   */
  @Override
  protected List<Command> getCommandList() throws Exception
  {
    return commandList;
  }  /**
   * Returns the name of context under which the commands obtained from this
   *  command's script are executed.
   * @return the name of context under which the commands obtained from this
   *  command's script are executed.
   * @throws Exception if anything goes wrong.
   */
  @Override
  protected String getContextName() throws Exception
  {
    return text;
  }  /**
   * Executes this script command and returns a list of 0 or more results.
   * @param a_connection the connection to execute the script on.
   * @param a_executionHandler the commands execution handerl which is called
   *  to execute a command with.
   * @return a list of 0 or more results.
   * @throws Exception if anything goes wrong.
   */
  @Override
  public List<SQLResult> execute(Connection a_connection, CommandExecutionHandler a_executionHandler) throws Exception
  {
    // The name is echoed, then the file is parsed, and only then does super.execute run, since it
    // reads commandList through getCommandList. Nested "@" scripts reuse this context and
    // autoClose setting.
    boolean verboseScriptName = SQLCommandConfiguration.getInstance().getFlag(SQLCommandConfiguration.VERBOSE, SQLCommandConfiguration.SCRIPT_NAME_ECHO_FLAG);  if (verboseScriptName)
      BIFLogger.info(this.text, false);  echo();  this.commandList = SQLCommandTool.parse(this.scriptContext.getInputScript(text), echo, this.autoClose, this.scriptContext);  List<SQLResult> list = super.execute(a_connection, a_executionHandler);  if (verboseScriptName)
      BIFLogger.info("\r\n", false);  return list;
  }
}

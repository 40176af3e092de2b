package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import java.io.BufferedReader;

/**
 * Maps a script name, as given to ScriptCommand or written after "@", to a reader that parse reads
 * to its end.
 */
public interface ScriptContext
{
  /**
   * Returns a reader representing a source for script input that corresponds
   *  to the supplied script file name.
   * @param a_fileName the name of the script file that is to be used to locate a reader.
   * @return a reader representing a source for script input that corresponds
   *  to the supplied script file name.
   * @throws Exception if anthing goes wrong.
   */
  BufferedReader getInputScript(String a_fileName) throws Exception;

}

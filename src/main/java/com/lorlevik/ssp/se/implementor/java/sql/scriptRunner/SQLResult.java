package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import java.sql.ResultSet;

/**
 * An association of a result set and the command that created the result set.
 */
public class SQLResult
{
  /** database result set */
  private ResultSet resultSet;  /** number of rows affected by the invocation */
  private int rowsAffected;  /** command that has executed to produce the result set */
  private Command command;  /**
   * Creates an instance of this class.
   * @param a_resultSet JDBC result set supplied to the structure on
   *  instantiation.
   * @param a_rowsAffected number of rows affected by the command.
   * @param a_command originating command whose execution produced
   *  a result.
   */
  public SQLResult(ResultSet a_resultSet, int a_rowsAffected, Command a_command)
  {
    this.resultSet = a_resultSet;  this.rowsAffected = a_rowsAffected;  this.command = a_command;
  }  /**
   * Returns the result set that originted from the containted command.
   * @return the result set that originted from the containted command.
   */
  public ResultSet getResultSet()
  {
    return resultSet;
  }
  /**
   * Returns the number of rows affected by the command.
   * @return the number of rows affected by the command.
   */
  public int getRowsAffected()
  {
    return rowsAffected;
  }
  /**
   * Closes the result set and commands associated with this structure.
   * @throws Exception if the resultset or command throw an exception on closing.
   */
  public void close() throws Exception
  {
    // The result set may be null, but the command is always closed and must not be null.
    if (resultSet != null)
      resultSet.close();  this.command.close();
  }

}

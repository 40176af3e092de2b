package com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions;

/**
 * Represents an exception when EnhancedBIF can't instantiate specified
 * verifier. Typically this kind of exception occurs when the verifier handler
 * class specified in Validation Framework specification file can't be
 * instantiated by Java. This can happen if the handler class doesn't have empty
 * parameters constructor, or can't be found.
 * 
 */
public class MissingVerifierHandlerException extends Exception {
  private static final long serialVersionUID = 5976983308875863460L;

  public MissingVerifierHandlerException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause, such as a class lookup or instantiation error, so
   * its stack trace stays attached.
   */
  public MissingVerifierHandlerException(Throwable cause) {
    super(cause);
  }
}

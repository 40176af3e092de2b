package com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions;

/**
 * This class represents an exception in EnhancedBIF engine. When this exception is thrown and not caught, Validation
 * Framework will fail. Because Validation Framework is called directly by Windchill, this also means that Windchill
 * operation will fail.
 * 
 */
public class VFException extends Exception {
  private static final long serialVersionUID = 2282688119226725963L;

  public VFException() {
    super();
  }

  /**
   * Keeps both a context message and the cause; an uncaught VFException fails the Windchill
   * operation that called the framework.
   */
  public VFException(String message, Throwable cause) {
    super(message, cause);
  }

  public VFException(Throwable cause) {
    super(cause);
  }

  public VFException(String message) {
    super(message);
  }
}

package com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions;

import com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.AbstractVerifier;

/**
 * Represents exception occurred during the verification of an object by
 * Verifiers.
 * 
 */
public class VerifierException extends Exception {
  private static final long serialVersionUID = 4943981053844686570L;

  public VerifierException() {
    super();
  }

  public VerifierException(String message) {
    super(message);
  }

  public VerifierException(Throwable cause) {
    super(cause);
  }

  public VerifierException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Build a VerifierException from an Exception. It adds more information to the error message by displaying params and
   * values used to call the verifier that threw the exception.
   * 
   * @param e
   *          the Exception that was thrown while appling the verifier
   * @param verifier
   *          the verifier from which we want to retrieve the params and values
   */
  public VerifierException(Exception e, AbstractVerifier verifier) {
    // Neither e nor verifier may be null, because both are dereferenced while building the
    // message. The text puts the original exception, the parameters and the values on separate
    // lines, and the original is kept as the cause.
    super(e.toString() + "\n" + "Params: " + verifier.getParameters() + "\n" + "Values: " + verifier.getValues(), e);
  }
}

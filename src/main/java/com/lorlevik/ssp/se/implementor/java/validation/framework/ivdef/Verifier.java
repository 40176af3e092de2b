package com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef;

import java.util.HashSet;
import java.util.Set;

/**
 * This class represents verifier node in Validation Framework specification file. Each verifier node contains a handler
 * and sets of required parameters that will be applied only to certain type of values.
 * 
 */
public class Verifier {
  private Set params;
  private Set values;
  private String handler;

  /**
   * Both sets start empty so the parser can add to them directly; the setters replace the
   * instances the parser fills.
   */
  public Verifier() {
    this.values = new HashSet();
    this.params = new HashSet();
  }

  public String getHandler() {
    return handler;
  }

  public Set getParams() {
    return params;
  }

  public Set getValues() {
    return values;
  }

  public void setHandler(String handler) {
    this.handler = handler;
  }

  public void setParams(Set params) {
    this.params = params;
  }

  public void setValues(Set values) {
    this.values = values;
  }
}

/*
 * Holds one parsed specification file, its path and a set of Verifier objects that VFDefDOMParser
 * fills in, and offers ordering by path and a text dump of every verifier.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Represents a Validation Framework specification file.
 * 
 */
@SuppressWarnings("unchecked")
public class VFDef implements Comparable {
  private static final String nl = System.getProperty("line.separator");

  private String path;
  private Set verifiers;

  public VFDef() {
    // Starts with an empty set so the parser can add verifiers directly through getVerifiers().
    this.verifiers = new HashSet();
  }

  public String getPath() {
    return path;
  }

  public Set getVerifiers() {
    return verifiers;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setVerifiers(Set verifiers) {
    this.verifiers = verifiers;
  }

  @Override
  public int compareTo(Object other) {
    if (other instanceof VFDef) {
      VFDef input = (VFDef) other;
      // A null path sorts first; two null paths compare as equal.
      if (getPath() == null) {
        return input.getPath() == null ? 0 : -1;
      } else if (input.getPath() == null) {
        return 1;
      } else {
        // Non-null paths compare in reverse string order, so a path "b" sorts before "a"; any
        // argument that is not a VFDef yields -1.
        return input.getPath().compareTo(getPath());
      }
    }
    return -1;
  }

  @Override
  public String toString() {
    // Lists each verifier's handler, params and values one per line with the platform separator;
    // the order follows HashSet iteration and is not fixed.
    StringBuffer sb = new StringBuffer("Verifiers: " + nl);
    Iterator i = getVerifiers().iterator();

    while (i.hasNext()) {
      Verifier verifier = (Verifier) i.next();
      sb.append(" Handler = " + verifier.getHandler() + nl);
      sb.append(" Params:" + nl);
      Iterator p = verifier.getParams().iterator();

      while (p.hasNext()) {
        Param param = (Param) p.next();
        sb.append("  " + param.getName() + " = " + param.getValue() + nl);
      }

      sb.append(" Values:" + nl);
      Iterator p1 = verifier.getValues().iterator();

      while (p1.hasNext()) {
        String value = (String) p1.next();
        sb.append("  " + value + nl);
      }
    }

    return sb.toString();
  }
}

package com.lorlevik.ssp.se.implementor.java.validation.framework;

import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.MissingVerifierHandlerException;
import com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.AbstractVerifier;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is the Core class of the Factory Design Pattern. It creates the
 * Handlers instances. For a given Handler class name, ie: "com.foo.Handler",
 * the factory will be able to create an instance of the Handler class
 * received as an argument. Only the classes in the classpath are taken into
 * account.
 */
public class VerifierFactory {

    /**
     * The logger
     */
    private static final StringBuffer ERRORLOGGER = new StringBuffer("");

    /**
     * The Handlers instances list
     */
    private final static List verifierList = new LinkedList();

    /**
     * Returns one shared instance per class name. It is created on first request with the
     * no-argument constructor and kept for the life of the process. Load and instantiation
     * failures are logged and rethrown as MissingVerifierHandlerException. A class that is not an
     * AbstractVerifier fails the cast with an uncaught ClassCastException.
     */
    public static synchronized AbstractVerifier getVerifier(String name)
            throws MissingVerifierHandlerException {

        Class verifierClass = null;
        AbstractVerifier verifier = null;

        // Caching process
        verifier = isVerifierInstanciated(name);
        if (verifier != null) {
            return verifier;
        }

        try {
            verifierClass = Class.forName(name);
            verifier = (AbstractVerifier) verifierClass.newInstance();
            verifierList.add(verifier);
            return verifier;
        } catch (ClassNotFoundException e) {
            ERRORLOGGER.append("Handler class not found: " + name + "\n");
            throw new MissingVerifierHandlerException(name);
        } catch (InstantiationException e) {
            ERRORLOGGER.append("Instantiation failed: " + name + "\n");
            throw new MissingVerifierHandlerException(name);
        } catch (IllegalAccessException e) {
            ERRORLOGGER.append("Instantiation failed: " + name + "\n");
            throw new MissingVerifierHandlerException(name);
        }
    }

    /**
     * Can we find the instance of a verifier already instanciated ?
     *
     * @param name -> the verifier name
     * @return a AbstractVerifier
     */
    private static AbstractVerifier isVerifierInstanciated(String name) {
        // A linear scan that compares fully qualified class names, so only a name written exactly
        // as the class name finds the cached instance.
        Iterator i = verifierList.iterator();
        AbstractVerifier verifier;

        while (i.hasNext()) {
            verifier = (AbstractVerifier) i.next();

            if (verifier.getClass().getName().equals(name)) {
                return verifier;
            }
        }

        return null;
    }

    public static StringBuffer getERRORLOGGER() {
        return ERRORLOGGER;
    }
}

package com.lorlevik.ssp.se.implementor.java.validation.framework;

import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.MissingVerifierHandlerException;
import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;
import com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef.VFDef;
import com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef.Verifier;
import com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.AbstractVerifier;

import java.util.Iterator;
import java.util.Set;

/**
 * This class exists primarily to run the configuration files and call the
 * verifier handlers.
 */
public class Runner {

    /**
     * The logger
     */
    protected final static StringBuffer ERRORLOGGER = new StringBuffer("");

    /**
     * Running the objects verifications
     *
     * @param config One configuration with the objects' info
     * @return boolean Status
     * @throws MissingVerifierHandlerException, VerifierException
     */
    public static boolean run(VFDef config) throws MissingVerifierHandlerException, VerifierException {

        // The overall return status
        boolean status = true;

        // I get the list of verifications for every configuration
        Set verifiers = config.getVerifiers();

        // Every verifier of the config runs, even after one fails. Only a missing handler aborts
        // the config, and it rethrows after appending the factory's log.
        Iterator i = verifiers.iterator();
        Verifier verifier;
        String handlerName;
        AbstractVerifier handler;

        while (i.hasNext()) {
            verifier = (Verifier) i.next();

            // I get the class name of the Handler
            handlerName = verifier.getHandler();

            // I get the Handler Instance
            try {
                handler = VerifierFactory.getVerifier(handlerName);
                // The factory returns one shared instance per class name, so state left over from
                // earlier runs must be cleared before new parameters are set.
                handler.reset();

                // I pass all the verification attributes to the Handler
                handler.setParameters(verifier.getParams());
                handler.setValues(verifier.getValues());
                // I run the verifications on the objects with the handler
                if (!handler.main()) {
                    // ERRORLOGGER is static and never cleared here, so its text accumulates over
                    // every call in the process.
                    ERRORLOGGER.append(handler.getERRORLOGGER());
                    ERRORLOGGER.append(" - Verification failed on: " + handler.toString() + "\n\n");
                    status = false;
                }
            } catch (MissingVerifierHandlerException e) {
                // The factory log is also cumulative, so this appends every earlier lookup failure
                // as well, not only the current one.
                ERRORLOGGER.append(VerifierFactory.getERRORLOGGER() + "\n");
                throw new MissingVerifierHandlerException(e);
            }
        }
        return status;
    }

    public static StringBuffer getERRORLOGGER() {
        return ERRORLOGGER;
    }
}

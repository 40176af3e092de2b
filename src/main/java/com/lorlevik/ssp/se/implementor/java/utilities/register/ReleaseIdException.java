/*
 * Signals that ReleaseId rejected a version string, part or assembly id; each constructor hands
 * its arguments unchanged to WTException as a detail text, a resource bundle key with parameters,
 * or a wrapped cause.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.register;

import wt.util.WTException;

public class ReleaseIdException extends WTException
{
    public ReleaseIdException(String presentation_detail)
    {
        super(presentation_detail);
    }


    public ReleaseIdException(
             String     resource_bundle_name
            ,String     message_key
            ,Object[]   params)
    {
        super(resource_bundle_name, message_key, params);
    }


    public ReleaseIdException(Exception ex)
    {
        super(ex);
    }



    public ReleaseIdException(Exception ex, String presentation_detail)
    {
        super(ex, presentation_detail);
    }
    

    /**
     * ReleaseId.createFrom uses this form to wrap a NumberFormatException from a non-numeric
     * version part, keeping it as the cause.
     */
    public ReleaseIdException(
             Exception  ex
            ,String     resource_bundle_name
            ,String     message_key
            ,Object[]   params)
    {
        super(ex, resource_bundle_name, message_key, params);
    }

    
}

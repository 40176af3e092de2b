package com.lorlevik.ssp.se.implementor.java.utilities;

import com.lorvitec.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import wt.util.WTProperties;

/**
 * Helper class to validate basic authentications. This class will not work if basic authentication is disabled on the
 * Windchill system.
 */
public class BasicAuthenticator
{
    /** URL used to check the basic authentication */
    private static final URL  AUTH_URL;

    /** Initialize the static URL field */
    static
    {
        try
        {
            WTProperties wtp = WTProperties.getLocalProperties();
            // The first property that is set wins. If none is set, the last fallback becomes
            // "null/wt.httpgw.HTTPServer/echo", which has no protocol and fails here.
            AUTH_URL = new URL(wtp.getProperty("com.lorlevik.jws.security.basic.authenticationURL",
                    wtp.getProperty("wt.adapter.authenticationURL", wtp.getProperty("wt.httpgw.url.authenticated") + "/wt.httpgw.HTTPServer/echo")));
        }
        catch(Exception e)
        {
            // After this error the class cannot be initialised again, and later uses fail with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The default constructor
     */
    public BasicAuthenticator()
    {
    }

    /**
     * Validates the username and password combination without affecting any current user's session. <br>
     * If the basic HTTP authentication is disabled, or there is a login failure for any other reason this method will
     * return <i>false</i>.
     * 
     * @param username the username for the authentication
     * @param password the password for the authentication
     * @return a boolean value indicating whether the combination is valid or not
     */
    public boolean validate(String username, String password)
    {
        boolean valid = false;
        HttpURLConnection connection = null;
        // Get a new connection
        try
        {
            connection = (HttpURLConnection) AUTH_URL.openConnection();
            connection.setDoInput(true);
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);
            connection.connect();
            /**
             * Cookies sent back by the server in Set-Cookie headers are collected and sent again with the
             * authenticated request.
             */
            String cookieHeader = null;

            // If this succeeds then we should never set the username and password
            try
            {
                // The first request carries no credentials. An error response throws here and
                // leads into the catch block.
                connection.getInputStream();
                // No authentication was requested, so the credentials cannot be validated.
                valid = false;
            }
            catch(Exception e)
            {
                // Get a new response code
                int responseCode = connection.getResponseCode();
                // Only continue on 401
                if(responseCode != 401)
                    return valid;

                // Get the header fields
                Map<String, List<String>> headers = connection.getHeaderFields();
                // Get the WWW-Authenticate field
                String challenge = connection.getHeaderField("WWW-Authenticate");
                if(challenge == null)
                    return valid;

                // Make sure the challenge type is handled
                if(!challenge.toLowerCase().startsWith("basic "))
                    return valid;

                List<String> setCookies = headers.get("Set-Cookie");
                // Parse the list's string elements.
                if(setCookies != null)
                {
                    List<String> cookies = new ArrayList<String>(setCookies.size());
                    for(String setCookie : setCookies)
                    {
                        // Tokenize each individual cookie string on the comma. These represent multiple cookies that
                        // are set as part of one Set-Cookie header.
                        StringTokenizer cookieTokenizer = new StringTokenizer(setCookie, ",");
                        while(cookieTokenizer.hasMoreTokens())
                        {
                            String oneCookie = cookieTokenizer.nextToken();
                            // Truncate rest of cookie attributes, if present
                            int semicolon = oneCookie.indexOf(';');
                            // Cookie attributes after ";" are dropped: "id=1; Path=/" becomes
                            // "id=1".
                            String cookie = semicolon != -1 ? oneCookie.substring(0, semicolon).trim() : oneCookie;
                            // A fragment without "=" is the rest of an attribute value, such as an expiry date,
                            // and is skipped.
                            if(cookie.indexOf('=') != -1)
                                cookies.add(cookie);
                        }
                    }

                    if(cookies.size() > 0)
                    {
                        StringBuilder header = new StringBuilder();
                        for(Iterator<String> cookiesIter = cookies.iterator(); cookiesIter.hasNext();)
                        {
                            // Cookies are joined as "a=1; b=2" for a single Cookie header.
                            header.append(cookiesIter.next()).append(cookiesIter.hasNext() ? "; " : "");
                        }
                        cookieHeader = header.toString();
                    }
                }
                // Get another new connection
                connection.disconnect();
                connection = (HttpURLConnection) AUTH_URL.openConnection();
                connection.setDoInput(true);
                connection.setAllowUserInteraction(false);
                connection.setUseCaches(false);
                // The header value is the Base64 form of "username:password".
                connection.setRequestProperty("Authorization", "Basic " + Base64.encode(username + ":" + password));
                // Re-request with the cookies from the first connection
                if(cookieHeader != null)
                    connection.setRequestProperty("Cookie", cookieHeader);
                connection.connect();

                connection.getInputStream();
                int finalResponseCode = connection.getResponseCode();
                // Any 2xx counts as valid. Error statuses throw from getInputStream and end up as
                // false.
                valid = finalResponseCode >= 200 && finalResponseCode <= 299;
            }
        }
        catch(Exception e)
        {
            valid = false;
        }
        finally
        {
            if(connection != null)
            {
                connection.disconnect();
            }
        }
        return valid;
    }

}

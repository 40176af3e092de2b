// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorvitec.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding.
 */
public class Base64 {

	/**
	 * @return the Base64 form of the UTF-8 bytes of the text
	 */
	public static String encode(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}

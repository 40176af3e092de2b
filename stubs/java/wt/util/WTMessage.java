// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message given as entry {@code key} of resource bundle {@code resource}, formatted with
 * {@link MessageFormat}. If the bundle or the entry is missing, the key itself is the pattern.
 */
public class WTMessage {

	private final String resource;
	private final String key;
	private final Object[] params;

	public WTMessage(String resource, String key, Object[] params) {
		this.resource = resource;
		this.key = key;
		this.params = params;
	}

	public String getLocalizedMessage() {
		String pattern = key;
		if (resource != null && key != null) {
			try {
				pattern = ResourceBundle.getBundle(resource).getString(key);
			} catch (MissingResourceException e) {
				// keep the key as the pattern
			}
		}
		if (pattern == null) {
			return null;
		}
		return MessageFormat.format(pattern, params);
	}

	@Override
	public String toString() {
		return getLocalizedMessage();
	}
}

// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.util.resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

/**
 * A resource bundle whose entries are the static String constants of the subclass annotated with
 * {@link RBEntry}: the constant's value is the key, the annotation's value is the text.
 */
public abstract class WTListResourceBundle extends ListResourceBundle {

	@Override
	protected Object[][] getContents() {
		List<Object[]> contents = new ArrayList<Object[]>();
		for (Field field : getClass().getDeclaredFields()) {
			RBEntry entry = field.getAnnotation(RBEntry.class);
			if (entry == null || !Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) {
				continue;
			}
			try {
				field.setAccessible(true);
				contents.add(new Object[] { field.get(null), entry.value() });
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot read resource key " + field.getName(), e);
			}
		}
		return contents.toArray(new Object[contents.size()][]);
	}
}

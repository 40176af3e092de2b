// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.util.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text of a resource bundle entry, put on the constant that holds the entry's key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RBEntry {

	String value();
}

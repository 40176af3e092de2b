// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.vc.config;

/**
 * Access to the config service.
 */
public class ConfigHelper {

	public static ConfigService service = new ConfigService();
}

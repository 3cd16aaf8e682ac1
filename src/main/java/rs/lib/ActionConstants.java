/*
 * Holds the shared key name under which an action value is stored.
 */
package rs.lib;

public class ActionConstants {
	public static String actionKey = "action";
}

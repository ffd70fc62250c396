package co.mellevel.lib.util;

/**
 * The built-in blocked host list is empty.
 */
public class Defaults {
    // built-in blocked hosts
    public static final String[] blockedHosts = new String[0];
}

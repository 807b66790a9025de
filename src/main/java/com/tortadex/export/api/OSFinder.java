package com.tortadex.export.api;

/**
 * Tells the operating system the module runs on, from the os.name system property.
 */
public class OSFinder
{
    public enum OS {
        WINDOWS,
        MAC,
        OTHER
    }

    public static OS getOS() {
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.startsWith("windows")) {
            return OS.WINDOWS;
        }
        return osName.startsWith("mac") ? OS.MAC : OS.OTHER;
    }
}

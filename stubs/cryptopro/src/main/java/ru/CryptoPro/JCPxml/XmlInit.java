package ru.CryptoPro.JCPxml;

/**
 * Plain stand-in for CryptoPro JCP's XML security set-up: the project signs no XML, so it only
 * records that it ran.
 */
public final class XmlInit {

    private static boolean initialized;

    private XmlInit() {
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void init() {
        initialized = true;
    }
}

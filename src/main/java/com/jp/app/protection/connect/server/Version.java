/*
 * Singleton holding this build's version strings for VersionSupport; the manager's log banner
 * reads the full version from it.
 */
package com.jp.app.protection.connect.server;

import dev.util.VersionSupport;

public class Version extends VersionSupport {

    public static final String VERSION = "4.5.3";

    public static final String SUB_VERSION = "";

    private static Version fInstance = null;

    private Version() {
        super(VERSION, SUB_VERSION);
    }

    public static Version getInstance() {
        // Created on the first call, with getProperties called once on the new instance.
        if (fInstance == null) {
            fInstance = new Version();
            fInstance.getProperties();
        }
        return fInstance;
    }

}

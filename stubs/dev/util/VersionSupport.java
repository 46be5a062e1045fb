/*
 * Stand-in for dev.util.VersionSupport, a class of the maker's utility library that no registry serves.
 * Written from its callers in Protection! Connect (Version): it holds a product's version and sub version
 * and gives them as properties and as one full version string.
 */
package dev.util;

import java.util.Properties;

public class VersionSupport {

    protected String fVersion = null;
    protected String fSubVersion = null;
    protected Properties fProperties = null;

    // ===============================================================================
    // Constructor
    // ===============================================================================
    public VersionSupport(String aVersion, String aSubVersion) {
        super();
        fVersion = aVersion;
        fSubVersion = aSubVersion;
    }

    // ===============================================================================
    // Public Methods
    // ===============================================================================
    public Properties getProperties() {
        if (fProperties == null) {
            fProperties = new Properties();
            fProperties.setProperty("version", fVersion);
            fProperties.setProperty("sub_version", fSubVersion);
        }
        return fProperties;
    }

    public String getFullVersion() {
        return fSubVersion.length() == 0 ? fVersion : fVersion + " " + fSubVersion;
    }

}

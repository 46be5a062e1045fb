/*
 * Reads and writes list-like entries kept in a flat Properties object, where an index name such as
 * "connector" gives a count key "connector.count" and item keys like "connector[1].name". Callers
 * set the index name, then move the position with setIndex and read or write plain keys, which get
 * the current position's prefix. The Properties object is the one passed in, so every write shows
 * up for its other holders.
 */
package com.jp.app.protection.connect.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class IndexedPropertiesSupport implements Cloneable {

    protected Properties fProperties = null;
    protected String fIndexName = null;
    protected String fItemCountPropertyName = null;
    protected int fIndex = 0;
    protected int fItemCount = 0;

    // ===============================================================================
    // Constructor
    // ===============================================================================
    public IndexedPropertiesSupport(Properties aProperties) {
        super();
        fProperties = aProperties;
    }

    // ===============================================================================
    // Public Methods
    // ===============================================================================
    public int getItemCount() {
        // A missing count key yields -1, so a loop up to this value runs zero times; a non-numeric
        // value throws NumberFormatException.
        return Integer.parseInt(fProperties.getProperty(fItemCountPropertyName, "-1"));
    }

    public void setItemCount(int aItemCount) {
        putItemCount(aItemCount);
    }

    public int getIndex() {
        return fIndex;
    }

    public void setIndex(int aIndex) {
        fIndex = aIndex;
    }

    public String getIndexName() {
        return fIndexName;
    }

    public void setIndexName(String aIndexName) {
        // Setting the same name again keeps the current index; a new name recomputes the count key
        // and rewinds to 0.
        if (fIndexName == null || !fIndexName.equals(aIndexName)) {
            fIndexName = aIndexName;
            fItemCountPropertyName = fIndexName + ".count";
            setIndex(0);
        }

    }

    protected void putItemCount(int anItemCount) {
        fProperties.put(fItemCountPropertyName, String.valueOf(anItemCount));
    }

    public String getIndexedPropertyName(String aPropertyName) {
        return getIndexedPropertyPrefix() + aPropertyName;
    }

    public String getIndexedPropertyPrefix() {
        // With index name "connector" and index 2 this gives "connector[2]."; the closing "]."
        // keeps index 2 from matching keys of index 20.
        return fIndexName + "[" + fIndex + "]" + ".";
    }

    public Collection getIndexedPropertyNames() {
        String sKey;
        List result = new ArrayList();
        String sPrefix = getIndexedPropertyPrefix();
        Iterator keys = fProperties.keySet().iterator();
        while (keys.hasNext()) {
            sKey = (String) keys.next();
            if (sKey.startsWith(sPrefix)) {
                result.add(sKey);
            }
        }
        return result;
    }

    public String getProperty(String key) {
        return fProperties.getProperty(getIndexedPropertyName(key));
    }

    public String getProperty(String key, String defaultValue) {
        return fProperties.getProperty(getIndexedPropertyName(key), defaultValue);
    }

    public synchronized Object setProperty(String key, String value) {
        return fProperties.setProperty(getIndexedPropertyName(key), value);
    }

    /**
     * The copy is shallow: it shares the same Properties object but has its own index and names.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (Exception ex) {
            return null;
        }
    }

}

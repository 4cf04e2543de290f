/*
 * One key-value pair with its own id, as held in BCCategory's customValues. It is a plain mutable
 * holder with no checks for null or duplicate keys.
 */
package com.valtenor.sdk;

public class BCCustomValue {
    private String customValueID;
    private String key;
    private String value;

    public String getCustomValueID() { return customValueID; }

    public void setCustomValueID(String customValueID) { this.customValueID = customValueID; }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }
}

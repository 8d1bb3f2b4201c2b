/*
 * Stand-in for the Capacitor runtime's PluginCall: the options of one call from the web layer and
 * its outcome, which stays pending until the plugin resolves or rejects it.
 */
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data == null ? new JSObject() : data;
    }

    public String getString(String key, String defaultValue) {
        Object v = data.opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object v = data.opt(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object v = data.opt(key);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        result = value;
    }

    public void reject(String message) {
        error = message;
    }

    /** What the call resolved with, or null while pending or when rejected. */
    public JSObject getResult() {
        return result;
    }

    /** The rejection's message, or null. */
    public String getError() {
        return error;
    }
}

/*
 * Stand-in for the Capacitor runtime's Plugin base class: gives the plugin its context and starts
 * activities whose result comes back to the plugin's @ActivityCallback method of the given name.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;

import java.lang.reflect.Method;

public class Plugin {

    private BridgeActivity bridge;
    private PluginCall savedCall;
    private String callbackName;

    void load(BridgeActivity bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge;
    }

    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        savedCall = call;
        this.callbackName = callbackName;
        bridge.startForPlugin(this, intent);
    }

    void handleResult(int resultCode, Intent data) throws Exception {
        PluginCall call = savedCall;
        savedCall = null;
        for (Method m : getClass().getDeclaredMethods()) {
            if (m.getName().equals(callbackName) && m.isAnnotationPresent(ActivityCallback.class)) {
                m.setAccessible(true);
                m.invoke(this, call, new ActivityResult(resultCode, data));
                return;
            }
        }
        throw new NoSuchMethodException(callbackName);
    }
}

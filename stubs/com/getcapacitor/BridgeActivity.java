/*
 * Stand-in for the Capacitor runtime's BridgeActivity, without its web view: creates the registered
 * plugins, takes a call from the web layer as plugin name + method name + options, and hands an
 * activity's result back to the plugin that started it.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private static final int REQUEST_CODE = 0x5043;

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private Plugin waiting;

    /** Call before super.onCreate. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.load(this);
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + c.getName(), e);
            }
        }
    }

    /** A call from the web layer; the returned call holds its outcome once the plugin answers. */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin p = plugins.get(pluginName);
        if (p == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android");
            return call;
        }
        // Here the first public method with this name and @PluginMethod runs at once on the
        // caller's thread, so the outcome is already set when callPlugin returns, unless the
        // plugin is waiting on an activity. In Capacitor, calls come from the web view and run on
        // the bridge's plugin thread.
        for (Method m : p.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) {
                try {
                    m.invoke(p, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    call.reject(e.toString());
                }
                return call;
            }
        }
        call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
        return call;
    }

    void startForPlugin(Plugin plugin, Intent intent) {
        waiting = plugin;
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE || waiting == null) return;
        Plugin p = waiting;
        waiting = null;
        try {
            p.handleResult(resultCode, data);
        } catch (Exception e) {
            throw new IllegalStateException("activity result not delivered", e);
        }
    }
}

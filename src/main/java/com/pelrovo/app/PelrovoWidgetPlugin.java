/*
 * Bridges JavaScript to the home-screen widgets. guardar hands a string to PelrovoWidgets.guardar
 * for the widgets to display. estado reads it back through PelrovoWidgets.leer and reports whether
 * widgets of each type are placed.
 */
package com.pelrovo.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.pelrovo.app.widget.PelrovoRachaWidget;
import com.pelrovo.app.widget.PelrovoRelojWidget;
import com.pelrovo.app.widget.PelrovoWidgets;

/**
 * Pelrovo — plugin PelrovoWidget.
 * Puente JS -> widgets: guarda el volcado que muestran los widgets e informa su estado.
 */
@CapacitorPlugin(name = "PelrovoWidget")
public class PelrovoWidgetPlugin extends Plugin {

    /** Guarda el volcado (la línea recibida) para los widgets. */
    @PluginMethod
    public void guardar(PluginCall call) {
        String linea = call.getString("linea", "");
        try {
            // Any exception while storing becomes a rejection with a fixed message, and the
            // exception's own text is not passed on.
            PelrovoWidgets.guardar(getContext(), linea);
        } catch (Exception e) {
            call.reject("no se pudo guardar el volcado");
            return;
        }
        call.resolve();
    }

    /** Diagnóstico mínimo: tamaño del volcado y si hay widgets colgados de cada tipo. */
    @PluginMethod
    public void estado(PluginCall call) {
        JSObject ret = new JSObject();
        AppWidgetManager m = AppWidgetManager.getInstance(getContext());
        String linea = "";
        // If reading fails, the empty default stays, so bytes reports 0 instead of the call being
        // rejected.
        try { linea = PelrovoWidgets.leer(getContext()); } catch (Exception ignored) { }
        ret.put("bytes", linea.length());
        ret.put("reloj", hay(m, PelrovoRelojWidget.class));
        ret.put("racha", hay(m, PelrovoRachaWidget.class));
        call.resolve(ret);
    }

    private boolean hay(AppWidgetManager m, Class<?> cls) {
        try {
            // True when at least one instance of that widget provider is placed on the home
            // screen. Any error counts as none.
            return m.getAppWidgetIds(new ComponentName(getContext(), cls)).length > 0;
        } catch (Exception e) {
            return false;
        }
    }
}

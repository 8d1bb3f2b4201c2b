/*
 * Starts the Capacitor bridge with the PelrovoFilesPlugin and PelrovoWidgetPlugin classes, and
 * from onCreate to onDestroy keeps one PelrovoWidgetRefresco registered for the intents matched by
 * PelrovoWidgets.filtro.
 */
package com.pelrovo.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.pelrovo.app.widget.PelrovoWidgetRefresco;
import com.pelrovo.app.widget.PelrovoWidgets;

/**
 * Pelrovo — actividad principal: registra los plugins y el receptor que repinta los widgets.
 */
public class MainActivity extends BridgeActivity {

    private final PelrovoWidgetRefresco refresco = new PelrovoWidgetRefresco();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugins must be registered before super.onCreate, because that is where the bridge
        // builds them.
        registerPlugin(PelrovoFilesPlugin.class);
        registerPlugin(PelrovoWidgetPlugin.class);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later need an explicit export flag, and RECEIVER_NOT_EXPORTED stops
            // other apps from sending to this receiver.
            registerReceiver(refresco, PelrovoWidgets.filtro(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refresco, PelrovoWidgets.filtro());
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(refresco);
        super.onDestroy();
    }
}

/*
 * Gives a hand-run trace under Robolectric and asserts nothing. It builds the activity, asks the
 * shadow widget manager for one widget of each kind, and sends a whole dump file through the
 * PelrovoWidget plugin's guardar method. It then prints the call's outcome and walks each widget's
 * rendered view tree, so the values shown come from what guardar repainted.
 */
package com.pelrovo.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.pelrovo.app.widget.PelrovoRachaWidget;
import com.pelrovo.app.widget.PelrovoRelojWidget;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Arranca Pelrovo en Robolectric: coloca un widget de cada tipo, le pasa el volcado del archivo
 * -Dvolcado=… por el puente como haría la capa web, e imprime lo que muestra cada widget.
 * mvn -B -q test -Dtest=Arranque -Dvolcado=ejemplo.tsv
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        // setup() runs onCreate, which registers the plugins and the refresh receiver before any
        // widget exists.
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAppWidgetManager gestor = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int reloj = gestor.createWidget(PelrovoRelojWidget.class, layout("pelrovo_widget_reloj"));
        int racha = gestor.createWidget(PelrovoRachaWidget.class, layout("pelrovo_widget_racha"));

        // With no -Dvolcado the file is ejemplo.tsv, resolved against the working directory. The
        // file is read in full as UTF-8 and sent as a single "linea" string.
        String volcado = new String(Files.readAllBytes(Paths.get(System.getProperty("volcado", "ejemplo.tsv"))), StandardCharsets.UTF_8);
        PluginCall call = actividad.callPlugin("PelrovoWidget", "guardar", new JSObject().put("linea", volcado));
        // The error is printed when the call was rejected, and the resolved object otherwise.
        System.out.println("PelrovoWidget.guardar: " + (call.getError() != null ? call.getError() : call.getResult()));

        System.out.println("== reloj ==");
        mostrar(gestor.getViewFor(reloj));
        System.out.println("== racha ==");
        mostrar(gestor.getViewFor(racha));
    }

    /**
     * Looks up the layout by its resource name at run time. Resources.getIdentifier returns 0 when
     * no such layout exists.
     */
    private static int layout(String nombre) {
        android.content.Context c = RuntimeEnvironment.getApplication();
        return c.getResources().getIdentifier(nombre, "layout", c.getPackageName());
    }

    /**
     * Walks the tree depth first. A TextView prints its id name and text, a ProgressBar prints
     * progress/max, a ViewGroup recurses into its children, and any other view prints nothing.
     */
    private static void mostrar(View v) {
        if (v instanceof TextView) {
            System.out.println(v.getResources().getResourceEntryName(v.getId()) + ": " + ((TextView) v).getText());
        } else if (v instanceof ProgressBar) {
            ProgressBar b = (ProgressBar) v;
            System.out.println(v.getResources().getResourceEntryName(v.getId()) + ": " + b.getProgress() + "/" + b.getMax());
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) mostrar(g.getChildAt(i));
        }
    }
}

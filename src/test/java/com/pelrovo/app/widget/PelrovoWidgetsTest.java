/*
 * Tests the widgets end to end. PelrovoWidget.guardar stores the dump in the "pelrovo_widget"
 * preferences under "datos" and repaints the placed clock and streak widgets at once. estado
 * reports the stored size and which widget kinds are placed. Views are found by resource name
 * through PelrovoWidgets, and their text is read back from the shadow widget manager. The default
 * time zone is chosen so that local time is near noon, which makes fixed times such as 01:00 and
 * 20:00 land as past and upcoming.
 */
package com.pelrovo.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.pelrovo.app.MainActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PelrovoWidgetsTest {

  private Application app;
  private MainActivity actividad;
  private ShadowAppWidgetManager gestor;

  @Before
  public void arrancar() {
    // Los widgets leen el reloj del sistema: la zona se elige para que aquí sea hacia mediodía.
    int horaUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
    // For example, at 03:xx UTC the zone becomes GMT+9, and at 20:xx UTC it becomes GMT-8. Either
    // way local time is 12:xx, and %+d always writes the sign.
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - horaUtc)));
    app = RuntimeEnvironment.getApplication();
    actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
    gestor = shadowOf(AppWidgetManager.getInstance(app));
  }

  private int colocar(Class<? extends android.appwidget.AppWidgetProvider> clase, String layout) {
    return gestor.createWidget(clase, PelrovoWidgets.idLayout(app, layout));
  }

  private View vista(int widget, String nombre) {
    return gestor.getViewFor(widget).findViewById(PelrovoWidgets.idVista(app, nombre));
  }

  private String texto(int widget, String nombre) {
    return ((TextView) vista(widget, nombre)).getText().toString();
  }

  private PluginCall guardar(String volcado) {
    // A null dump sends no "linea" key at all, which is how the empty-data state is reached.
    JSObject opciones = volcado == null ? new JSObject() : new JSObject().put("linea", volcado);
    return actividad.callPlugin("PelrovoWidget", "guardar", opciones);
  }

  /** "YYYY-MM-DD" de hoy menos n días, en la hora local. */
  private static String dia(int n) {
    // Uses the default zone set in arrancar, so n = 0 is the same day the widgets consider today.
    GregorianCalendar c = new GregorianCalendar();
    c.add(Calendar.DATE, -n);
    return PelrovoDatos.clave(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
  }

  @Test
  public void arrancaConAmbosPluginsYElReceptor() {
    assertNotNull(actividad.callPlugin("PelrovoFiles", "info", null).getResult());
    assertNotNull(actividad.callPlugin("PelrovoWidget", "estado", null).getResult());
    // The first receiver for DATE_CHANGED must be the one MainActivity registered in onCreate.
    assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_DATE_CHANGED)).get(0) instanceof PelrovoWidgetRefresco);
  }

  @Test
  public void guardarLoDejaEnPreferenciasYRepintaAlMomento() {
    int racha = colocar(PelrovoRachaWidget.class, "pelrovo_widget_racha");
    String volcado = "H\tLeer\tdaily\t\t\t\t\t\t\t\t" + dia(0) + "," + dia(1);
    assertNull(guardar(volcado).getError());
    // The preferences hold exactly the string that was passed in. A done date of today and one of
    // yesterday give the streak of 2 shown.
    assertEquals(volcado, app.getSharedPreferences("pelrovo_widget", Context.MODE_PRIVATE).getString("datos", null));
    assertEquals("2", texto(racha, "pelrovo_racha_numero"));
  }

  @Test
  public void estadoDiceBytesYQueWidgetsHay() {
    guardar("E\tCena\t20:00");
    JSObject antes = actividad.callPlugin("PelrovoWidget", "estado", null).getResult();
    // "E\tCena\t20:00" has 1 + 1 + 4 + 1 + 5 = 12 characters, all ASCII, so 12 bytes.
    assertEquals(12, antes.optInt("bytes"));
    assertEquals(false, antes.optBoolean("reloj"));
    // reloj turns true only after a clock widget is placed. racha stays false because no streak
    // widget ever is.
    colocar(PelrovoRelojWidget.class, "pelrovo_widget_reloj");
    JSObject despues = actividad.callPlugin("PelrovoWidget", "estado", null).getResult();
    assertEquals(true, despues.optBoolean("reloj"));
    assertEquals(false, despues.optBoolean("racha"));
  }

  @Test
  public void relojSinDatosConSiguienteYSinNadaPorDelante() {
    int reloj = colocar(PelrovoRelojWidget.class, "pelrovo_widget_reloj");
    GregorianCalendar hoy = new GregorianCalendar();
    assertEquals(PelrovoDatos.fechaLarga(hoy.get(Calendar.YEAR), hoy.get(Calendar.MONTH) + 1, hoy.get(Calendar.DATE)),
        texto(reloj, "pelrovo_reloj_fecha"));

    // Sent without "linea", the clock shows the no-data state and a dash instead of a time.
    guardar(null);
    assertEquals("SIN DATOS TODAVÍA", texto(reloj, "pelrovo_reloj_estado"));
    assertEquals("—", texto(reloj, "pelrovo_reloj_hora"));

    // Near noon the 01:00 breakfast is already over, so the 20:00–21:30 dinner is next. Its detail
    // is 1.5 h plus "se repite" because it repeats daily, and the ninth field, "Casa", is shown as
    // its type.
    guardar("E\tDesayuno\t01:00\t02:00\tdaily\nE\tCena\t20:00\t21:30\tdaily\t\t\t\tCasa");
    assertEquals("LO SIGUIENTE", texto(reloj, "pelrovo_reloj_estado"));
    assertEquals("20:00", texto(reloj, "pelrovo_reloj_hora"));
    assertEquals("1.5 h · se repite", texto(reloj, "pelrovo_reloj_detalle"));
    assertEquals("Cena", texto(reloj, "pelrovo_reloj_titulo"));
    assertEquals("Casa", texto(reloj, "pelrovo_reloj_tipo"));

    // When only a past event is left, the time becomes a dash and the title says nothing is left
    // today.
    guardar("E\tDesayuno\t01:00\t02:00\tdaily");
    assertEquals("—", texto(reloj, "pelrovo_reloj_hora"));
    assertEquals("Nada por delante hoy.", texto(reloj, "pelrovo_reloj_titulo"));
  }

  @Test
  public void rachaMuestraNumeroHabitoHoyYBarra() {
    int racha = colocar(PelrovoRachaWidget.class, "pelrovo_widget_racha");
    // Correr was done only yesterday, and Leer was done on each of the last three days including
    // today. So the best streak is 3, for Leer. Today 1 of the 2 habits is done, which the bar
    // shows as 1 of 2.
    guardar("H\tCorrer\tdaily\t\t\t\t\t\t\t\t" + dia(1) + "\n"
        + "H\tLeer\tdaily\t\t\t\t\t\t\t\t" + dia(0) + "," + dia(1) + "," + dia(2));
    assertEquals("3", texto(racha, "pelrovo_racha_numero"));
    assertEquals("días seguidos · Leer", texto(racha, "pelrovo_racha_texto"));
    assertEquals("hoy 1 de 2", texto(racha, "pelrovo_racha_hoy"));
    ProgressBar barra = (ProgressBar) vista(racha, "pelrovo_racha_barra");
    assertEquals(1, barra.getProgress());
    assertEquals(2, barra.getMax());
  }

  @Test
  public void pulsarCualquierWidgetAbreLaApp() {
    int reloj = colocar(PelrovoRelojWidget.class, "pelrovo_widget_reloj");
    int racha = colocar(PelrovoRachaWidget.class, "pelrovo_widget_racha");
    for (int widget : new int[] { reloj, racha }) {
      // A click on the widget's root fires its pending intent, and Robolectric records the
      // activity that was started.
      gestor.getViewFor(widget).performClick();
      Intent abierta = shadowOf(app).getNextStartedActivity();
      assertEquals(MainActivity.class.getName(), abierta.getComponent().getClassName());
    }
  }

  @Test
  public void laAccionPropiaRepintaDesdeLoGuardado() {
    int reloj = colocar(PelrovoRelojWidget.class, "pelrovo_widget_reloj");
    app.getSharedPreferences(PelrovoWidgets.PREFS, Context.MODE_PRIVATE).edit()
        .putString(PelrovoWidgets.CLAVE, "E\tCena\t20:00\t21:00\tdaily").commit();
    // Writing the preferences directly does not repaint anything, so the clock still shows the
    // no-data state.
    assertEquals("SIN DATOS TODAVÍA", texto(reloj, "pelrovo_reloj_estado"));
    app.sendBroadcast(new Intent(PelrovoWidgets.ACCION));
    // Robolectric queues broadcasts on the main looper. Idling it lets the receiver run and
    // repaint from the stored data.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Cena", texto(reloj, "pelrovo_reloj_titulo"));
  }
}

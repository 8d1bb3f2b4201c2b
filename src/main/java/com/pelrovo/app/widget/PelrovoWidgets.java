/*
 * Keeps one text dump in private preferences and repaints two kinds of home-screen widget from
 * it. guardar stores the string and calls refrescar, which gets the placed instances of each
 * provider class and, through vuelca, builds one RemoteViews per kind with construir and pushes it
 * to all of them. construir takes one clock reading plus the stored dump and hands both to the
 * clock or streak painter. The painters resolve layouts and views by name at runtime and skip
 * whatever is missing. filtro lists the broadcasts after which a repaint is worth doing.
 */
package com.pelrovo.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.GregorianCalendar;

/**
 * Infraestructura compartida por los widgets: el puente de datos, el reloj de cada visita y el
 * envoltorio de RemoteViews.
 *
 * <p>Los datos llegan como una sola clave en SharedPreferences con el volcado en texto, que
 * {@link PelrovoDatos} interpreta.
 *
 * <ul>
 *   <li>Los IDs de recursos se resuelven en runtime con {@code getIdentifier}; un 0 significa que el
 *       recurso no existe.</li>
 *   <li>{@link #construir} devuelve null si falta el layout.</li>
 * </ul>
 */
public final class PelrovoWidgets {

  /** Nombre de las preferencias compartidas donde se guardan los datos del widget. */
  public static final String PREFS = "pelrovo_widget";

  /** La clave con el volcado de datos. */
  public static final String CLAVE = "datos";

  /** Acción propia para pedir que se repinten los widgets. */
  public static final String ACCION = "com.pelrovo.app.widget.ACTUALIZAR";

  /** Paleta de Pelrovo. */
  static final int ORO = 0xFFD0AD57;
  /**
   * TEXTO colours a real upcoming hour, TENUE the no-data status label, and APAGADO the "—"
   * placeholders in the clock widget.
   */
  static final int TEXTO = 0xFFF1F0EB;
  static final int TENUE = 0xFF787B75;
  static final int APAGADO = 0xFFB0B1AB;

  /**
   * The class holds only static members, so it is never instantiated.
   */
  private PelrovoWidgets() {}

  /* ─────────────────────────  DATOS  ───────────────────────── */

  /** Guarda el volcado recibido y vuelve a repintar todos los widgets. */
  public static void guardar(Context contexto, String volcado) {
    // A null dump is stored as "" so that vacio later reads it as "no data". apply updates the
    // in-memory preferences at once, so the leer reached through refrescar already sees the new
    // value.
    contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(CLAVE, volcado == null ? "" : volcado)
        .apply();
    refrescar(contexto);
  }

  /** Lo último que se guardó, o cadena vacía. */
  public static String leer(Context contexto) {
    return contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLAVE, "");
  }

  /** Repinta todos los widgets de Pelrovo que haya en el home. */
  public static void refrescar(Context contexto) {
    AppWidgetManager gestor = AppWidgetManager.getInstance(contexto);

    // This gives the ids of every placed instance of this provider. When there are none, vuelca
    // returns before building any views.
    int[] reloj = gestor.getAppWidgetIds(new ComponentName(contexto, PelrovoRelojWidget.class));
    vuelca(contexto, gestor, reloj, "reloj");

    int[] racha = gestor.getAppWidgetIds(new ComponentName(contexto, PelrovoRachaWidget.class));
    vuelca(contexto, gestor, racha, "racha");
  }

  /**
   * Every instance of one type gets the same RemoteViews, because nothing painted depends on the
   * widget id. The views are built once per type, not once per instance.
   */
  static void vuelca(Context contexto, AppWidgetManager gestor, int[] ids, String tipo) {
    if (ids == null || ids.length == 0) return;
    RemoteViews vistas = construir(contexto, tipo);
    // A null result means the layout was not found, so the placed widgets keep whatever they last
    // showed.
    if (vistas != null) gestor.updateAppWidget(ids, vistas);
  }

  /* ─────────────────────────  PINTADO  ───────────────────────── */

  /**
   * Construye las RemoteViews del widget pedido, leyendo el volcado y la hora. Devuelve null (el widget
   * se queda como estaba) si no se encuentra su layout.
   */
  static RemoteViews construir(Context contexto, String tipo) {
    // The time is read once so the date header and the next-item or streak calculation use the
    // same instant, even if a minute boundary passes meanwhile.
    int[] ahora = ahora();
    String volcado = leer(contexto);

    // Any type other than "racha", including null, falls through to the clock painter.
    return "racha".equals(tipo)
        ? pintaRacha(contexto, volcado, ahora)
        : pintaReloj(contexto, volcado, ahora);
  }

  /** Y/M/D/H/M de este instante, en la hora del dispositivo. */
  private static int[] ahora() {
    GregorianCalendar c = new GregorianCalendar();
    // Calendar.MONTH counts from zero, so March comes back as 2 and is stored as 3. The painters
    // index this array as 0 year, 1 month, 2 day, 3 hour, 4 minute.
    return new int[] {
      c.get(java.util.Calendar.YEAR),
      c.get(java.util.Calendar.MONTH) + 1,
      c.get(java.util.Calendar.DAY_OF_MONTH),
      c.get(java.util.Calendar.HOUR_OF_DAY),
      c.get(java.util.Calendar.MINUTE)
    };
  }

  /** ID de layout por nombre. 0 si no existe — quien llama debe tratar el 0 como "no hay vistas". */
  static int idLayout(Context contexto, String nombre) {
    // getIdentifier returns 0 when no resource of that name and type exists in the package.
    return contexto.getResources().getIdentifier(nombre, "layout", contexto.getPackageName());
  }

  /** ID de vista por nombre, 0 si no está. */
  static int idVista(Context contexto, String nombre) {
    return contexto.getResources().getIdentifier(nombre, "id", contexto.getPackageName());
  }

  /** Pone texto a una vista si existe. Un id que falta no tumba el widget, solo deja esa vista vacía. */
  static void texto(RemoteViews vistas, Context contexto, String nombre, String valor) {
    int id = idVista(contexto, nombre);
    // A null value is written as "" so an earlier text in that view is cleared instead of left
    // behind.
    if (id != 0) vistas.setTextViewText(id, valor == null ? "" : valor);
  }

  /** Color de texto de una vista; solo desde API 31, por debajo no se toca. */
  static void color(Context contexto, RemoteViews vistas, String nombre, int color) {
    // Below API 31 the view keeps the colour set in its layout.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
    int id = idVista(contexto, nombre);
    if (id != 0) vistas.setTextColor(id, color);
  }

  /** Pulsar el widget abre Pelrovo. */
  static void abrir(Context contexto, RemoteViews vistas, int idRaiz) {
    if (idRaiz == 0) return;
    // This returns null when the package has no launcher activity, and then no click action is
    // attached.
    Intent intent = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
    if (intent == null) return;
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    // Request code 0 with FLAG_UPDATE_CURRENT means every repaint reuses the same PendingIntent.
    // FLAG_IMMUTABLE is required for apps targeting API 31 and above.
    PendingIntent pendiente =
        PendingIntent.getActivity(
            contexto, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    vistas.setOnClickPendingIntent(idRaiz, pendiente);
  }

  /* ───────────────────  RELOJ  ─────────────────── */

  static RemoteViews pintaReloj(Context contexto, String volcado, int[] ahora) {
    int id = idLayout(contexto, "pelrovo_widget_reloj");
    if (id == 0) return null;
    RemoteViews vistas = new RemoteViews(contexto.getPackageName(), id);

    texto(vistas, contexto, "pelrovo_reloj_fecha", PelrovoDatos.fechaLarga(ahora[0], ahora[1], ahora[2]));

    // A null result together with a non-empty dump is read as "nothing left today", as opposed to
    // "no data yet".
    PelrovoDatos.Item sig = PelrovoDatos.siguiente(volcado, ahora[0], ahora[1], ahora[2], ahora[3], ahora[4]);
    if (sig != null) {
      texto(vistas, contexto, "pelrovo_reloj_estado", "LO SIGUIENTE");
      color(contexto, vistas, "pelrovo_reloj_estado", ORO);
      texto(vistas, contexto, "pelrovo_reloj_hora", sig.hora);
      color(contexto, vistas, "pelrovo_reloj_hora", TEXTO);

      // With duracion "30 min" and repite true this gives "30 min · se repite". With an empty
      // duracion and repite false it is just "hoy".
      String detalle = sig.duracion.length() > 0 ? sig.duracion + " · " : "";
      detalle += sig.repite ? "se repite" : "hoy";
      texto(vistas, contexto, "pelrovo_reloj_detalle", detalle);
      texto(vistas, contexto, "pelrovo_reloj_titulo", sig.titulo);
      texto(vistas, contexto, "pelrovo_reloj_tipo", sig.etiqueta);
    } else if (vacio(volcado)) {
      // Sin datos guardados todavía: se distingue del "no queda nada por hoy" para que el
      // widget no parezca roto.
      texto(vistas, contexto, "pelrovo_reloj_estado", "SIN DATOS TODAVÍA");
      color(contexto, vistas, "pelrovo_reloj_estado", TENUE);
      texto(vistas, contexto, "pelrovo_reloj_hora", "—");
      color(contexto, vistas, "pelrovo_reloj_hora", APAGADO);
      texto(vistas, contexto, "pelrovo_reloj_detalle", "");
      texto(vistas, contexto, "pelrovo_reloj_titulo", "Abre Pelrovo una vez y aparecerá tu día.");
      texto(vistas, contexto, "pelrovo_reloj_tipo", "");
    } else {
      // Hay datos y ya no queda nada por delante hoy.
      texto(vistas, contexto, "pelrovo_reloj_estado", "LO SIGUIENTE");
      color(contexto, vistas, "pelrovo_reloj_estado", ORO);
      texto(vistas, contexto, "pelrovo_reloj_hora", "—");
      color(contexto, vistas, "pelrovo_reloj_hora", APAGADO);
      texto(vistas, contexto, "pelrovo_reloj_detalle", "");
      texto(vistas, contexto, "pelrovo_reloj_titulo", "Nada por delante hoy.");
      texto(vistas, contexto, "pelrovo_reloj_tipo", "Añade un evento o pon hora a un hábito.");
    }

    // The click target is set after whichever branch ran, so all three states open the app.
    abrir(contexto, vistas, idVista(contexto, "pelrovo_reloj_raiz"));
    return vistas;
  }

  /* ───────────────────  RACHA  ─────────────────── */

  static RemoteViews pintaRacha(Context contexto, String volcado, int[] ahora) {
    int id = idLayout(contexto, "pelrovo_widget_racha");
    if (id == 0) return null;
    RemoteViews vistas = new RemoteViews(contexto.getPackageName(), id);

    texto(vistas, contexto, "pelrovo_racha_fecha", PelrovoDatos.fechaLarga(ahora[0], ahora[1], ahora[2]));
    texto(vistas, contexto, "pelrovo_racha_estado", "TU RACHA");
    color(contexto, vistas, "pelrovo_racha_estado", ORO);

    if (vacio(volcado)) {
      texto(vistas, contexto, "pelrovo_racha_numero", "—");
      texto(vistas, contexto, "pelrovo_racha_texto", "Abre Pelrovo una vez y aquí saldrá tu racha.");
      texto(vistas, contexto, "pelrovo_racha_hoy", "");
      // On empty data the bar gets 0 of 0, which barra turns into an empty bar with a maximum of
      // 1.
      barra(contexto, vistas, 0, 0);
    } else {
      PelrovoDatos.Racha r = PelrovoDatos.racha(volcado, ahora[0], ahora[1], ahora[2]);
      texto(vistas, contexto, "pelrovo_racha_numero", String.valueOf(r.mejor));

      String linea;
      // The checks run in order. No habit scheduled today wins even when mejor is above zero,
      // although the number still shows mejor.
      if (r.hoyTotal == 0) {
        linea = "Hoy no toca ningún hábito con hora.";
      } else if (r.mejor == 0) {
        linea =
            r.hoyHechos > 0
                ? "Racha nueva: repite mañana para contarla."
                : "Aún no has marcado nada. Uno vale para empezar.";
      } else {
        // mejor 1 gives "día seguido · " followed by the habit, and mejor 5 gives "días seguidos ·
        // " followed by it.
        linea = (r.mejor == 1 ? "día seguido · " : "días seguidos · ") + r.habito;
      }
      texto(vistas, contexto, "pelrovo_racha_texto", linea);

      // With 2 of 3 done this shows "hoy 2 de 3" and fills the bar two thirds. With no habits
      // today the line is blank.
      texto(vistas, contexto, "pelrovo_racha_hoy", r.hoyTotal != 0 ? "hoy " + r.hoyHechos + " de " + r.hoyTotal : "");
      barra(contexto, vistas, r.hoyHechos, r.hoyTotal);
    }

    abrir(contexto, vistas, idVista(contexto, "pelrovo_racha_raiz"));
    return vistas;
  }

  /** La barrita del progreso de hoy. */
  static void barra(Context contexto, RemoteViews vistas, int hechos, int total) {
    int id = idVista(contexto, "pelrovo_racha_barra");
    if (id == 0) return;
    // The maximum is kept at 1 or more, so a total of 0 draws an empty bar. false makes it a
    // determinate bar.
    vistas.setProgressBar(id, Math.max(total, 1), hechos, false);
  }

  static boolean vacio(String volcado) {
    // A string of only whitespace also counts as empty.
    return volcado == null || volcado.trim().length() == 0;
  }

  /* ───────────────────  FILTRO  ─────────────────── */

  /** Qué escucha el receiver: la acción propia + lo que cambia la fecha, la hora o el sistema. */
  public static IntentFilter filtro() {
    IntentFilter f = new IntentFilter();
    f.addAction(ACCION);
    // The date change moves the header and the "today" content past midnight. None of these
    // actions fires each minute, so outside guardar and ACCION the next item only changes on these
    // events.
    f.addAction(Intent.ACTION_DATE_CHANGED);
    f.addAction(Intent.ACTION_TIME_CHANGED);
    f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    f.addAction(Intent.ACTION_LOCALE_CHANGED);
    f.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
    f.addAction(Intent.ACTION_BOOT_COMPLETED);
    return f;
  }
}

/*
 * Parses a tab-separated text of M, E and H rows into lists of events and habits, then answers two
 * widget questions for a given civil date. siguiente picks today's next item, and racha counts
 * today's habits done against the total, plus the longest current run of consecutive done days. An
 * instance only exists through parsear, so parsing always comes before either query. Times are
 * reduced to minutes since midnight and dates to zero-padded "YYYY-MM-DD" keys that are looked up
 * in each habit's done set. Months travel as 1..12 and become Calendar's 0-based month only inside
 * GregorianCalendar calls.
 */
package com.pelrovo.app.widget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lector del tab-layout de los widgets, una fila por línea:
 *
 *   - Cabecera: M \t MARKER
 *   - Evento:   E \t TITULO \t HORA \t FIN \t REPEAT \t DIAS \t NOMBRE \t FECHA \t NOTAS
 *   - Hábito:   H \t NOMBRE \t TIPO \t START \t END \t REMIND \t REPEAT \t DIAS \t DIASEMANA \t MESDIA \t HECHO
 */
public final class PelrovoDatos {

  /** Nombre del día de la semana por índice (0 = domingo). */
  public static final String[] NOMBRES =
      { "Domingo", "Lunes", "Martes", "Mi\u00e9rcoles", "Jueves", "Viernes", "S\u00e1bado" };

  /** Paleta de acento por defecto. */
  static final String[] PALETA =
      { "gold", "sage", "blue", "rose", "violet", "cyan" };
  /**
   * Entries pair by index with PALETA, and acento parses each one after dropping the '#', so every
   * entry must stay a six-digit hex string.
   */
  static final String[] PALETA_HEX = {
      "#c9a84c", "#8fae94", "#7fa0c4", "#c58f95", "#a493c9", "#6fa8aa"
  };

  // ── Modelo ──

  static final class Evento {
    String titulo = "", hora = "", fin = "", repeat = "", dias = "";
    String nombre = "", fecha = "", notas = "";
  }

  static final class Habito {
    String nombre = "", tipo = "", start = "", end = "", remind = "";
    String repeat = "", dias = "", diaSemana = "", mesDia = "";
    /**
     * Holds the day keys marked done; lookups in racha and rachaDe use clave's exact zero-padded
     * format, so keys written any other way never match, and duplicates collapse.
     */
    Set<String> hecho = new HashSet<String>();
  }

  /** Lo que pinta una fila en los widgets. */
  static final class Item {
    String titulo = "", hora = "", etiqueta = "", duracion = "";
    int color = 0;
    boolean repite;
  }

  static final class Racha {
    int hoyHechos, hoyTotal, mejor;
    String habito = "";
    /** Nombres de los hábitos de hoy ya marcados. */
    List<String> nombresHoy = new ArrayList<String>();
  }

  // ── Regex preparadas una vez ──

  static final Pattern PARCIAL = Pattern.compile("^(\\d{1,2}):(\\d{1,2})");
  /**
   * Anchored at both ends, so "9:05" and "09:05:30" match but "09:05 pm" does not, whereas PARCIAL
   * only anchors the start and ignores trailing text.
   */
  static final Pattern ENTERA = Pattern.compile("^(\\d{1,2}):(\\d{1,2})(:\\d{1,2})?$");
  /**
   * Only digit counts are checked here; fecha checks the month and day ranges.
   */
  static final Pattern FECHA  = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})$");

  /**
   * Becomes true as soon as one titled event or named habit is kept, so an input holding only an M
   * row leaves it false.
   */
  boolean tieneDatos;
  private final List<Evento> eventos = new ArrayList<Evento>();
  private final List<Habito> habitos = new ArrayList<Habito>();
  String generado = "";

  private PelrovoDatos() { }

  // ══════════════════════════════════════════════════════════════════
  //  Parseo
  // ══════════════════════════════════════════════════════════════════

  public static PelrovoDatos parsear(String tsv) {
    PelrovoDatos d = new PelrovoDatos();
    // Null or empty input yields an empty instance rather than null, so callers can always query
    // it.
    if (tsv == null || tsv.length() == 0) return d;
    String[] filas = tsv.split("\n");
    for (int i = 0; i < filas.length; i++) {
      String fila = filas[i];
      if (fila.length() == 0) continue;
      // The -1 limit keeps trailing empty fields, so columns stay in position; columns missing at
      // the end come back as "" from campo.
      String[] c = fila.split("\t", -1);
      String tipo = c[0];
      // The header value is not trimmed, unlike every other field, and a later M row overwrites an
      // earlier one.
      if ("M".equals(tipo) && c.length > 1) {
        d.generado = c[1];
      } else if ("E".equals(tipo)) {
        Evento e = new Evento();
        e.titulo = campo(c, 1);
        e.hora = campo(c, 2);
        e.fin = campo(c, 3);
        e.repeat = campo(c, 4);
        e.dias = campo(c, 5);
        e.nombre = campo(c, 6);
        e.fecha = campo(c, 7);
        e.notas = campo(c, 8);
        // Events without a title are dropped silently.
        if (e.titulo.length() > 0) { d.eventos.add(e); d.tieneDatos = true; }
      } else if ("H".equals(tipo)) {
        Habito h = new Habito();
        h.nombre = campo(c, 1);
        h.tipo = campo(c, 2);
        h.start = campo(c, 3);
        h.end = campo(c, 4);
        h.remind = campo(c, 5);
        h.repeat = campo(c, 6);
        h.dias = campo(c, 7);
        h.diaSemana = campo(c, 8);
        h.mesDia = campo(c, 9);
        String hechos = campo(c, 10);
        if (hechos.length() > 0) {
          // Empty pieces left by doubled or trailing commas are skipped, so "a,,b," yields just
          // two keys.
          String[] ds = hechos.split(",");
          for (int j = 0; j < ds.length; j++) {
            if (ds[j].length() > 0) h.hecho.add(ds[j]);
          }
        }
        // Habits without a name are dropped silently.
        if (h.nombre.length() > 0) { d.habitos.add(h); d.tieneDatos = true; }
      }
    }
    return d;
  }

  private static String campo(String[] c, int i) {
    return i < c.length ? c[i].trim() : "";
  }

  // ══════════════════════════════════════════════════════════════════
  //  Horas
  // ══════════════════════════════════════════════════════════════════

  /** Minutos desde medianoche; 0 si la hora no encaja. */
  static int minutos(String hora) {
    // Because PARCIAL is anchored only at the start, "9:30 am" gives 570, while "24:00" or
    // non-matching text gives 0, which cannot be told apart from midnight.
    Matcher m = PARCIAL.matcher(hora == null ? "" : hora.trim());
    if (!m.find()) return 0;
    int h = entero(m.group(1)), n = entero(m.group(2));
    return h > 23 || n > 59 ? 0 : h * 60 + n;
  }

  /** Hora y minuto exactos de "HH:MM" o "HH:MM:SS", o null. */
  static int[] horaExacta(String hora) {
    // Returns null on mismatch or an out-of-range value, so unlike minutos the caller can tell a
    // bad time from midnight.
    Matcher m = ENTERA.matcher(hora == null ? "" : hora.trim());
    if (!m.find()) return null;
    int h = entero(m.group(1)), n = entero(m.group(2));
    if (h > 23 || n > 59) return null;
    return new int[] { h, n };
  }

  /** "09:00:00" → "09:00"; si no encaja en ENTERA, se devuelve tal cual venía. */
  static String etiquetaHora(String hora) {
    int[] hm = horaExacta(hora);
    // For example "9:5:00" becomes "09:05", while "9 am" comes back unchanged.
    return hm == null ? (hora == null ? "" : hora) : dos(hm[0]) + ":" + dos(hm[1]);
  }

  private static int entero(String s) {
    try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
  }

  private static String dos(int n) {
    return n < 10 ? "0" + n : String.valueOf(n);
  }

  // ══════════════════════════════════════════════════════════════════
  //  Fechas
  // ══════════════════════════════════════════════════════════════════

  /** "YYYY-MM-DD" con el mes a 1..12. */
  static String clave(int y, int m, int d) {
    return y + "-" + dos(m) + "-" + dos(d);
  }

  /** Día de la semana de una fecha civil (0 = domingo). */
  static int dow(int y, int m, int d) {
    // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives 0..6 in the same order as NOMBRES.
    return new GregorianCalendar(y, m - 1, d).get(Calendar.DAY_OF_WEEK) - 1;
  }

  /**
   * Diferencia de días (hoy - f) entre dos fechas civiles; la de hoy se
   * recibe como 3 enteros. Redondea al día más cercano, pues un cambio de hora
   * quita o añade una hora; Integer.MAX_VALUE si la fecha no encaja.
   */
  static int diasAtras(String ymd, int hoyY, int hoyM, int hoyD) {
    Matcher m = FECHA.matcher(ymd == null ? "" : ymd.trim());
    if (!m.find()) return Integer.MAX_VALUE;
    GregorianCalendar f = new GregorianCalendar(entero(m.group(1)), entero(m.group(2)) - 1, entero(m.group(3)));
    GregorianCalendar hoy = new GregorianCalendar(hoyY, hoyM - 1, hoyD);
    // Dates after today give negative values.
    return (int) Math.round((hoy.getTimeInMillis() - f.getTimeInMillis()) / 86400000.0);
  }

  /** Fecha "YYYY-MM-DD" como calendario; null si no cuadra. */
  static GregorianCalendar fecha(String s) {
    Matcher m = FECHA.matcher(s == null ? "" : s.trim());
    if (!m.find()) return null;
    int y = entero(m.group(1)), mo = entero(m.group(2)), d = entero(m.group(3));
    // GregorianCalendar is lenient by default and days are only checked against 31, so month 4 day
    // 31 rolls over to month 5 day 1.
    if (mo < 1 || mo > 12 || d < 1 || d > 31) return null;
    return new GregorianCalendar(y, mo - 1, d);
  }

  static boolean fechaValida(String s) { return fecha(s) != null; }

  /** ¿La fecha "YYYY-MM-DD" coincide con y/m/d? */
  static boolean mismaFecha(String ymd, int y, int m, int d) {
    GregorianCalendar f = fecha(ymd);
    if (f == null) return false;
    // Compares the normalized fields, so a rolled-over date never equals the y/m/d that was
    // written.
    return f.get(Calendar.YEAR) == y && f.get(Calendar.MONTH) == m - 1 && f.get(Calendar.DATE) == d;
  }

  static int diaDeMes(String ymd) {
    GregorianCalendar f = fecha(ymd);
    // -1 for an invalid date never equals a real day of the month.
    return f == null ? -1 : f.get(Calendar.DATE);
  }

  // ══════════════════════════════════════════════════════════════════
  //  Calendario: ¿cae hoy?
  // ══════════════════════════════════════════════════════════════════

  static boolean caeHoyEvento(Evento ev, int dow, int y, int m, int d) {
    // dow must be 0..6, or the array lookup throws.
    String nombreDia = NOMBRES[dow];
    boolean validaFecha = fechaValida(ev.fecha);

    String r = ev.repeat == null ? "" : ev.repeat;
    if ("daily".equals(r)) return true;
    if ("weekdays".equals(r)) return dow >= 1 && dow <= 5;
    if ("custom".equals(r)) return incluyeDia(ev.dias, dow);
    // An empty nombre falls back to today's name, so a weekly event with no day name shows every
    // day.
    if ("weekly".equals(r)) return (ev.nombre.length() > 0 ? ev.nombre : nombreDia).equals(nombreDia);
    if ("monthly".equals(r)) {
      // With a valid date, only the day of the month counts: a date on the 31st never shows in
      // shorter months.
      return validaFecha ? diaDeMes(ev.fecha) == d
                         : (ev.nombre.length() > 0 ? ev.nombre : nombreDia).equals(nombreDia);
    }
    // A one-off event shows only on its exact date, and never when its date is invalid.
    if ("none".equals(r)) return validaFecha && mismaFecha(ev.fecha, y, m, d);
    /* Repeat desconocido: el día del nombre y, si hay fecha válida, esa misma fecha. */
    return (ev.nombre.length() > 0 ? ev.nombre : nombreDia).equals(nombreDia)
        && (!validaFecha || mismaFecha(ev.fecha, y, m, d));
  }

  static boolean caeHoyHabito(Habito h, int dow, int y, int m, int d) {
    // A habit with neither remind nor start is never due.
    if (h.remind.length() == 0 && h.start.length() == 0) return false;
    // An empty repeat means weekly for scheduled habits and daily for all others.
    String r = h.repeat.length() == 0 ? ("scheduled".equals(h.tipo) ? "weekly" : "daily") : h.repeat;
    if ("daily".equals(r)) return true;
    if ("weekdays".equals(r)) return dow >= 1 && dow <= 5;
    if ("custom".equals(r)) return incluyeDia(h.dias, dow);
    if ("monthly".equals(r)) {
      // An empty mesDia means day 1; a non-numeric value parses to 0 and never matches.
      int dia = h.mesDia.length() > 0 ? entero(h.mesDia) : 1;
      return d == dia;
    }
    // Weekly and any unrecognized repeat compare diaSemana exactly against NOMBRES, accents and
    // capitals included.
    return NOMBRES[dow].equals(h.diaSemana);
  }

  /**
   * csv holds day indexes on the same 0 = Sunday scale, so "1,3,5" matches Monday, Wednesday and
   * Friday.
   */
  static boolean incluyeDia(String csv, int dow) {
    if (csv == null || csv.length() == 0) return false;
    String[] ts = csv.split(",");
    for (int i = 0; i < ts.length; i++) {
      String t = ts[i].trim();
      if (t.length() > 0 && entero(t) == dow) return true;
    }
    return false;
  }

  // ══════════════════════════════════════════════════════════════════
  //  Color
  // ══════════════════════════════════════════════════════════════════

  /**
   * Color de acento (int ARGB, alpha 255), siempre dentro de PALETA_HEX:
   * el custom si está en la paleta; si no, se elige por hash de la semilla.
   */
  static int acento(String customColor, String seed) {
    if (customColor != null && customColor.matches("^#[0-9a-fA-F]{6}$")) {
      String c = customColor.toLowerCase();
      for (int i = 0; i < PALETA_HEX.length; i++) {
        // The hex is lowercased first, so "#8FAE94" matches and yields 0xff8fae94.
        if (PALETA_HEX[i].equals(c)) return 0xff000000 | Integer.parseInt(c.substring(1), 16);
      }
      // This literal is PALETA_HEX[0] with full alpha.
      return 0xffc9a84c; // PALETA[0] cuando el custom no está en la paleta
    }
    String key = seed == null ? "" : seed;
    long hash = 0;
    // Reducing modulo 4093 at each step keeps the long small. For seed "ab", 97 then 97*31+98 =
    // 3105, and 3105 % 6 = 3 picks "#c58f95". An empty seed picks index 0.
    for (int i = 0; i < key.length(); i++) hash = (hash * 31 + key.charAt(i)) % 4093;
    String hex = PALETA_HEX[(int) (hash % PALETA_HEX.length)];
    return 0xff000000 | Integer.parseInt(hex.substring(1), 16);
  }

  // ══════════════════════════════════════════════════════════════════
  //  Duración en minutos → "1 h" / "30 min" / "1.5 h"
  // ══════════════════════════════════════════════════════════════════

  static String duracion(String a, String b) {
    if (b == null || b.length() == 0) return "";
    // minutos turns a bad time into 0, so a bad start makes the length run from midnight.
    int min = minutos(b) - minutos(a);
    // An end before the start clamps to 0, which gives "" just like an equal end.
    if (min < 0) min = 0;
    if (min == 0) return "";
    if (min < 60) return min + " min";
    // Hours are rounded to one decimal: 90 min gives "1.5 h", 120 gives "2 h" and 100 gives "1.7
    // h".
    double h = Math.round((double) min / 60 * 10) / 10.0;
    String n = h == Math.floor(h) ? String.valueOf((long) h) : String.valueOf(h);
    return n + " h";
  }

  // ══════════════════════════════════════════════════════════════════
  //  Próximo / Racha — entrada directa desde el provider
  // ══════════════════════════════════════════════════════════════════

  /** Atajo del provider: parsea y va a por el siguiente en un paso. */
  public static Item siguiente(String tsv, int y, int m, int d, int nowH, int nowM) {
    // Each call parses the text again.
    return parsear(tsv).siguiente(y, m, d, nowH, nowM);
  }

  /** Atajo del provider: parsea y calcula la racha de un paso. */
  public static Racha racha(String tsv, int y, int m, int d) {
    return parsear(tsv).racha(y, m, d);
  }

  // ══════════════════════════════════════════════════════════════════
  //  Próximo
  // ══════════════════════════════════════════════════════════════════

  /**
   * El item de hoy que aún no ha terminado a la hora actual y empieza
   * antes; null si no queda ninguno.
   */
  public Item siguiente(int y, int m, int d, int nowH, int nowM) {
    int dow = dow(y, m, d);
    int now = nowH * 60 + nowM;
    List<Candidato> c = new ArrayList<Candidato>();

    for (int i = 0; i < eventos.size(); i++) {
      Evento ev = eventos.get(i);
      if (!caeHoyEvento(ev, dow, y, m, d)) continue;
      int start = minutos(ev.hora);
      // An empty end or "00:00" counts as having no end.
      int end = ev.fin.length() > 0 && !"00:00".equals(ev.fin) ? minutos(ev.fin) : -1;
      Candidato cand = new Candidato();
      cand.inicio = start;
      // With no end after the start, the item lasts one hour capped at 23:59, so a 23:30 start
      // runs until 1439.
      if (end <= start) cand.hasta = Math.min(start + 60, 23 * 60 + 59);
      else cand.hasta = end;
      cand.item = new Item();
      cand.item.titulo = ev.titulo;
      cand.item.hora = etiquetaHora(ev.hora);
      cand.item.etiqueta = ev.notas.length() > 0 ? ev.notas : "Agenda";
      cand.item.duracion = duracion(ev.hora, ev.fin);
      cand.item.repite = ev.repeat.length() > 0 && !"none".equals(ev.repeat);
      // The color comes from the title hash, so equal titles always share a color.
      cand.item.color = acento(null, ev.titulo);
      c.add(cand);
    }

    for (int j = 0; j < habitos.size(); j++) {
      Habito h = habitos.get(j);
      if (!"scheduled".equals(h.tipo)) continue;
      String remind = h.remind.length() > 0 ? h.remind : h.start;
      // Only scheduled habits with an exact time take part, and remind is preferred over start.
      if (horaExacta(remind) == null) continue; // hábito sin hora exacta no entra
      if (!caeHoyHabito(h, dow, y, m, d)) continue;
      int[] hh = horaExacta(remind);
      int inicio = hh[0] * 60 + hh[1];
      int[] he = horaExacta(h.end);
      // The habit's end is used only if it is exact and after the start; otherwise the same
      // one-hour window capped at 23:59 applies.
      int fin = he != null && he[0] * 60 + he[1] > inicio
          ? he[0] * 60 + he[1] : Math.min(inicio + 60, 23 * 60 + 59);
      Candidato cand = new Candidato();
      cand.inicio = inicio;
      cand.hasta = fin;
      cand.item = new Item();
      cand.item.titulo = h.nombre;
      cand.item.hora = dos(hh[0]) + ":" + dos(hh[1]);
      cand.item.etiqueta = "H\u00e1bito";
      // Duration uses the computed window, so the default gives "1 h", but a 23:30 start gives "29
      // min".
      cand.item.duracion = duracion(cand.item.hora, dos(fin / 60) + ":" + dos(fin % 60));
      cand.item.repite = h.repeat.length() > 0 && !"none".equals(h.repeat);
      cand.item.color = acento(null, h.nombre);
      c.add(cand);
    }

    /* Solo los que aún no han terminado; gana el de inicio más temprano. */
    List<Candidato> vivos = new ArrayList<Candidato>();
    for (int i = 0; i < c.size(); i++) {
      // An item ending exactly now is kept, and one already under way still qualifies, so it beats
      // later items because it starts earlier.
      if (c.get(i).hasta >= now) vivos.add(c.get(i));
    }
    // Starts lie in 0..1439, so subtraction cannot overflow. Collections.sort is stable, so on
    // ties events come before habits and input order holds.
    Collections.sort(vivos, new Comparator<Candidato>() {
      public int compare(Candidato x, Candidato y) { return x.inicio - y.inicio; }
    });
    return vivos.isEmpty() ? null : vivos.get(0).item;
  }

  static final class Candidato {
    int inicio, hasta; Item item;
  }

  // ══════════════════════════════════════════════════════════════════
  //  Racha
  // ══════════════════════════════════════════════════════════════════

  /** Hechos hoy / total de hoy y la mejor racha actual. */
  public Racha racha(int y, int m, int d) {
    int dow = dow(y, m, d);
    Racha r = new Racha();
    String k = clave(y, m, d);

    for (int i = 0; i < habitos.size(); i++) {
      Habito h = habitos.get(i);
      // Habits that are not scheduled count as due every day.
      boolean hoy = !"scheduled".equals(h.tipo) || caeHoyHabito(h, dow, y, m, d);
      if (hoy) {
        r.hoyTotal++;
        if (h.hecho.contains(k)) {
          r.hoyHechos++;
          r.nombresHoy.add(h.nombre);
        }
      }
      // The streak is computed for every habit, whether or not it is due today.
      int racha = rachaDe(h, y, m, d);
      // Strict comparison keeps the first habit on ties, and habito stays "" when every streak is
      // 0.
      if (racha > r.mejor) { r.mejor = racha; r.habito = h.nombre; }
    }
    return r;
  }

  static int rachaDe(Habito h, int y, int m, int d) {
    String hoy = clave(y, m, d);
    GregorianCalendar ayer = new GregorianCalendar(y, m - 1, d);
    ayer.add(Calendar.DATE, -1);
    String yest = clave(ayer.get(Calendar.YEAR), ayer.get(Calendar.MONTH) + 1,
        ayer.get(Calendar.DATE));
    // A streak stays alive while today is not yet marked, as long as yesterday was.
    if (!h.hecho.contains(hoy) && !h.hecho.contains(yest)) return 0;

    GregorianCalendar c = new GregorianCalendar(y, m - 1, d);
    // In that case counting starts from yesterday, so today's missing mark does not end the run.
    if (!h.hecho.contains(hoy)) c.add(Calendar.DATE, -1);

    int s = 0;
    int guard = 0;
    // At most 400 days are counted. Done today and the two days before, but not three days back,
    // gives 3.
    while (guard < 400) {
      String kk = c.get(Calendar.YEAR) + "-" + dos(c.get(Calendar.MONTH) + 1)
          + "-" + dos(c.get(Calendar.DATE));
      if (!h.hecho.contains(kk)) break;
      s++;
      c.add(Calendar.DATE, -1);
      guard++;
    }
    return s;
  }

  // ══════════════════════════════════════════════════════════════════
  //  Textos
  // ══════════════════════════════════════════════════════════════════

  /** "martes 22 de julio". */
  public static String fechaLarga(int y, int m, int d) {
    String nombre = nombreDia(y, m, d);
    // "Martes" becomes "martes"; m must be 1..12 to index MESES.
    return Character.toLowerCase(nombre.charAt(0)) + nombre.substring(1)
        + " " + d + " de " + MESES[m - 1];
  }

  public static String nombreDia(int y, int m, int d) {
    return NOMBRES[dow(y, m, d)];
  }

  static final String[] MESES = {
      "enero", "febrero", "marzo", "abril", "mayo", "junio",
      "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"
  };
}

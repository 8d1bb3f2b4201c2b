/*
 * Checks PelrovoDatos's pure static rules against a fixed "today" of 2026-12-16, with weekday
 * index 3. The rules cover which events and habits fall on a date, picking the next item, streaks,
 * duration text, accent colours and Spanish dates. The weekday index runs from Sunday as 0, since
 * Saturday 19 December is passed as 6. Data comes in as tab-separated lines whose first field
 * gives the kind, E for an event and H for a habit.
 */
package com.pelrovo.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

/** Reglas de PelrovoDatos; el 16-12-2026 es miércoles (3). */
public class PelrovoDatosTest {

  private static PelrovoDatos.Evento evento(String repeat, String dias, String nombre, String fecha) {
    PelrovoDatos.Evento e = new PelrovoDatos.Evento();
    e.repeat = repeat;
    e.dias = dias;
    e.nombre = nombre;
    e.fecha = fecha;
    return e;
  }

  /**
   * Fixes the date for every event case that follows, so each case varies only the event.
   */
  private static boolean cae(PelrovoDatos.Evento e) {
    return PelrovoDatos.caeHoyEvento(e, 3, 2026, 12, 16);
  }

  /**
   * remind defaults to 08:00, because a habit with no reminder time never falls on a day; the
   * sinHora case shows this.
   */
  private static PelrovoDatos.Habito habito(String tipo, String repeat, String diaSemana, String mesDia) {
    PelrovoDatos.Habito h = new PelrovoDatos.Habito();
    h.tipo = tipo;
    h.remind = "08:00";
    h.repeat = repeat;
    h.diaSemana = diaSemana;
    h.mesDia = mesDia;
    return h;
  }

  @Test
  public void parseoDescartaSinTituloNiNombreYTrozosVacios() {
    // None of these lines is kept: M is not a kind that is used, the event has an empty title, and
    // the habit has an empty name. So tieneDatos ends up false.
    assertFalse(PelrovoDatos.parsear("M\tx\nE\t\t10:00\nH\t\tdaily").tieneDatos);
    // The eleventh field holds the completion dates. Empty pieces between commas are skipped, so
    // 16 and 15 December still count as a streak of 2.
    assertEquals(2, PelrovoDatos.racha("H\tLeer\tdaily\t\t\t\t\t\t\t\t2026-12-16,,2026-12-15,", 2026, 12, 16).mejor);
  }

  @Test
  public void eventoSegunSuRepeticion() {
    assertTrue(cae(evento("daily", "", "", "")));
    assertTrue(cae(evento("weekdays", "", "", "")));
    assertFalse(PelrovoDatos.caeHoyEvento(evento("weekdays", "", "", ""), 6, 2026, 12, 19));
    // The space in "1, 3" is tolerated, and day 3 matches. "1,2" does not match.
    assertTrue(cae(evento("custom", "1, 3", "", "")));
    assertFalse(cae(evento("custom", "1,2", "", "")));
    // For weekly events the weekday comes from the nombre argument, as a Spanish name with its
    // accent.
    assertTrue(cae(evento("weekly", "", "Mi\u00e9rcoles", "")));
    assertFalse(cae(evento("weekly", "", "Lunes", "")));
    // For monthly events only the day of the month in fecha counts, so 16 matches and the weekday
    // name is ignored. An empty fecha matches every day.
    assertTrue(cae(evento("monthly", "", "Lunes", "2026-01-16")));
    assertFalse(cae(evento("monthly", "", "", "2026-01-31")));
    assertTrue(cae(evento("monthly", "", "", "")));
    assertTrue(cae(evento("none", "", "", "2026-12-16")));
    assertFalse(cae(evento("none", "", "", "2026-12-17")));
    // Only the YYYY-MM-DD form is read, so a date written with slashes never matches.
    assertFalse(cae(evento("none", "", "", "16/12/2026")));
    assertTrue(cae(evento("yearly", "", "", "")));
    assertFalse(cae(evento("yearly", "", "", "2025-12-16")));
  }

  @Test
  public void habitoSegunSuRepeticion() {
    PelrovoDatos.Habito sinHora = habito("daily", "daily", "", "");
    sinHora.remind = "";
    // Without a reminder time a habit is not due, even when it repeats daily.
    assertFalse(PelrovoDatos.caeHoyHabito(sinHora, 3, 2026, 12, 16));
    assertTrue(PelrovoDatos.caeHoyHabito(habito("daily", "", "", ""), 3, 2026, 12, 16));
    assertTrue(PelrovoDatos.caeHoyHabito(habito("scheduled", "", "Mi\u00e9rcoles", ""), 3, 2026, 12, 16));
    // The weekday must match the stored name exactly, so a lower-case name without the accent
    // fails.
    assertFalse(PelrovoDatos.caeHoyHabito(habito("scheduled", "", "miercoles", ""), 3, 2026, 12, 16));
    assertTrue(PelrovoDatos.caeHoyHabito(habito("scheduled", "monthly", "", "16"), 3, 2026, 12, 16));
    assertFalse(PelrovoDatos.caeHoyHabito(habito("scheduled", "monthly", "", ""), 3, 2026, 12, 16));
  }

  @Test
  public void siguienteEnCursoGanaYElQueAcabaAhoraSigue() {
    String tsv = "E\tTarde\t12:30\t13:00\tdaily\nE\tEnCurso\t11:00\t12:00\tdaily";
    // At 12:00 the 11:00–12:00 event still counts, because its end minute is included. From 12:01
    // on, the 12:30 event is next. At 13:01 both have ended, and the result is null.
    assertEquals("EnCurso", PelrovoDatos.siguiente(tsv, 2026, 12, 16, 12, 0).titulo);
    assertEquals("Tarde", PelrovoDatos.siguiente(tsv, 2026, 12, 16, 12, 1).titulo);
    assertNull(PelrovoDatos.siguiente(tsv, 2026, 12, 16, 13, 1));
  }

  @Test
  public void siguienteHabitoNecesitaHoraExactaYLaVentanaAcabaA2359() {
    // "9 am" is not HH:MM, so that habit is skipped. The 23:30 habit has no end time, so its
    // duration runs to the day's end at 23:59, giving 29 minutes.
    String tsv = "H\tVago\tscheduled\t\t\t9 am\tdaily\nH\tTarde\tscheduled\t\t\t23:30\tdaily";
    PelrovoDatos.Item item = PelrovoDatos.siguiente(tsv, 2026, 12, 16, 8, 0);
    assertEquals("Tarde", item.titulo);
    assertEquals("29 min", item.duracion);
    assertEquals("H\u00e1bito", item.etiqueta);
    // At 23:59 an event starting at 23:30 with no end time is still returned.
    assertEquals("Tarde", PelrovoDatos.siguiente("E\tTarde\t23:30\t\tdaily", 2026, 12, 16, 23, 59).titulo);
  }

  @Test
  public void rachaSigueConAyerCruzaElAnoYElEmpateEsDelPrimero() {
    String tsv = "H\tUno\tdaily\t\t\t\t\t\t\t\t2026-12-31,2026-12-30\n"
        + "H\tDos\tdaily\t\t\t\t\t\t\t\t2026-12-31,2026-12-30";
    // On 1 January 2027 both habits count back from yesterday, 31 December, across the year
    // change, for a streak of 2. With the streaks tied, the first line wins. None of the 2 habits
    // is done today.
    PelrovoDatos.Racha r = PelrovoDatos.racha(tsv, 2027, 1, 1);
    assertEquals(2, r.mejor);
    assertEquals("Uno", r.habito);
    assertEquals(0, r.hoyHechos);
    assertEquals(2, r.hoyTotal);
    // On 2 January yesterday was not done, so the streak drops to 0.
    assertEquals(0, PelrovoDatos.racha(tsv, 2027, 1, 2).mejor);
  }

  @Test
  public void duraciones() {
    // Under an hour the text is in minutes. From an hour up it is in hours with one decimal, and a
    // whole number of hours shows no decimal. An end before the start, or a missing end, gives an
    // empty string.
    assertEquals("30 min", PelrovoDatos.duracion("10:00", "10:30"));
    assertEquals("1.5 h", PelrovoDatos.duracion("10:00", "11:30"));
    assertEquals("2 h", PelrovoDatos.duracion("10:00", "12:00"));
    assertEquals("", PelrovoDatos.duracion("10:00", "09:00"));
    assertEquals("", PelrovoDatos.duracion("10:00", ""));
  }

  @Test
  public void acentoDeLaPaletaFueraDeEllaYPorSemilla() {
    // A colour in the palette comes back fully opaque, and hex case does not matter. A colour
    // outside the palette gives 0xffc9a84c. A null colour is chosen from the seed text.
    assertEquals(0xff8fae94, PelrovoDatos.acento("#8FAE94", "x"));
    assertEquals(0xffc9a84c, PelrovoDatos.acento("#123456", "x"));
    assertEquals(0xffc58f95, PelrovoDatos.acento(null, "ab"));
  }

  @Test
  public void fechaLargaEnEspanol() {
    assertEquals("mi\u00e9rcoles 16 de diciembre", PelrovoDatos.fechaLarga(2026, 12, 16));
  }

  @Test
  public void diasAtrasCruzaElCambioDeHora() {
    TimeZone antes = TimeZone.getDefault();
    // The default zone is switched to Madrid, where clocks moved forward on 29 March 2026, so that
    // day has 23 hours. The count from the 28th to the 30th must still be 2. The zone is restored
    // in finally so later tests keep theirs.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
    try {
      assertEquals(2, PelrovoDatos.diasAtras("2026-03-28", 2026, 3, 30));
    } finally {
      TimeZone.setDefault(antes);
    }
  }
}

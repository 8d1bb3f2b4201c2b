/*
 * Drives the PelrovoFiles plugin through the bridge's callPlugin, as the web layer would.
 * saveStart or openStart opens the system picker and stays pending until the test answers it with
 * a file or a cancel, and then resolves with a session id. Every later saveWrite, openRead or
 * close names that session, and the bytes travel in base64 chunks. The tests also pin the edge
 * cases: a read that ends exactly on the file size, out-of-range chunk lengths, bad base64, and
 * missing or unknown sessions.
 */
package com.pelrovo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PelrovoFilesPluginTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /**
     * Rebuilt for each test, so plugins and open sessions never carry over from one test to the
     * next.
     */
    private MainActivity actividad;

    @Before
    public void arrancar() {
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PluginCall llamar(String metodo, JSObject opciones) {
        return actividad.callPlugin("PelrovoFiles", metodo, opciones);
    }

    /** Lanza el selector con metodo y lo contesta como el sistema: con el archivo, o cancelado si es null. */
    private JSObject elegir(String metodo, JSObject opciones, File archivo) {
        // The result has to be null here: the picker has only been launched, and nothing has
        // resolved yet.
        PluginCall call = llamar(metodo, opciones);
        assertNull(call.getResult());
        // Takes the intent the plugin started and answers it as the system would: RESULT_OK with
        // the file's URI, or RESULT_CANCELED with no data.
        ShadowActivity.IntentForResult pedido = shadowOf(actividad).getNextStartedActivityForResult();
        shadowOf(actividad).receiveResult(pedido.intent, archivo == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                archivo == null ? null : new Intent().setData(Uri.fromFile(archivo)));
        return call.getResult();
    }

    /**
     * NO_WRAP keeps the base64 on a single line with no line breaks.
     */
    private JSObject escribir(String sesion, byte[] trozo, boolean fin) {
        return llamar("saveWrite", new JSObject().put("session", sesion)
                .put("base64", Base64.encodeToString(trozo, Base64.NO_WRAP)).put("done", fin)).getResult();
    }

    private JSObject leer(String sesion, int largo) {
        return llamar("openRead", new JSObject().put("session", sesion).put("length", largo)).getResult();
    }

    /**
     * Byte i is (byte)(i * 7), so the content is not uniform; for example byte 40 is 280, stored
     * as 24. The fixed file name means each test can create only one such file.
     */
    private File archivo(int tamano) throws Exception {
        byte[] datos = new byte[tamano];
        for (int i = 0; i < tamano; i++) datos[i] = (byte) (i * 7);
        File f = carpeta.newFile("datos.pelrovo");
        Files.write(f.toPath(), datos);
        return f;
    }

    @Test
    public void guardaPorTrozosEnElArchivoElegido() throws Exception {
        File destino = carpeta.newFile("copia.pelrovo");
        JSObject inicio = elegir("saveStart", new JSObject().put("name", "copia.pelrovo"), destino);
        assertEquals("copia.pelrovo", inicio.optString("name"));
        assertTrue(inicio.has("where"));
        String sesion = inicio.optString("session");

        // "saved" stays false until the chunk marked done arrives. The two chunks must land in
        // order as 1, 2, 3, 4, 5.
        assertEquals(false, escribir(sesion, new byte[] { 1, 2, 3 }, false).optBoolean("saved"));
        assertEquals(true, escribir(sesion, new byte[] { 4, 5 }, true).optBoolean("saved"));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Files.readAllBytes(destino.toPath()));
    }

    @Test
    public void abreYLeeHastaEof() throws Exception {
        File origen = archivo(10);
        JSObject inicio = elegir("openStart", new JSObject(), origen);
        assertEquals("datos.pelrovo", inicio.optString("name"));
        assertTrue(inicio.has("mimeType") && inicio.has("size"));
        String sesion = inicio.optString("session");

        ByteArrayOutputStream leido = new ByteArrayOutputStream();
        JSObject trozo;
        // A 10-byte file read 4 bytes at a time gives 4, 4 and 2 bytes. The loop stops at
        // whichever answer sets eof, including an empty last chunk.
        do {
            trozo = leer(sesion, 4);
            leido.write(Base64.decode(trozo.optString("base64"), Base64.NO_WRAP));
        } while (!trozo.optBoolean("eof"));
        assertArrayEquals(Files.readAllBytes(origen.toPath()), leido.toByteArray());
    }

    /**
     * 8 bytes split into two full chunks of 4. The file's end shows only on a third read, which
     * returns empty base64 with eof set to true.
     */
    @Test
    public void archivoQueAcabaJustoEnUnTrozoDaEofVacio() throws Exception {
        String sesion = elegir("openStart", new JSObject(), archivo(8)).optString("session");
        assertEquals(false, leer(sesion, 4).optBoolean("eof"));
        assertEquals(false, leer(sesion, 4).optBoolean("eof"));
        JSObject fin = leer(sesion, 4);
        assertEquals("", fin.optString("base64"));
        assertEquals(true, fin.optBoolean("eof"));
    }

    @Test
    public void largoFueraDeRangoVuelveAlPorDefecto() throws Exception {
        String sesion = elegir("openStart", new JSObject(), archivo(200000)).optString("session");
        // A length of 0 falls back to the default chunk of 196608 bytes, which is 192 × 1024 and a
        // multiple of 3.
        assertEquals(196608, Base64.decode(leer(sesion, 0).optString("base64"), Base64.NO_WRAP).length);
        // 2000000 is also out of range and falls back to the default. Only 200000 − 196608 = 3392
        // bytes remain, so this read returns them all and sets eof.
        JSObject resto = leer(sesion, 2000000);
        assertEquals(200000 - 196608, Base64.decode(resto.optString("base64"), Base64.NO_WRAP).length);
        assertEquals(true, resto.optBoolean("eof"));
    }

    @Test
    public void cancelarElSelectorNoEsUnError() {
        // A cancelled picker still resolves, with cancelled set to true, and never rejects.
        assertEquals(true, elegir("saveStart", new JSObject(), null).optBoolean("cancelled"));
        assertEquals(true, elegir("openStart", new JSObject(), null).optBoolean("cancelled"));
    }

    @Test
    public void closeQuitaLaSesionYUnIdDesconocidoTambienResuelve() throws Exception {
        String sesion = elegir("openStart", new JSObject(), archivo(10)).optString("session");
        assertNotNull(llamar("close", new JSObject().put("session", sesion)).getResult());
        // Once closed, the session id is gone and openRead is rejected.
        assertNotNull(llamar("openRead", new JSObject().put("session", sesion)).getError());
        assertNotNull(llamar("close", new JSObject().put("session", "no-existe")).getResult());
    }

    @Test
    public void base64MalFormadoRechazaYTerminaLaSesion() throws Exception {
        String sesion = elegir("saveStart", new JSObject(), carpeta.newFile("roto.pelrovo")).optString("session");
        // "AAAAA" has 5 characters, which is not a valid base64 length, so the write is rejected.
        // The next assertion shows the rejection also ends the session.
        assertNotNull(llamar("saveWrite", new JSObject().put("session", sesion).put("base64", "AAAAA")).getError());
        assertNotNull(llamar("saveWrite", new JSObject().put("session", sesion).put("done", true)).getError());
    }

    @Test
    public void sinSesionSeRechaza() {
        // A call with no "session" key is rejected, even when its base64 is valid.
        assertNotNull(llamar("saveWrite", new JSObject().put("base64", "AAAA")).getError());
    }

    @Test
    public void infoDaElSdk() {
        // null options are accepted. sdk must equal the SDK level that Robolectric emulates for
        // this run.
        JSObject info = llamar("info", null).getResult();
        assertEquals(true, info.optBoolean("ok"));
        assertEquals(Build.VERSION.SDK_INT, info.optInt("sdk"));
    }
}

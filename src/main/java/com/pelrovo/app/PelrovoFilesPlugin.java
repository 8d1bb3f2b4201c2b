/*
 * Lets the web layer save and open files through the system document picker, moving their content
 * as base64 chunks. saveStart and openStart launch the picker. Their activity callbacks open an
 * output or input stream on the chosen Uri, store it in the shared sesiones map under a random
 * UUID, and return that id. The caller then calls saveWrite or openRead with the id, again and
 * again, until done or eof; at that point the stream is closed and the session removed. close
 * drops a session early. Sessions live only in this plugin instance's memory.
 */
package com.pelrovo.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Pelrovo — plugin PelrovoFiles.
 *
 * Guarda y abre archivos con el selector del sistema (SAF), pasando el contenido
 * por trozos en base64 dentro de una sesión identificada por un UUID.
 *
 *  - saveStart/saveWrite  : elige destino y escribe el archivo por trozos
 *  - openStart/openRead   : elige un archivo y lo lee por trozos
 *  - close                : cierra la sesión y sus streams
 *  - info                 : versión del SDK del dispositivo
 */
@CapacitorPlugin(name = "PelrovoFiles")
public class PelrovoFilesPlugin extends Plugin {

    /**
     * Holds per-transfer state. A session from saveStart sets salida and a session from openStart
     * sets entrada, so only one of the two is used. uri and nombre are kept so that each write can
     * report the name and location.
     */
    private static class Sesion {
        InputStream entrada;
        String nombre;
        OutputStream salida;
        Uri uri;
    }

    /**
     * Keys are UUID strings. Every path that finishes a session, fails it or closes it removes its
     * entry, so an entry that remains means a transfer is still open.
     */
    private final Map<String, Sesion> sesiones = Collections.synchronizedMap(new HashMap<>());

    // ---- GUARDAR ----
    @PluginMethod
    public void saveStart(PluginCall call) {
        // These defaults apply when the caller omits name or mimeType. The name is only the title
        // the picker suggests, and the user may change it.
        String nombre = call.getString("name", "pelrovo.pelrovo");
        String mime   = call.getString("mimeType", "application/octet-stream");
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_TITLE, nombre);
        // The picker's result arrives in guardarResultado with this same call, so the JavaScript
        // promise stays pending until the user picks a destination or cancels.
        startActivityForResult(call, intent, "guardarResultado");
    }

    @ActivityCallback
    private void guardarResultado(PluginCall call, ActivityResult result) {
        // The callback may arrive without a call, and then there is nothing to resolve.
        if (call == null) return;
        Intent data = result.getData();
        // A cancel or a missing Uri resolves with cancelled true instead of rejecting, so the
        // caller can tell a user cancel from a real error.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            JSObject cancelado = new JSObject();
            cancelado.put("cancelled", true);
            call.resolve(cancelado);
            return;
        }
        Uri uri = data.getData();
        Sesion s = new Sesion();
        s.uri = uri;
        try {
            // Mode "w" opens the file for writing. No content is written here; every byte comes
            // through later saveWrite calls.
            s.salida = getContext().getContentResolver().openOutputStream(uri, "w");
        } catch (Exception e) {
            call.reject("No se pudo abrir el archivo elegido: " + msg(e));
            return;
        }
        if (s.salida == null) {
            call.reject("El sitio elegido no admite escritura.");
            return;
        }
        // The name comes from the provider's display name, then from the Uri's last segment, then
        // from the "suggested" option, and finally "archivo".
        s.nombre = nombreDe(uri, call.getString("suggested", ""));
        String id = UUID.randomUUID().toString();
        sesiones.put(id, s);
        JSObject ret = new JSObject();
        ret.put("session", id);
        ret.put("name", s.nombre);
        ret.put("where", dondeEsta(uri, s.nombre));
        call.resolve(ret);
    }

    @PluginMethod
    public void saveWrite(PluginCall call) {
        String id = call.getString("session", "");
        Sesion s = sesiones.get(id);
        if (s == null || s.salida == null) { call.reject("La sesión de guardado se perdió (¿se cerró la app?)."); return; }
        // A chunk and the final flag can arrive in the same call. If base64 is empty and done is
        // true, the call only flushes and closes the stream.
        boolean fin = Boolean.TRUE.equals(call.getBoolean("done", false));
        String b64 = call.getString("base64", "");
        try {
            // NO_WRAP matches the encoding openRead produces. Malformed base64 throws
            // IllegalArgumentException, which is handled below like an I/O failure.
            if (!b64.isEmpty()) s.salida.write(Base64.decode(b64, Base64.NO_WRAP));
            // On the last chunk the session is removed before the response is built, so any later
            // saveWrite with this id is rejected.
            if (fin) { s.salida.flush(); s.salida.close(); sesiones.remove(id); }
        } catch (IOException | IllegalArgumentException e) {
            // Any failure ends the session for good, and the caller must start over with
            // saveStart.
            cerrar(s); sesiones.remove(id);
            call.reject("No se pudo escribir el archivo: " + msg(e));
            return;
        }
        JSObject ret = new JSObject();
        // saved is false for every intermediate chunk. It is true only once the file has been
        // flushed and closed.
        ret.put("saved", fin);
        ret.put("name", s.nombre);
        ret.put("where", dondeEsta(s.uri, s.nombre));
        call.resolve(ret);
    }

    // ---- LEER ----
    @PluginMethod
    public void openStart(PluginCall call) {
        String mime = call.getString("mimeType", "*/*");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The persistable flag is requested so that takePersistableUriPermission can succeed after
        // the pick.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Tipo general en el intent; los tipos aceptados van en EXTRA_MIME_TYPES.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                mime.equals("image/*") ? new String[]{"image/*", "application/octet-stream"} : new String[]{"*/*"});
        startActivityForResult(call, intent, "abrirResultado");
    }

    @ActivityCallback
    private void abrirResultado(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            JSObject cancelado = new JSObject();
            cancelado.put("cancelled", true);
            call.resolve(cancelado);
            return;
        }
        Uri uri = data.getData();
        Sesion s = new Sesion();
        s.uri = uri;
        try {
            s.entrada = getContext().getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            call.reject("No se pudo abrir: " + msg(e));
            return;
        }
        if (s.entrada == null) { call.reject("El archivo elegido no se puede leer."); return; }
        // Persisting the read grant is best effort. A failure is ignored because the stream is
        // already open.
        try { getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        s.nombre = nombreDe(uri, "");
        String id = UUID.randomUUID().toString();
        sesiones.put(id, s);
        JSObject ret = new JSObject();
        ret.put("session", id);
        ret.put("name", s.nombre);
        // size is -1 when the provider doesn't report it, so readers should loop until eof instead
        // of counting on size.
        ret.put("mimeType", tipoMime(uri));
        ret.put("size", tamanoDe(uri));
        call.resolve(ret);
    }

    @PluginMethod
    public void openRead(PluginCall call) {
        String id = call.getString("session", "");
        // The default chunk is 196608 bytes. A value of zero or less, or one above 1048576,
        // reverts to that default; for example, a length of 2000000 reads 196608.
        int largo = call.getInt("length", 196608);
        if (largo <= 0 || largo > 1048576) largo = 196608;
        Sesion s = sesiones.get(id);
        if (s == null || s.entrada == null) { call.reject("La sesión de lectura se perdió (¿se cerró la app?)."); return; }
        byte[] buf = new byte[largo];
        int leido = 0;
        try {
            // A single read can return fewer bytes than asked for, so the loop repeats until the
            // buffer is full or the stream ends. A full buffer therefore means the file may go on.
            while (leido < largo) {
                int n = s.entrada.read(buf, leido, largo - leido);
                if (n < 0) break;
                leido += n;
            }
        } catch (IOException e) {
            cerrar(s); sesiones.remove(id);
            call.reject("No se pudo leer el archivo: " + msg(e));
            return;
        }
        // Nothing was read, which means the previous chunk ended exactly at the end of the file.
        // The session is closed and an empty chunk with eof true is returned.
        if (leido <= 0) {
            cerrar(s); sesiones.remove(id);
            JSObject fin = new JSObject();
            fin.put("base64", "");
            fin.put("eof", true);
            call.resolve(fin);
            return;
        }
        String out = Base64.encodeToString(buf, 0, leido, Base64.NO_WRAP);
        // Solo se lee menos de lo pedido cuando el stream llegó al final.
        boolean eof = (leido < largo);
        // With the default length, a 400000-byte file comes back as chunks of 196608, 196608 and
        // 6784 bytes. The last chunk has eof true and closes the session right away.
        if (eof) { cerrar(s); sesiones.remove(id); }
        JSObject ret = new JSObject();
        ret.put("base64", out);
        ret.put("eof", eof);
        call.resolve(ret);
    }

    @PluginMethod
    public void close(PluginCall call) {
        String id = call.getString("session", "");
        // Removing the entry first makes close idempotent: an unknown or already finished id still
        // resolves without error.
        Sesion s = sesiones.remove(id);
        if (s != null) cerrar(s);
        call.resolve();
    }

    @PluginMethod
    public void info(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(ret);
    }

    // ---- helpers ----
    private void cerrar(Sesion s) {
        // Each stream is closed in its own try, so a failure closing one doesn't skip the other.
        // Errors while closing are ignored.
        try { if (s.salida  != null) s.salida.close(); } catch (Exception ignored) {}
        try { if (s.entrada != null) s.entrada.close(); } catch (Exception ignored) {}
    }

    private String tipoMime(Uri uri) {
        String t = getContext().getContentResolver().getType(uri);
        // A null or empty type from the provider is reported as application/octet-stream.
        return (t != null && !t.isEmpty()) ? t : "application/octet-stream";
    }

    private long tamanoDe(Uri uri) {
        try (Cursor c = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // Returns -1 when the query throws, returns no row, or has a null size column.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) {}
        return -1;
    }

    private String nombreDe(Uri uri, String porSiAcaso) {
        try (Cursor c = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if (n != null && !n.isEmpty()) return n;
            }
        } catch (Exception ignored) {}
        String ult = uri.getLastPathSegment();
        // The last segment is used only if it contains no '/'; document ids that look like paths
        // are skipped.
        if (ult != null && !ult.isEmpty() && ult.indexOf('/') < 0) return ult;
        return (porSiAcaso != null && !porSiAcaso.isEmpty()) ? porSiAcaso : "archivo";
    }

    /** Carpeta legible del documento a partir de su id de SAF, o "" si no se puede saber. */
    private String dondeEsta(Uri uri, String nombre) {
        try {
            if (DocumentsContract.isDocumentUri(getContext(), uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                if (docId != null) {
                    // Example: docId "primary:Download/pelrovo.pelrovo" with name
                    // "pelrovo.pelrovo" becomes "primary/Download/pelrovo.pelrovo", then
                    // "Download/pelrovo.pelrovo", and finally "Download".
                    String path = Uri.decode(docId).replace(':', '/');
                    if (path.startsWith("/")) path = path.substring(1);
                    if (path.startsWith("primary/")) path = path.substring("primary/".length());
                    if (path.endsWith("/" + nombre)) path = path.substring(0, path.length() - nombre.length() - 1);
                    // An empty result, a Uri that isn't a document Uri, or any exception yields
                    // "".
                    if (!path.isEmpty()) return path;
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    private String msg(Exception e) {
        // Some exceptions carry no message, so the class's simple name is used to keep the
        // rejection text from being "null".
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}

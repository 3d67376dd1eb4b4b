package com.valvatec.finanzas;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Escucha las notificaciones que llegan al celular y se queda con las que tienen
 * un monto de dinero, de las apps que tú elijas o de SMS que parecen bancarios.
 * Lo anotado se guarda en un archivo privado y Valvatec lo busca cuando lo abres.
 *
 * Hasta que se da el permiso en Ajustes, esto no recibe nada.
 */
public class LectorNotificaciones extends NotificationListenerService {

    /**
     * LectorPlugin reads and writes the same preference keys: "fuentes", "ignoradas",
     * "descubiertas" and "sms".
     */
    static final String PREFERENCIAS = "valvatec_lector";
    /** Cerrojo para el archivo de la cola: quien escriba o lea, pasa uno por uno. */
    static final Object CERROJO = new Object();
    /**
     * The file lives under getNoBackupFilesDir. Only leerCola and escribirCola open it, and both
     * hold CERROJO while they do.
     */
    private static final String ARCHIVO_COLA = "lector_cola.json";
    /** Lo pendiente no crece sin fin si la app se queda días sin abrirse. */
    private static final int MAXIMO_COLA = 300;
    /** Las sugerencias que se guardan a la vez, mejor unas pocas que una marejada. */
    private static final int MAXIMO_DESCUBIERTAS = 30;

    /** Apps de mensajería SMS: sus avisos solo pasan si parecen bancarios. */
    private static final Set<String> APPS_SMS = new HashSet<>(Arrays.asList(
            "com.google.android.apps.messaging",   // Google Messages
            "com.samsung.android.messaging",       // Samsung Messages
            "com.android.mms",
            "com.android.messaging",
            "com.motorola.messaging",
            "com.oneplus.mms",
            "com.sonyericsson.conversations",
            "com.huawei.message"
    ));
    /** Un monto de dinero: el símbolo $ o las siglas COP seguidos de un número.
     *  El número solo no basta: horas, fechas, IDs y porcentajes lo traen. */
    private static final Pattern DINERO = Pattern.compile(
            "(\\$|\\bCOP\\b)\\s?\\d",
            Pattern.CASE_INSENSITIVE);
    /** Una palabra de banco o de movimiento; un SMS debe traer alguna. */
    private static final Pattern BANCARIO = Pattern.compile(
            "(bancolombia|nequi|daviplata|davivienda|bbva|banco|scotiabank|av villas"
                    + "|caja social|falabella|lulo|movii|dale|compra|transfer|retiro|pagaste"
                    + "|recibiste|enviaste|abono|consignaci)",
            Pattern.CASE_INSENSITIVE);

    /** Huellas de lo poquito reciente: notificaciones que se repiten al instante. */
    private static final Set<String> RECIENTES = new HashSet<>();

    /**
     * Any exception from procesar is swallowed, so a notification that fails is simply not
     * recorded.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Precaución: una notificación rara no debe tirar abajo al escuchador.
        try { procesar(sbn); } catch (Exception ignorado) {}
    }

    private void procesar(StatusBarNotification sbn) {
        if (sbn == null) return;

        String paquete = sbn.getPackageName();
        // Valvatec's own notifications are skipped so they never end up in its own queue.
        if (paquete == null || paquete.equals(getPackageName())) return;

        Notification notificacion = sbn.getNotification();
        if (notificacion == null || notificacion.extras == null) return;

        // Los resúmenes de grupo se ignoran.
        if ((notificacion.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;

        Bundle extras = notificacion.extras;
        // The expanded text is preferred. The short EXTRA_TEXT is used only when the expanded one
        // is missing or blank.
        String titulo = texto(extras.getCharSequence(Notification.EXTRA_TITLE));
        String cuerpo = texto(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        if (cuerpo.isEmpty()) cuerpo = texto(extras.getCharSequence(Notification.EXTRA_TEXT));

        // Trimming stops an empty title from adding a leading space, which would also change the
        // hash used as the fingerprint.
        String completo = (titulo + " " + cuerpo).trim();
        // The money test runs first because it turns most notifications away without touching
        // preferences.
        if (!DINERO.matcher(completo).find()) return;

        SharedPreferences preferencias = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
        boolean esSms = APPS_SMS.contains(paquete);
        // With no "fuentes" saved, no regular app passes and only bank-like SMS can.
        boolean esFuente = preferencias.getStringSet("fuentes", new HashSet<>()).contains(paquete);
        // Un SMS pasa solo si el ajuste está activo (por defecto sí) y parece bancario.
        boolean smsBancario = esSms
                && preferencias.getBoolean("sms", true)
                && BANCARIO.matcher(completo).find();
        // The name is resolved before the branch because descubrir needs it too.
        String nombre = esSms ? "Mensajes" : nombreApp(paquete, extras);
        if (!esFuente && !smsBancario) {
            // Las apps no elegidas se anotan como sugerencia; los SMS no.
            if (!esSms) descubrir(preferencias, paquete, nombre);
            return;
        }

        // Se descartan los avisos repetidos al instante comparando el contenido.
        String huella = paquete + "|" + completo.hashCode();
        // RECIENTES is a plain HashSet, so it is guarded by the same lock as the queue.
        synchronized (CERROJO) {
            if (RECIENTES.contains(huella)) return;
            // Once there are more than 200 fingerprints, the whole set is dropped at once. A
            // repeat arriving right after that is recorded again.
            if (RECIENTES.size() > 200) RECIENTES.clear();
            RECIENTES.add(huella);
        }

        JSONObject aviso = new JSONObject();
        try {
            // The key joins the post time and the fingerprint. The web side sends it back to
            // borrar to remove exactly the entries it saved.
            aviso.put("clave", sbn.getPostTime() + "|" + huella);
            aviso.put("paquete", paquete);
            aviso.put("app", nombre);
            aviso.put("titulo", titulo);
            aviso.put("texto", cuerpo);
            aviso.put("cuando", sbn.getPostTime());
        } catch (JSONException ignorado) {
            return;
        }
        agregar(this, aviso);
        // The web side is notified after the write, so a leer triggered by the event already sees
        // the new entry.
        LectorPlugin.avisar();
    }

    private static String texto(CharSequence valor) {
        return valor == null ? "" : valor.toString().trim();
    }

    /** El nombre visible de la app ("Nequi"), no el paquete. */
    private String nombreApp(String paquete, Bundle extras) {
        PackageManager administrador = getPackageManager();
        try {
            return administrador.getApplicationLabel(
                    administrador.getApplicationInfo(paquete, 0)).toString();
        } catch (Exception noEsta) {
            // Si no se encuentra, se prueba con la información que trae la notificación.
            try {
                // "android.appInfo" is read only as a fallback. Any other type, or any failure,
                // ends in the package name.
                Object info = extras.get("android.appInfo");
                if (info instanceof ApplicationInfo) {
                    return administrador.getApplicationLabel((ApplicationInfo) info).toString();
                }
            } catch (Exception ignorado) { }
            return paquete;
        }
    }

    /** Una notificación con plata, pero de una app que nadie ha elegido: se anota
     *  para sugerírsela a la persona. Solo se guardan el paquete y el nombre de la
     *  app, nunca el texto. */
    private void descubrir(SharedPreferences preferencias, String paquete, String nombre) {
        // Lo dejado por "ignorar", ni mencionarlo.
        if (preferencias.getStringSet("ignoradas", new HashSet<>()).contains(paquete)) return;
        // The set is copied because the one returned by getStringSet must not be modified.
        Set<String> actuales = new HashSet<>(preferencias.getStringSet("descubiertas", new HashSet<>()));
        // Una sola entrada por app.
        for (String item : actuales) {
            if (item.startsWith(paquete + "|")) return; // ya se anotó antes
        }
        // Once there are 30 entries, nothing new is added until configurar removes some.
        if (actuales.size() >= MAXIMO_DESCUBIERTAS) return; // mejor pocas que marejada
        actuales.add(paquete + "|" + nombre);
        preferencias.edit().putStringSet("descubiertas", actuales).apply();
        LectorPlugin.avisar();
    }

    /** La cola está en un solo archivo: dos accesos al mismo tiempo podrían
     *  perder avisos. Por eso toda lectura y escritura pasa una por una.
     *
     *  Va en "no-backup": son notificaciones enteras, con saldos y nombres, y no
     *  tienen por qué quedar en la copia de seguridad. */

    static JSONArray leerCola(Context contexto) {
        synchronized (CERROJO) {
            File archivo = new File(contexto.getNoBackupFilesDir(), ARCHIVO_COLA);
            if (!archivo.exists()) return new JSONArray();
            try (FileInputStream entrada = new FileInputStream(archivo)) {
                byte[] datos = new byte[(int) archivo.length()];
                int leido = 0;
                while (leido < datos.length) {
                    int cantidad = entrada.read(datos, leido, datos.length - leido);
                    // read may return fewer bytes than asked for. The loop continues until the
                    // buffer is full or the stream ends, and only the bytes actually read are
                    // decoded.
                    if (cantidad < 0) break;
                    leido += cantidad;
                }
                return new JSONArray(new String(datos, 0, leido, StandardCharsets.UTF_8));
            } catch (IOException | JSONException ignorado) {
                // An unreadable or malformed file is treated as an empty queue, and the next
                // agregar overwrites it.
                return new JSONArray();
            }
        }
    }

    static void escribirCola(Context contexto, JSONArray cola) {
        synchronized (CERROJO) {
            File archivo = new File(contexto.getNoBackupFilesDir(), ARCHIVO_COLA);
            // Se sobrescribe el archivo completo, no se añade al final.
            try (FileOutputStream salida = new FileOutputStream(archivo, false)) {
                // The whole array is written each time.
                salida.write(cola.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignorado) { }
        }
    }

    /** Guarda un aviso nuevo al final, cuidando el tamaño. */
    static void agregar(Context contexto, JSONObject aviso) {
        synchronized (CERROJO) {
            JSONArray cola = leerCola(contexto);
            JSONArray nueva = new JSONArray();
            // Only the newest 299 are kept, so with the new entry the total is at most 300. With
            // 300 stored, inicio is 1; with 120 stored, it is 0 and all are kept.
            int inicio = Math.max(0, cola.length() - (MAXIMO_COLA - 1));
            for (int i = inicio; i < cola.length(); i++) nueva.put(cola.opt(i));
            nueva.put(aviso);
            escribirCola(contexto, nueva);
        }
    }

    /** Quita de la cola los avisos cuyas claves se indican. */
    static void quitar(Context contexto, Set<String> paraQuitar) {
        synchronized (CERROJO) {
            JSONArray cola = leerCola(contexto);
            JSONArray nueva = new JSONArray();
            for (int i = 0; i < cola.length(); i++) {
                // Entries that are not objects are dropped when the file is rewritten.
                JSONObject aviso = cola.optJSONObject(i);
                if (aviso == null) continue;
                if (paraQuitar.contains(aviso.optString("clave"))) continue;
                nueva.put(aviso);
            }
            escribirCola(contexto, nueva);
        }
    }
}

/*
 * Drives the notification listener the way Android would: the service class is found through the
 * manifest's intent filter, started by Robolectric, and given StatusBarNotification objects. Each
 * test then checks the stored queue, the "descubiertas" preference, and the events that reach the
 * WebView listener. Every test starts with only Nequi chosen as a source, two installed apps with
 * labels, and the web side already listening for "aviso". Post times come from a shared counter
 * that only grows, so assertions can recompute the time of any earlier post.
 */
package com.valvatec.finanzas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Captura y descubrimiento: el servicio que Android encuentra por el filtro del manifiesto. */
public class LectorNotificacionesTest extends PruebaConApp {

    private static final String NEQUI = "com.nequi.MobileApp";
    /**
     * The messaging package is never installed or chosen as a source; its posts are still read
     * when the text looks like a bank SMS.
     */
    private static final String MENSAJES = "com.google.android.apps.messaging";

    private NotificationListenerService lector;
    /**
     * Post-time counter. publicar pre-increments it, so the first post in a test carries
     * 1_700_000_000_001, and after n posts the k-th post's time is cuando - (n - k).
     */
    private long cuando = 1_700_000_000_000L;

    @Before
    public void crearServicio() throws Exception {
        // Takes the first service that answers the listener interface, so the test follows
        // whatever class the manifest declares; get(0) throws if none is declared.
        String nombre = app.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE), 0).get(0).serviceInfo.name;
        lector = Robolectric.setupService(Class.forName(nombre).asSubclass(NotificationListenerService.class));
        // commit writes synchronously, so the source set is in place before the first post is
        // handled.
        preferencias.edit().putStringSet("fuentes", Set.of(NEQUI)).commit();
        instalar(NEQUI, "Nequi");
        instalar("com.daviplata", "DaviPlata");
        // Registers the web listener last, once preferences and packages are ready; llegoAviso
        // only works after this.
        escucharAvisos();
    }

    private void instalar(String paquete, String nombre) {
        PackageInfo info = new PackageInfo();
        info.packageName = paquete;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = paquete;
        // This label is what the queue's "app" field and the suggestion entries are expected to
        // show, for example "Nequi" and "com.daviplata|DaviPlata".
        info.applicationInfo.nonLocalizedLabel = nombre;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void publicar(String paquete, Notification.Builder aviso) {
        // Every call uses id 1 and no tag, so repeated posts differ only in their post time and
        // content.
        lector.onNotificationPosted(new StatusBarNotification(paquete, paquete, 1, null, 0, 0,
                aviso.build(), Process.myUserHandle(), null, ++cuando));
    }

    private Notification.Builder aviso(String titulo, String texto) {
        // Only title and text are set here; a single test adds group flags on top.
        return new Notification.Builder(app, "c").setContentTitle(titulo).setContentText(texto);
    }

    private JSONArray cola() {
        // Reads the stored queue directly instead of going through the bridge.
        return LectorNotificaciones.leerCola(app);
    }

    @Test
    public void anotaLosAvisosConDineroDeLasFuentesYAvisaALaWeb() throws Exception {
        publicar(NEQUI, aviso("Recibiste", "Te enviaron $ 50.000"));
        // The first money post from a chosen source must also fire an event to the web listener.
        assertTrue(llegoAviso());
        publicar(NEQUI, aviso("Pagaste", "Pago de COP 12.000 en Tienda"));

        JSONArray cola = cola();
        assertEquals(2, cola.length());
        JSONObject primero = cola.getJSONObject(0);
        assertEquals(NEQUI, primero.getString("paquete"));
        assertEquals("Nequi", primero.getString("app"));
        assertEquals("Recibiste", primero.getString("titulo"));
        assertEquals("Te enviaron $ 50.000", primero.getString("texto"));
        // Two posts were made, so the first one's time is the counter minus one: 1_700_000_000_001
        // when the counter ends at ...002.
        assertEquals(cuando - 1, primero.getLong("cuando"));
        // The key must begin with the time and the package, e.g.
        // "1700000000001|com.nequi.MobileApp|"; anything after that is not checked.
        assertTrue(primero.getString("clave").startsWith((cuando - 1) + "|" + NEQUI + "|"));
        assertEquals("Pagaste", cola.getJSONObject(1).getString("titulo"));
    }

    @Test
    public void sugiereLasAppsNoElegidasConDinero() throws Exception {
        // DaviPlata is installed but is not a source. Its money text turns it into a suggestion
        // stored as package|label, it is not queued, and the web listener still gets an event.
        publicar("com.daviplata", aviso("DaviPlata", "Recibiste $20.000"));
        assertTrue(llegoAviso());
        assertEquals(Set.of("com.daviplata|DaviPlata"), preferencias.getStringSet("descubiertas", null));
        assertEquals(0, cola().length());
    }

    @Test
    public void descartaSinDineroLosPropiosYLosResumenes() throws Exception {
        // Three posts are rejected: a text with digits but no amount, a post from this app's own
        // package, and a group summary even though it has an amount.
        publicar(NEQUI, aviso("Nequi", "Tu clave expira a las 10:30"));
        publicar(app.getPackageName(), aviso("Valvatec", "Gastaste $ 8.000"));
        publicar(NEQUI, aviso("Nequi", "Resumen $ 9.000").setGroup("g").setGroupSummary(true));
        assertEquals(0, cola().length());
        assertFalse(llegoAviso());
    }

    @Test
    public void losSmsPasanSiSonBancariosYElAjusteEstaActivo() throws Exception {
        // While the "sms" preference is unset, a banking SMS is queued under the app name
        // "Mensajes", but a personal message with an amount is not.
        publicar(MENSAJES, aviso("891333", "Bancolombia: compraste $ 45.000 en Exito"));
        publicar(MENSAJES, aviso("Ana", "Me debes $ 10.000 del almuerzo"));
        // After the setting is turned off, even a banking SMS is dropped.
        preferencias.edit().putBoolean("sms", false).commit();
        publicar(MENSAJES, aviso("891333", "Bancolombia: retiro de $ 100.000"));

        JSONArray cola = cola();
        assertEquals(1, cola.length());
        assertEquals("Mensajes", cola.getJSONObject(0).getString("app"));
        assertEquals("Bancolombia: compraste $ 45.000 en Exito", cola.getJSONObject(0).getString("texto"));
        // SMS never become suggestions.
        assertTrue(preferencias.getStringSet("descubiertas", new HashSet<>()).isEmpty());
    }

    @Test
    public void descartaLaRepeticionInstantanea() throws Exception {
        publicar(NEQUI, aviso("Nequi", "Enviaste $ 7.500"));
        // The second identical post is dropped even though it carries a new post time.
        publicar(NEQUI, aviso("Nequi", "Enviaste $ 7.500"));
        assertEquals(1, cola().length());
    }

    @Test
    public void laColaGuardaLosTrescientosMasNuevos() throws Exception {
        JSONArray llena = new JSONArray();
        // Pre-fills the queue to exactly 300 entries, so the next entry pushes the total over the
        // limit.
        for (int i = 0; i < 300; i++) llena.put(new JSONObject().put("clave", "vieja" + i));
        LectorNotificaciones.escribirCola(app, llena);
        publicar(NEQUI, aviso("Nequi", "Recibiste $ 1.000"));

        JSONArray cola = cola();
        assertEquals(300, cola.length());
        // The oldest entry, "vieja0", was dropped, and the new Nequi entry sits last at index 299.
        assertEquals("vieja1", cola.getJSONObject(0).getString("clave"));
        assertEquals(NEQUI, cola.getJSONObject(299).getString("paquete"));
    }

    @Test
    public void lasSugerenciasSaltanLasIgnoradasYLasRepetidasYNoPasanDeTreinta() throws Exception {
        preferencias.edit().putStringSet("ignoradas", Set.of("com.ignorada")).commit();
        // Ignored packages are never suggested, even with a money text.
        publicar("com.ignorada", aviso("Banco", "Abono $ 3.000"));
        publicar("com.daviplata", aviso("DaviPlata", "Recibiste $ 4.000"));
        // A second money post from DaviPlata does not add a duplicate suggestion.
        publicar("com.daviplata", aviso("DaviPlata", "Recibiste $ 5.000"));
        assertEquals(Set.of("com.daviplata|DaviPlata"), preferencias.getStringSet("descubiertas", null));

        Set<String> treinta = new HashSet<>();
        for (int i = 0; i < 30; i++) treinta.add("com.app" + i + "|App " + i);
        // Fills the suggestions to 30, so the next new app must not be added.
        preferencias.edit().putStringSet("descubiertas", treinta).commit();
        publicar("com.otra", aviso("Otra", "Pago $ 6.000"));
        // The set is unchanged, so com.otra was left out.
        assertEquals(treinta, preferencias.getStringSet("descubiertas", null));
    }
}

/*
 * Calls each plugin method through the same JSON bridge message the web side sends, then checks
 * the "data" or "error" part of the response together with the shared preferences and the started
 * activities. The queue is filled straight through LectorNotificaciones.agregar, so reading and
 * deleting are tested without posting notifications. Every entry built by encolar stores its key
 * as clave and "$ " plus the key as texto, which lets assertions tell the two fields apart.
 */
package com.valvatec.finanzas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Los métodos del plugin, llamados como los llama la parte web. */
public class LectorPluginTest extends PruebaConApp {

    private void encolar(String... claves) throws Exception {
        for (String clave : claves) {
            LectorNotificaciones.agregar(app, new JSONObject().put("clave", clave).put("texto", "$ " + clave));
        }
    }

    private JSONArray avisos() throws Exception {
        // The leer response wraps the queue as data.avisos.
        return llamar("leer", "{}").getJSONObject("data").getJSONArray("avisos");
    }

    @Test
    public void estadoDaPermisoFuentesDescubiertasYSms() throws Exception {
        preferencias.edit().putStringSet("fuentes", Set.of("com.nequi.MobileApp"))
                .putStringSet("descubiertas", Set.of("com.daviplata|Davi|Plata")).putBoolean("sms", false).commit();
        JSONObject estado = llamar("estado", "{}").getJSONObject("data");
        // No listener is enabled in secure settings yet, so permiso is false.
        assertFalse(estado.getBoolean("permiso"));
        assertEquals("[\"com.nequi.MobileApp\"]", estado.getJSONArray("fuentes").toString());
        JSONObject descubierta = estado.getJSONArray("descubiertas").getJSONObject(0);
        assertEquals("com.daviplata", descubierta.getString("paquete"));
        assertEquals("Davi|Plata", descubierta.getString("nombre"));
        assertFalse(estado.getBoolean("sms"));

        // Listing this app's listener component in the secure setting is what makes permiso true.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, LectorNotificaciones.class).flattenToString());
        assertTrue(llamar("estado", "{}").getJSONObject("data").getBoolean("permiso"));
    }

    @Test
    public void configurarGuardaFuentesIgnoradasYSmsYPodaLasSugerencias() throws Exception {
        preferencias.edit().putStringSet("descubiertas", Set.of("a|A", "b|B", "c|C")).commit();
        // Sets sources to "a" and ignored apps to "b", which removes both "a|A" and "b|B" from the
        // suggestions and leaves only "c|C".
        llamar("configurar", "{\"fuentes\":[\"a\"],\"ignorar\":[\"b\"],\"sms\":false}");
        assertEquals(Set.of("a"), preferencias.getStringSet("fuentes", null));
        assertEquals(Set.of("b"), preferencias.getStringSet("ignoradas", null));
        assertEquals(Set.of("c|C"), preferencias.getStringSet("descubiertas", null));
        assertFalse(preferencias.getBoolean("sms", true));
    }

    @Test
    public void configurarSinFuentesLasConservaYConListaVaciaLasBorra() throws Exception {
        preferencias.edit().putStringSet("fuentes", Set.of("a")).commit();
        // A message without fuentes keeps the stored sources and only changes sms; an explicit
        // empty array clears them.
        llamar("configurar", "{\"sms\":true}");
        assertEquals(Set.of("a"), preferencias.getStringSet("fuentes", null));
        assertTrue(preferencias.getBoolean("sms", false));
        llamar("configurar", "{\"fuentes\":[]}");
        assertTrue(preferencias.getStringSet("fuentes", null).isEmpty());
    }

    @Test
    public void leerDevuelveLosAvisosEnCola() throws Exception {
        // leer returns the entries in insertion order, with their stored fields.
        encolar("1|x", "2|y");
        JSONArray avisos = avisos();
        assertEquals(2, avisos.length());
        assertEquals("1|x", avisos.getJSONObject(0).getString("clave"));
        assertEquals("$ 2|y", avisos.getJSONObject(1).getString("texto"));
    }

    @Test
    public void borrarQuitaSoloLasClavesIndicadas() throws Exception {
        encolar("1|x", "2|y", "3|z");
        // Only "2|y" is removed, so the remaining keys are "1|x" and then "3|z".
        assertTrue(llamar("borrar", "{\"claves\":[\"2|y\"]}").getBoolean("success"));
        JSONArray avisos = avisos();
        assertEquals(2, avisos.length());
        assertEquals("3|z", avisos.getJSONObject(1).getString("clave"));
        // With no claves option, nothing is removed.
        llamar("borrar", "{}");
        assertEquals(2, avisos().length());
    }

    @Test
    public void abrirAjustesAbreElDetalleDelLector() throws Exception {
        // By default Robolectric lets any activity start, so the first choice is opened: the
        // detail screen for this app's listener, with the component's flattened name as an extra.
        assertTrue(llamar("abrirAjustes", "{}").getBoolean("success"));
        Intent abierto = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, abierto.getAction());
        assertEquals("com.valvatec.finanzas/com.valvatec.finanzas.LectorNotificaciones",
                abierto.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME));
    }

    @Test
    public void abrirAjustesCaeALaListaYSinNingunoRechaza() throws Exception {
        // With activity checking on and nothing resolving, every intent fails and the call reports
        // success false.
        shadowOf(app).checkActivities(true);
        assertFalse(llamar("abrirAjustes", "{}").getBoolean("success"));

        // Once only the general listener list resolves, the detail screen still fails and the
        // plugin falls back to the list.
        ResolveInfo lista = new ResolveInfo();
        lista.activityInfo = new ActivityInfo();
        lista.activityInfo.packageName = "com.android.settings";
        lista.activityInfo.name = "Ajustes";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), lista);
        assertTrue(llamar("abrirAjustes", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void abrirInfoAppAbreLosDetallesORechaza() throws Exception {
        // Opens the app details screen with a "package:" URI for this app.
        assertTrue(llamar("abrirInfoApp", "{}").getBoolean("success"));
        Intent abierto = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, abierto.getAction());
        assertEquals("package:com.valvatec.finanzas", abierto.getDataString());

        // With activity checking on and no resolver, the call is rejected with this error message.
        shadowOf(app).checkActivities(true);
        JSONObject rechazo = llamar("abrirInfoApp", "{}");
        assertFalse(rechazo.getBoolean("success"));
        assertEquals("No se pudo abrir la información de la app", rechazo.getJSONObject("error").getString("message"));
    }
}

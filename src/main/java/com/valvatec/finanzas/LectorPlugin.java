package com.valvatec.finanzas;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * El puente entre el lector de notificaciones y la parte web de Valvatec.
 */
@CapacitorPlugin(name = "LectorNotificaciones")
public class LectorPlugin extends Plugin {

    /** La última instancia cargada: a ella se le avisa lo nuevo. */
    private static LectorPlugin instancia;

    @Override
    public void load() {
        // The instance is static so the listener service, which holds no reference to the plugin,
        // can reach the web side. Each load replaces the previous instance.
        instancia = this;
    }

    /** Avisa a la parte web que hay algo nuevo. */
    static void avisar() {
        LectorPlugin actual = instancia;
        // Nothing happens until the plugin has loaded. The event carries no data, so the web side
        // must call leer.
        if (actual != null) actual.notifyListeners("aviso", new JSObject());
    }

    private SharedPreferences preferencias() {
        return getContext().getSharedPreferences(LectorNotificaciones.PREFERENCIAS, Context.MODE_PRIVATE);
    }

    private static Set<String> conjunto(JSArray lista) {
        Set<String> salida = new HashSet<>();
        if (lista == null) return salida;
        for (int i = 0; i < lista.length(); i++) {
            String valor = lista.optString(i, "");
            if (!valor.isEmpty()) salida.add(valor);
        }
        return salida;
    }

    /** El estado del lector: el permiso, las apps elegidas, las descubiertas y
     *  el ajuste de SMS. */
    @PluginMethod
    public void estado(PluginCall call) {
        Context contexto = getContext();
        SharedPreferences preferencias = preferencias();

        JSObject resultado = new JSObject();
        // This is true only when this app's package appears in the system's list of enabled
        // listeners.
        resultado.put("permiso", NotificationManagerCompat
                .getEnabledListenerPackages(contexto).contains(contexto.getPackageName()));

        JSArray fuentes = new JSArray();
        for (String paquete : preferencias.getStringSet("fuentes", new HashSet<String>())) {
            fuentes.put(paquete);
        }
        resultado.put("fuentes", fuentes);

        // Cada descubierta se guarda como "paquete|nombre".
        JSArray descubiertas = new JSArray();
        for (String item : preferencias.getStringSet("descubiertas", new HashSet<String>())) {
            // An entry without '|', or one that starts with it, uses the whole string as both
            // package and name.
            int corte = item.indexOf('|');
            JSObject app = new JSObject();
            app.put("paquete", corte > 0 ? item.substring(0, corte) : item);
            app.put("nombre", corte > 0 ? item.substring(corte + 1) : item);
            descubiertas.put(app);
        }
        resultado.put("descubiertas", descubiertas);

        resultado.put("sms", preferencias.getBoolean("sms", true));
        call.resolve(resultado);
    }

    /** Guarda lo que la persona eligió: las apps a leer ("fuentes"), las que se
     *  apartaron ("ignorar") y el ajuste de SMS. */
    @PluginMethod
    public void configurar(PluginCall call) {
        SharedPreferences preferencias = preferencias();
        SharedPreferences.Editor editor = preferencias.edit();
        // This is a copy, since the stored set must not be changed. Ignored apps only accumulate;
        // nothing here removes one.
        Set<String> ignoradas = new HashSet<>(preferencias.getStringSet("ignoradas", new HashSet<String>()));
        ignoradas.addAll(conjunto(call.getArray("ignorar")));

        JSArray lista = call.getArray("fuentes");
        // When "fuentes" is absent, the stored list is kept, so a call that only changes "sms"
        // does not wipe it. An empty array clears it.
        Set<String> fuentes = lista == null
                ? preferencias.getStringSet("fuentes", new HashSet<String>())
                : conjunto(lista);
        if (lista != null) editor.putStringSet("fuentes", fuentes);
        editor.putStringSet("ignoradas", ignoradas);

        // Las descubiertas que ya son fuente o están ignoradas salen de la lista;
        // el resto se queda.
        Set<String> descubiertas = new HashSet<>();
        for (String item : preferencias.getStringSet("descubiertas", new HashSet<String>())) {
            // The limit of 2 keeps any '|' inside the name out of the package.
            String paquete = item.split("\\|", 2)[0];
            if (fuentes.contains(paquete) || ignoradas.contains(paquete)) continue;
            descubiertas.add(item);
        }
        editor.putStringSet("descubiertas", descubiertas);
        // When "sms" is absent, the setting is left untouched.
        Boolean sms = call.getBoolean("sms");
        if (sms != null) editor.putBoolean("sms", sms);
        editor.apply();
        call.resolve();
    }

    /** La cola de avisos encontrados, para que Valvatec los guarde. */
    @PluginMethod
    public void leer(PluginCall call) {
        JSONArray cola = LectorNotificaciones.leerCola(getContext());
        JSArray avisos = new JSArray();
        for (int i = 0; i < cola.length(); i++) {
            JSONObject aviso = cola.optJSONObject(i);
            if (aviso != null) avisos.put(aviso);
        }
        JSObject resultado = new JSObject();
        resultado.put("avisos", avisos);
        call.resolve(resultado);
    }

    /** Se borran de la cola los avisos con las claves indicadas. */
    @PluginMethod
    public void borrar(PluginCall call) {
        // A missing "claves" gives an empty set. The queue is still rewritten, minus any entries
        // that are not objects.
        LectorNotificaciones.quitar(getContext(), conjunto(call.getArray("claves")));
        call.resolve();
    }

    /** Abre el ajuste del lector directamente (Android 11 en adelante) o, por lo
     *  menos, la página general de permisos. */
    @PluginMethod
    public void abrirAjustes(PluginCall call) {
        Context contexto = getContext();
        Intent intento;
        // The detail screen and its extra exist from API 30 onward. The extra takes the flattened
        // component name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intento = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
            ComponentName componente = new ComponentName(contexto, LectorNotificaciones.class);
            intento.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, componente.flattenToString());
        } else {
            intento = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        }
        // The plugin context need not be an activity, so starting one from it requires a new task.
        intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            contexto.startActivity(intento);
        } catch (Exception ignorado) {
            // If the detail screen cannot be opened, the general listener list is tried before the
            // call is rejected.
            try {
                Intent general = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                general.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contexto.startActivity(general);
            } catch (Exception tampoco) {
                call.reject("No se pudo abrir el ajuste");
                return;
            }
        }
        call.resolve();
    }

    /** Abre la página de información de la app. */
    @PluginMethod
    public void abrirInfoApp(PluginCall call) {
        Context contexto = getContext();
        Intent intento = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", contexto.getPackageName(), null));
        intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            contexto.startActivity(intento);
            call.resolve();
        } catch (Exception ignorado) {
            call.reject("No se pudo abrir la información de la app");
        }
    }
}

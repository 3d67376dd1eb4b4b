package com.valvatec.finanzas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Arranca la app como Android: la actividad que nombra la entrada launcher del manifiesto.
 * Robolectric no trae proveedor de WebView (en un teléfono es la app WebView del sistema), así que
 * aquí se dan su paquete y un ServiceWorkerController simple. Las llamadas van como las manda la
 * parte web: un mensaje JSON al objeto "androidBridge" del WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PruebaConApp.SombraServiceWorker.class)
public abstract class PruebaConApp {

    /** Stand-in for the system WebView's service worker controller, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class SombraServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient cliente) { }
            };
        }
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences preferencias =
            app.getSharedPreferences(LectorNotificaciones.PREFERENCIAS, Application.MODE_PRIVATE);
    protected MainActivity actividad;
    protected WebView web;
    private int llamadas;

    @Before
    public void arrancar() throws Exception {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webview);
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        actividad = Robolectric.buildActivity(
                Class.forName(lanzador.getComponent().getClassName()).asSubclass(MainActivity.class), lanzador)
                .setup().get();
        web = actividad.getBridge().getWebView();
    }

    /** Manda un mensaje al puente y espera lo que se evalúa en el WebView con su callbackId. */
    protected JSONObject llamar(String metodo, String opciones) throws Exception {
        String id = "llamada" + (++llamadas);
        enviar(id, metodo, opciones);
        for (int intento = 0; intento < 500; intento++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Sin respuesta a " + metodo);
    }

    /** Como la parte web: addListener("aviso"); la llamada que sigue asegura que ya se atendió. */
    protected void escucharAvisos() throws Exception {
        enviar("aviso", "addListener", "{\"eventName\":\"aviso\"}");
        llamar("leer", "{}");
    }

    private void enviar(String id, String metodo, String opciones) {
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"LectorNotificaciones\",\"methodName\":\""
                        + metodo + "\",\"options\":" + opciones + "}");
    }

    protected boolean llegoAviso() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript().contains("\"callbackId\":\"aviso\"");
    }
}

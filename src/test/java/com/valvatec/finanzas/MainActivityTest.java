/*
 * Starts the launcher activity and checks that the bridge loaded its start URL into the WebView,
 * that media can play without a prior touch, and that the LectorNotificaciones plugin is
 * registered.
 */
package com.valvatec.finanzas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

/** Arranque; es también la orden del README que inicia la app en Robolectric. */
public class MainActivityTest extends PruebaConApp {

    @Test
    public void arrancaConElPluginYElWebViewSinToquePrevio() {
        // Runs pending main-thread work so the bridge finishes loading before its state is read.
        shadowOf(Looper.getMainLooper()).idle();
        String inicio = actividad.getBridge().getAppUrl();
        boolean sinToque = !web.getSettings().getMediaPlaybackRequiresUserGesture();
        boolean registrado = actividad.getBridge().getPlugin("LectorNotificaciones") != null;
        // Printed so that running this test shows the start-up state on the console.
        System.out.println("Actividad lanzada: " + actividad.getClass().getName()
                + "\nURL de inicio del puente: " + inicio
                + "\nURL cargada en el WebView: " + shadowOf(web).getLastLoadedUrl()
                + "\nEl WebView reproduce medios sin un toque previo: " + sinToque
                + "\nPlugin LectorNotificaciones registrado: " + registrado);
        assertEquals(inicio, shadowOf(web).getLastLoadedUrl());
        assertTrue(sinToque);
        assertTrue(registrado);
    }
}

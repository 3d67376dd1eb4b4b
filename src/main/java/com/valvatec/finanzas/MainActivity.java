package com.valvatec.finanzas;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // El plugin del lector se registra antes de que el puente arranque.
        registerPlugin(LectorPlugin.class);
        // The bridge is built here, so a plugin registered after this call would not be part of
        // it.
        super.onCreate(savedInstanceState);

        // Permite reproducir audio en la web sin un toque previo.
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
}

package app.calnovo.capacitor.lightsensor;

public final class R {
    private R() {}
}

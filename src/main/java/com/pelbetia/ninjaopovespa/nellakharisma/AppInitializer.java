/*
 * A static-only class: initialize has no work to do, and the private constructor allows no
 * instances.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Start-up step run by the application between the AppConfig and AppStorage singletons.
 */
public final class AppInitializer {

    public static void initialize() {
        // The app has no push, analytics or ad configuration to set up before its storage.
    }

    private AppInitializer() {
    }
}

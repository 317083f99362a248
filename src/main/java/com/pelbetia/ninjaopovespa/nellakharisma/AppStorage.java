/*
 * The nested Holder keeps the one instance; the private constructor allows no other.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * App-wide singleton, created on first use.
 */
public final class AppStorage {

    static final class Holder {
        static final AppStorage INSTANCE = new AppStorage();
    }

    private AppStorage() {
    }
}

/*
 * Holds two package-visible static fields that other classes write and read; the private
 * constructor means the class is never instantiated.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * The largest bitmap the hardware canvas takes, stored by MaxTextureSizeLinearLayout on its first
 * accelerated draw; 0 until then.
 */
public final class TextureLimits {

    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}

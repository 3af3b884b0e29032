package com.dalvotro.warguns2;

/**
 * Single instance is created through {@link TokenHolderA}.
 */
public final class PrivateCtorTokenA {
    private PrivateCtorTokenA() {
    }

    /**
     * The byte argument is ignored; it only gives package code a way to construct.
     */
    PrivateCtorTokenA(final byte UNUSED) {
        this();
    }
}

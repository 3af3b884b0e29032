package com.dalvotro.warguns2;

/**
 * Single instance is created through {@link TokenHolderB}.
 */
public final class PrivateCtorTokenB {
    private PrivateCtorTokenB() {
    }

    /**
     * The byte argument is ignored; it only gives package code a way to construct.
     */
    PrivateCtorTokenB(final byte UNUSED) {
        this();
    }
}

package com.dalvotro.warguns2;

/**
 * Companion holder for PrivateCtorTokenA.
 */
final class TokenHolderA {
    /**
     * Built once, when this class is initialized, through the package-private constructor.
     */
    public static final PrivateCtorTokenA token = new PrivateCtorTokenA((byte) 0);
}

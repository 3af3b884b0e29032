package com.dalvotro.warguns2;

/**
 * Companion holder for PrivateCtorTokenB.
 */
final class TokenHolderB {
    /**
     * Built once, when this class is initialized, through the package-private constructor.
     */
    public static final PrivateCtorTokenB token = new PrivateCtorTokenB((byte) 0);
}

package com.dalvotro.warguns2;

/**
 * Stand-in for an ad network SDK of AdFallbackManager's chain, not rebuilt here. It never
 * has an ad: it keeps AdNetwork's answers.
 */
public final class AdNetworkI
        extends AdNetwork {
}

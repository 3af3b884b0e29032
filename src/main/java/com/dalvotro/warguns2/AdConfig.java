package com.dalvotro.warguns2;

/**
 * Settings a network's banner request takes. The stand-in networks read none, so it holds none.
 */
public final class AdConfig {
}

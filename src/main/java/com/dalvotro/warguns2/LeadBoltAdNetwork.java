package com.dalvotro.warguns2;

/**
 * Stand-in for the LeadBolt ad network SDK, not rebuilt here. It never has an ad:
 * it keeps AdNetwork's answers.
 */
public final class LeadBoltAdNetwork
        extends AdNetwork {
}

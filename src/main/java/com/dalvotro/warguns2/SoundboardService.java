/*
 * Runs AudioService's playback under soundboard-specific action strings. Only the five action
 * getters are overridden, so everything else in AudioService is unchanged. Intents and controls
 * for the soundboard have to use these exact strings.
 */
package com.dalvotro.warguns2;

/**
 * The audio service the soundboard screen binds ("com.dalvotro.warguns2.soundboard.action.START");
 * it plays like AudioService and takes the soundboard's own action names.
 */
public class SoundboardService extends AudioService {
    @Override
    String getPlayAction() {
        return "com.dalvotro.warguns2.soundboard.action.PLAY";
    }

    @Override
    String getPauseAction() {
        return "com.dalvotro.warguns2.soundboard.action.PAUSE";
    }

    @Override
    String getStopAction() {
        return "com.dalvotro.warguns2.soundboard.action.STOP";
    }

    @Override
    String getPreviousAction() {
        return "com.dalvotro.warguns2.soundboard.action.PREVIOUS";
    }

    @Override
    String getNextAction() {
        return "com.dalvotro.warguns2.soundboard.action.NEXT";
    }
}

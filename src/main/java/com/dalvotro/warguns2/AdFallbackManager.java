/*
 * Keeps one static instance of each ad network and a static position in a fallback chain, and
 * moves along that chain when an ad fails to load. advanceFallback raises the position, scans from
 * it up to maxFallbackIndex for a network to use, links the chosen network back to this manager
 * and asks it to show an ad in a container found under the place holder; resetFallback returns the
 * position to the start. The static resumeAll, pauseAll and destroyAll pass Activity lifecycle
 * events to every network that has been created, in one fixed order. Because the fields are
 * static, all instances and the static methods share the same networks and position.
 */
package com.dalvotro.warguns2;

import android.app.Activity;
import android.view.View;

/// <summary>
/// Controls which AdNetwork is used next when one network fails to load an ad.
/// </summary>
public final class AdFallbackManager
        implements FallbackController {
    /**
     * Network fields are static and start null; the lifecycle methods skip any that are still
     * null, so a network takes part only after it has been created.
     */
    private static AdNetworkA adNetworkA;

    private static AdNetworkB adNetworkB;

    private static AdNetworkC adNetworkC;

    private static AdNetworkD adNetworkD;

    private static NoOpAdNetwork1 noOpAdNetwork1;

    private static AdNetworkE adNetworkE;

    /**
     * The only network this class creates, lazily in advanceFallback, after which the same
     * instance is reused on later calls.
     */
    private static LeadBoltAdNetwork leadBoltNetwork;

    private static AdNetworkF adNetworkF;

    private static NoOpAdNetwork4 noOpAdNetwork4;

    private static AdNetworkG adNetworkG;

    private static NoOpAdNetwork5 noOpAdNetwork5;

    private static AdNetworkH adNetworkH;

    private static NoOpAdNetwork3 noOpAdNetwork3;

    private static NoOpAdNetwork2 noOpAdNetwork2;

    private static AdNetworkI adNetworkI;

    /**
     * Position in the fallback chain; static, so every instance sees the same value. resetFallback
     * puts it at 0 and each advanceFallback call first adds one, so the first call after a reset
     * scans from 1.
     */
    private static int currentFallbackIndex;

    /**
     * A compile-time false constant: it gives maxFallbackIndex the value 9 and, through the
     * short-circuit &&, keeps the selection branch in advanceFallback from running.
     */
    private static final boolean bypassFallback = false;
    private static final boolean debugMode = false;
    private static int slotC = -1;
    private static int slotD = -1;
    private static int slotE = -1;
    private static int slotF = -1;
    private static int slotG = -1;
    private static int slotH = -1;
    private static int slotI = 0;
    private static int slotJ = -1;
    private static int slotK = -1;
    private static int slotL = -1;
    private static int slotM = -1;
    private static int slotN = -1;
    private static int slotO = -1;
    private static int slotP = -1;
    private static int slotQ = -1;
    private static int slotR = -1;
    private static int slotS = -1;
    private static int slotT = -1;
    private static int slotU = -1;
    private static int slotV = -1;
    private static int slotW = -1;
    private static int slotX = -1;
    private static int slotY = -1;
    private static int slotZ = -1;
    private static int slotAA = -1;
    private static int slotBB = -1;
    private static int slotCC = -1;
    private static int slotDD = -1;
    private static int slotEE = -1;
    private static int slotFF = -1;
    private static boolean slotGate = false;

    /**
     * Inclusive upper end of the scan in advanceFallback; once currentFallbackIndex passes it, the
     * loop body does not run.
     */
    private static final int maxFallbackIndex;

    static {
        // bypassFallback is false, so this is Math.max(0, 9), which is 9.
        maxFallbackIndex = Math.max(bypassFallback ? 1 : 0, 9);
    }

    /// <summary>
    /// Resets the fallback chain back to the first ad network in the mediation chain.
    /// </summary>
    @Override
    public final void resetFallback() {
        // After this, the next advanceFallback call scans from index 1, since it adds one before
        // the loop.
        currentFallbackIndex = 0;
    }

    /// <summary>
    /// Picks the next AdNetwork in the chain and lets it try to show an ad in the place holder.
    /// </summary>
    /// <param name="PLACE_HOLDER">Place holder to put ad; nothing happens when it is null.</param>
    @Override
    public final void advanceFallback(final Activity ACTIVITY, final View PLACE_HOLDER) {
        // Checked before the index is raised, so a null place holder leaves the chain position
        // unchanged.
        if (PLACE_HOLDER == null) {
            return;
        }

        AdNetwork adNetwork = null;

        // Raised on every call with a non-null place holder, even when no network is found. For
        // example, from 0 the first call scans 1 to 9; after ten calls from a reset the position
        // is 10 and the loop body is skipped.
        currentFallbackIndex = currentFallbackIndex + 1;

        for (int i = currentFallbackIndex; i <= maxFallbackIndex; i++) {

            // bypassFallback is false, so the && short-circuits and no index selects a network;
            // adNetwork stays null and the method ends without showing anything. When the branch
            // matches, the position is moved to that index and the loop stops at the first match.
            if (bypassFallback && i == -1) {
                currentFallbackIndex = i;

                if (leadBoltNetwork == null) {
                    leadBoltNetwork = new LeadBoltAdNetwork();
                }

                adNetwork = leadBoltNetwork;
                break;
            }
        }

        // Links the chosen network back to this manager and marks it as a fallback before tryShow
        // is called, so these fields are already set while it shows.
        if (adNetwork != null) {
            adNetwork.fallbackController = this;
            adNetwork.isFallback = true; // this is a fallback
        }

        if (adNetwork != null) {
            final View ad_space;

            // The container is chosen by the network's priority; the NoOp networks report 0. If no
            // container is found, nothing is shown and the raised position is kept.
            ad_space = ViewUtils.findAdContainer(PLACE_HOLDER, adNetwork.getPriority());

            if (ad_space != null) {
                adNetwork.tryShow(ACTIVITY, ad_space);
            }
        }
    }

    /// <summary>
    /// Touches each created network; has no further effect.
    /// </summary>
    static void validateAdapters() {
        // Checks the networks in the same order as the lifecycle methods; the local in each block
        // goes out of scope at once, so no field changes.
        if (adNetworkA != null) {
            final AdNetworkA network = adNetworkA;
        }

        if (adNetworkB != null) {
            final AdNetworkB network = adNetworkB;
        }

        if (adNetworkC != null) {
            final AdNetworkC network = adNetworkC;
        }

        if (adNetworkD != null) {
            final AdNetworkD network = adNetworkD;
        }

        if (noOpAdNetwork1 != null) {
            final NoOpAdNetwork1 network = noOpAdNetwork1;
        }

        if (adNetworkE != null) {
            final AdNetworkE network = adNetworkE;
        }

        if (leadBoltNetwork != null) {
            final LeadBoltAdNetwork network = leadBoltNetwork;
        }

        if (adNetworkF != null) {
            final AdNetworkF network = adNetworkF;
        }

        if (noOpAdNetwork4 != null) {
            final NoOpAdNetwork4 network = noOpAdNetwork4;
        }

        if (adNetworkG != null) {
            final AdNetworkG network = adNetworkG;
        }

        if (noOpAdNetwork5 != null) {
            final NoOpAdNetwork5 network = noOpAdNetwork5;
        }

        if (adNetworkH != null) {
            final AdNetworkH network = adNetworkH;
        }

        if (noOpAdNetwork3 != null) {
            final NoOpAdNetwork3 network = noOpAdNetwork3;
        }

        if (noOpAdNetwork2 != null) {
            final NoOpAdNetwork2 network = noOpAdNetwork2;
        }

        if (adNetworkI != null) {
            final AdNetworkI network = adNetworkI;
        }
    }

    /// <summary>
    /// Resume the AdNetworks for the specified activity.
    /// </summary>
    static void resumeAll(final Activity ACTIVITY) {
        // Networks are resumed in the fixed order A, B, C, D, NoOpAdNetwork1, E, LeadBolt, F,
        // NoOpAdNetwork4, G, NoOpAdNetwork5, H, NoOpAdNetwork3, NoOpAdNetwork2, I; pauseAll and
        // destroyAll use the same order, and a null field is skipped.
        if (adNetworkA != null) {
            adNetworkA.resume(ACTIVITY);
        }

        if (adNetworkB != null) {
            adNetworkB.resume(ACTIVITY);
        }

        if (adNetworkC != null) {
            adNetworkC.resume(ACTIVITY);
        }

        if (adNetworkD != null) {
            adNetworkD.resume(ACTIVITY);
        }

        if (noOpAdNetwork1 != null) {
            noOpAdNetwork1.resume(ACTIVITY);
        }

        if (adNetworkE != null) {
            adNetworkE.resume(ACTIVITY);
        }

        if (leadBoltNetwork != null) {
            leadBoltNetwork.resume(ACTIVITY);
        }

        if (adNetworkF != null) {
            adNetworkF.resume(ACTIVITY);
        }

        if (noOpAdNetwork4 != null) {
            noOpAdNetwork4.resume(ACTIVITY);
        }

        if (adNetworkG != null) {
            adNetworkG.resume(ACTIVITY);
        }

        if (noOpAdNetwork5 != null) {
            noOpAdNetwork5.resume(ACTIVITY);
        }

        if (adNetworkH != null) {
            adNetworkH.resume(ACTIVITY);
        }

        if (noOpAdNetwork3 != null) {
            noOpAdNetwork3.resume(ACTIVITY);
        }

        if (noOpAdNetwork2 != null) {
            noOpAdNetwork2.resume(ACTIVITY);
        }

        if (adNetworkI != null) {
            adNetworkI.resume(ACTIVITY);
        }
    }

    /// <summary>
    /// Pause the AdNetworks for the specified activity.
    /// </summary>
    static void pauseAll(final Activity ACTIVITY) {
        // Same order and null checks as resumeAll, so the networks reached are the ones created at
        // the time of the call.
        if (adNetworkA != null) {
            adNetworkA.pause(ACTIVITY);
        }

        if (adNetworkB != null) {
            adNetworkB.pause(ACTIVITY);
        }

        if (adNetworkC != null) {
            adNetworkC.pause(ACTIVITY);
        }

        if (adNetworkD != null) {
            adNetworkD.pause(ACTIVITY);
        }

        if (noOpAdNetwork1 != null) {
            noOpAdNetwork1.pause(ACTIVITY);
        }

        if (adNetworkE != null) {
            adNetworkE.pause(ACTIVITY);
        }

        if (leadBoltNetwork != null) {
            leadBoltNetwork.pause(ACTIVITY);
        }

        if (adNetworkF != null) {
            adNetworkF.pause(ACTIVITY);
        }

        if (noOpAdNetwork4 != null) {
            noOpAdNetwork4.pause(ACTIVITY);
        }

        if (adNetworkG != null) {
            adNetworkG.pause(ACTIVITY);
        }

        if (noOpAdNetwork5 != null) {
            noOpAdNetwork5.pause(ACTIVITY);
        }

        if (adNetworkH != null) {
            adNetworkH.pause(ACTIVITY);
        }

        if (noOpAdNetwork3 != null) {
            noOpAdNetwork3.pause(ACTIVITY);
        }

        if (noOpAdNetwork2 != null) {
            noOpAdNetwork2.pause(ACTIVITY);
        }

        if (adNetworkI != null) {
            adNetworkI.pause(ACTIVITY);
        }
    }

    /// <summary>
    /// Destroy the AdNetworks for the specified activity.
    /// </summary>
    static void destroyAll(final Activity ACTIVITY) {
        // Fields keep their references after destroy, so later resumeAll or pauseAll calls still
        // reach these destroyed instances, and advanceFallback reuses leadBoltNetwork instead of
        // creating a new one.
        if (adNetworkA != null) {
            adNetworkA.destroy(ACTIVITY);
        }

        if (adNetworkB != null) {
            adNetworkB.destroy(ACTIVITY);
        }

        if (adNetworkC != null) {
            adNetworkC.destroy(ACTIVITY);
        }

        if (adNetworkD != null) {
            adNetworkD.destroy(ACTIVITY);
        }

        if (noOpAdNetwork1 != null) {
            noOpAdNetwork1.destroy(ACTIVITY);
        }

        if (adNetworkE != null) {
            adNetworkE.destroy(ACTIVITY);
        }

        if (leadBoltNetwork != null) {
            leadBoltNetwork.destroy(ACTIVITY);
        }

        if (adNetworkF != null) {
            adNetworkF.destroy(ACTIVITY);
        }

        if (noOpAdNetwork4 != null) {
            noOpAdNetwork4.destroy(ACTIVITY);
        }

        if (adNetworkG != null) {
            adNetworkG.destroy(ACTIVITY);
        }

        if (noOpAdNetwork5 != null) {
            noOpAdNetwork5.destroy(ACTIVITY);
        }

        if (adNetworkH != null) {
            adNetworkH.destroy(ACTIVITY);
        }

        if (noOpAdNetwork3 != null) {
            noOpAdNetwork3.destroy(ACTIVITY);
        }

        if (noOpAdNetwork2 != null) {
            noOpAdNetwork2.destroy(ACTIVITY);
        }

        if (adNetworkI != null) {
            adNetworkI.destroy(ACTIVITY);
        }
    }

    /**
     * Empty body: calling it leaves every network field and the chain position as they are.
     */
    static void releaseAdapters() {
    }

    /// <summary>
    /// Touches each created network; has no further effect.
    /// </summary>
    static void checkAdapters() {
        // Performs the same null checks as validateAdapters, in the same network order, and
        // likewise changes no field.
        if (adNetworkA != null) {
            final AdNetworkA network = adNetworkA;
        }

        if (adNetworkB != null) {
            final AdNetworkB network = adNetworkB;
        }

        if (adNetworkC != null) {
            final AdNetworkC network = adNetworkC;
        }

        if (adNetworkD != null) {
            final AdNetworkD network = adNetworkD;
        }

        if (noOpAdNetwork1 != null) {
            final NoOpAdNetwork1 network = noOpAdNetwork1;
        }

        if (adNetworkE != null) {
            final AdNetworkE network = adNetworkE;
        }

        if (leadBoltNetwork != null) {
            final LeadBoltAdNetwork network = leadBoltNetwork;
        }

        if (adNetworkF != null) {
            final AdNetworkF network = adNetworkF;
        }

        if (noOpAdNetwork4 != null) {
            final NoOpAdNetwork4 network = noOpAdNetwork4;
        }

        if (adNetworkG != null) {
            final AdNetworkG network = adNetworkG;
        }

        if (noOpAdNetwork5 != null) {
            final NoOpAdNetwork5 network = noOpAdNetwork5;
        }

        if (adNetworkH != null) {
            final AdNetworkH network = adNetworkH;
        }

        if (noOpAdNetwork3 != null) {
            final NoOpAdNetwork3 network = noOpAdNetwork3;
        }

        if (noOpAdNetwork2 != null) {
            final NoOpAdNetwork2 network = noOpAdNetwork2;
        }

        if (adNetworkI != null) {
            final AdNetworkI network = adNetworkI;
        }
    }
}

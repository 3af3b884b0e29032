/*
 * Lets a caller stop a running fetch without knowing its task type.
 */
package com.dalvotro.warguns2;

/**
 * A running track info fetch (MetadataTask, UrlMetadataTask or StreamInfoTask). AsyncTask's own
 * cancel implements it.
 */
interface MetadataCallback {
    boolean cancel(boolean mayInterruptIfRunning);
}

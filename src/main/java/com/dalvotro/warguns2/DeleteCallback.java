/*
 * Holds the service, the item's URI and its file path so that FileDeleteTask can report back;
 * onDeleted then updates the item through the service and broadcasts the outcome.
 */
package com.dalvotro.warguns2;

/**
 * Finishes AudioCacheService.deleteItem once FileDeleteTask has removed the item's file.
 */
final class DeleteCallback {
    final AudioCacheService service;
    final String fromUri;
    final String filePath;

    DeleteCallback(final AudioCacheService service, final String fromUri, final String filePath) {
        this.service = service;
        this.fromUri = fromUri;
        this.filePath = filePath;
    }

    /**
     * On the main thread. A deleted file leaves the item in the cache, not finished and READY.
     */
    void onDeleted(final boolean deleted) {
        if (deleted) {
            this.service.setFinished(this.fromUri, false);
            this.service.setStatus(this.fromUri, CacheStatus.READY);
            this.service.broadcastDeleted(this.fromUri, this.filePath);
        } else {
            // On failure the item's state is untouched and only an error naming the path is
            // broadcast.
            this.service.broadcastErrorMessage(this.filePath, "Unable to delete " + this.filePath);
        }
    }
}

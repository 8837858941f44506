package com.mivebex.sourat.bakara.fares.abbad;

/**
 * Told by FileDeleter, on the main thread, whether the file was deleted.
 */
public interface DeleteCallback {
    void onResult(boolean success);
}

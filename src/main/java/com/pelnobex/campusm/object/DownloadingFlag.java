/*
 * Thread-safe boolean download state that notifies its Observers only when the value actually
 * changes.
 */
package com.pelnobex.campusm.object;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadingFlag extends Observable {
    private AtomicBoolean downloadingState;

    public DownloadingFlag() {
        downloadingState = new AtomicBoolean();
    }

    public synchronized boolean isDownloading() {
        return downloadingState.get();
    }

    public synchronized void setDownloading(boolean isDownloading) {
        // Setting the current value again does nothing, so observers get one notification per real
        // transition.
        if (isDownloading != downloadingState.get()) {
            downloadingState.set(isDownloading);
            this.setChanged();
            this.notifyObservers();
        }
    }
}

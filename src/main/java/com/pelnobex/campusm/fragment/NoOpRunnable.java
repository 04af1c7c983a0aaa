/*
 * Runnable whose run does nothing; the web app argument is ignored.
 */
package com.pelnobex.campusm.fragment;

class NoOpRunnable implements Runnable {

    NoOpRunnable(WebApp app) {
    }

    public void run() {
    }
}

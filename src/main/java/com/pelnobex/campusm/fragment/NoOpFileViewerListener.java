/*
 * Dialog click handler whose onClick takes no action; its file viewer argument is discarded.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

class NoOpFileViewerListener implements DialogInterface.OnClickListener {

    NoOpFileViewerListener(final FileViewer viewer) {
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}

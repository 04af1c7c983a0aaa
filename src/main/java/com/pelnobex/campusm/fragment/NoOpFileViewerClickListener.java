/*
 * Dialog click handler with an empty onClick; the file viewer passed in is not stored.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

class NoOpFileViewerClickListener implements DialogInterface.OnClickListener {

    NoOpFileViewerClickListener(final FileViewer viewer) {
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}

/*
 * Dialog click handler that does nothing and ignores the file viewer given to its constructor.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

class NoOpFileViewerCancelListener implements DialogInterface.OnClickListener {

    NoOpFileViewerCancelListener(final FileViewer viewer) {
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}

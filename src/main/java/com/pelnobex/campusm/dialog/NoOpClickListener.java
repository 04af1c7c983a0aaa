/*
 * A dialog button listener that does nothing; the importer dialog passed to its constructor is not
 * kept.
 */
package com.pelnobex.campusm.dialog;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener(FileImporterDialog fileImporterDialog) {
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}

/*
 * A dialog button handler that only dismisses the dialog it was pressed in.
 */
package com.pelnobex.campusm.activity;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    DismissClickListener(FragmentHolder holder) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

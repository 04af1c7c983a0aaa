/*
 * Click listener for one postcode row: hands its postcode to the dialog's postcodeListener, then
 * closes the dialog.
 */
package com.pelnobex.councilm.dialog;

import android.view.View;

class PostcodeClickListener implements View.OnClickListener {
    final AutomaticPostCodeDialog dialog;
    final String postcode;

    PostcodeClickListener(AutomaticPostCodeDialog dialog, String postcode) {
        this.dialog = dialog;
        this.postcode = postcode;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, the click does nothing and the dialog stays open.
        if (this.dialog.postcodeListener != null) {
            this.dialog.postcodeListener.onPostcodeAcquired(this.postcode);
            this.dialog.dismiss();
        }
    }
}

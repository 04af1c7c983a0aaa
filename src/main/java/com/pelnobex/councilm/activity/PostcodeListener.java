/*
 * When an address is picked in the postcode dialog, stores it on the page at index through
 * applyAddress, which switches that page's first service on, then advances to the next page.
 */
package com.pelnobex.councilm.activity;

import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.object.CouncilAddress;

class PostcodeListener extends PostcodeDialog.OnPostcodeSelectedListener {
    final StartupFlowContainer container;
    final int index;

    PostcodeListener(StartupFlowContainer c, int i) {
        this.container = c;
        this.index = i;
    }

    @Override
    public void onPostcodeSelected(CouncilAddress address, String postcode) {
        container.applyAddress(index, address, postcode);
        container.showNextPage();
    }
}

/*
 * Opens a map for one directory entry: on click it passes that entry's "address" value to the
 * owning DirectoryDetail's manageMap.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

import java.util.HashMap;

class DirectoryDetailMapClickListener implements View.OnClickListener
{
    final DirectoryDetail detail;
    final HashMap entry;

    DirectoryDetailMapClickListener(DirectoryDetail detail, HashMap entry)
    {
        this.detail = detail;
        this.entry = entry;
    }

    @Override
    public void onClick(View v)
    {
        // A missing "address" key passes null, and a non-String value throws ClassCastException.
        detail.manageMap((String) this.entry.get("address"));
    }
}

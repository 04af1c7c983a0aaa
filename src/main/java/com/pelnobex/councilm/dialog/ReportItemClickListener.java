package com.pelnobex.councilm.dialog;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.ReportItem;

import java.util.ArrayList;

/**
 * A listener that governs what to do when an item on the report list is clicked,
 * depending on the item's type.
 *
 */
class ReportItemClickListener implements AdapterView.OnItemClickListener {
    final ReportItDialog reportItDialog;
    ReportItemClickListener(ReportItDialog reportItDialog) {
        this.reportItDialog = reportItDialog;
    }

    /**
     * The type values DESC, PHOTO and ADDRESS each open their own input dialog; any other type
     * does nothing on click.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // This works out which item was clicked and the action to take
        final ReportItem item = reportItDialog.items.get(position);
        if (item.getType().equals("DESC")) {
            // Open text dialog where user can type comments into edit view
            TextInputDialog inputDialog = new TextInputDialog();
            // The callback reads the item again by position, so it relies on the list not being
            // reordered while the dialog is open.
            inputDialog.setOnTextSubmittedListener(new TextInputDialog.OnTextSubmittedListener() {
                @Override
                public void onTextSubmitted(CharSequence text) {
                    // When text entered, update the list with details entered,
                    // then refresh the list
                    ReportItem revisedItem = reportItDialog.items.get(position);
                    revisedItem.setData(text);
                    reportItDialog.items.set(position, revisedItem);
                    reportItDialog.adapter.notifyDataSetChanged();
                }
            });
            // Add description and title to the dialog.
            Bundle args = new Bundle();
            args.putString(TextInputDialog.ARG_TITLE_TEXT, item.getTitle());
            args.putString(TextInputDialog.ARG_TEXT_HINT, item.getTitle());
            // The same Bundle is kept by reference, so the text put in below still reaches the
            // dialog before it is shown.
            inputDialog.setArguments(args);
            if (item.getData() != null) {
                // If there's a previous entry, it will show up as default text, so user can edit
                args.putString(TextInputDialog.ARG_TEXT, (String) item.getData());
            }
            inputDialog.show(reportItDialog.getChildFragmentManager(), "_TEXTINPUT");
        }
        if (item.getType().equals("PHOTO")) {
            // A Photo
            PhotoInputDialog inputDialog = new PhotoInputDialog();
            // Selected photos replace the item's data as a whole list of Uris.
            inputDialog.setPhotoListener(new PhotoInputDialog.OnPhotosSelectedListener() {
                @Override
                public void onPhotosSelected(ArrayList<Uri> photos) {
                    // When photo returned, update the list then refresh
                    ReportItem revisedItem = reportItDialog.items.get(position);
                    revisedItem.setData(photos);
                    reportItDialog.items.set(position, revisedItem);
                    reportItDialog.adapter.notifyDataSetChanged();
                }
            });
            // If the user selects an address using the photo/location mechanism,
            // this will be updated to the report item here, so both (where relevant)
            // contain the same location
            inputDialog.setPostcodeListener(new PostcodeDialog.OnPostcodeSelectedListener() {
                // A location chosen in the photo dialog is copied to every ADDRESS item, so the
                // two stay in step.
                @Override
                public void onPostcodeSelected(CouncilAddress address, String initcode) {
                    for (int i = 0; i < reportItDialog.items.size(); i++) {
                        ReportItem addressItem = reportItDialog.items.get(i);
                        if (addressItem.getType().equals("ADDRESS")) {
                            addressItem.setData(address);
                            reportItDialog.items.set(i, addressItem);
                            // The adapter is notified once for each ADDRESS item updated.
                            reportItDialog.adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            if (item.getData() != null) {
                // Restore if user has taken a photo
                inputDialog.setPhotos((ArrayList<Uri>)item.getData());
            }
            inputDialog.show(reportItDialog.getChildFragmentManager(), "_PHOTOINPUT");
        }
        if (item.getType().equals("ADDRESS")) {
            // Open the postcode/location dialog
            PostcodeDialog inputDialog = new PostcodeDialog();
            // Specify that we are not asking for a postcode
            Bundle args = new Bundle();
            // False asks the dialog for a location rather than a postcode.
            args.putBoolean("_postcode", false);
            inputDialog.setArguments(args);
            inputDialog.setPostcodeSelectedListener(new PostcodeDialog.OnPostcodeSelectedListener() {
                @Override
                public void onPostcodeSelected(CouncilAddress address, String initcode) {
                    // Store the selected address on the clicked item, then refresh the list
                    ReportItem addressItem = reportItDialog.items.get(position);
                    addressItem.setData(address);
                    reportItDialog.items.set(position, addressItem);
                    reportItDialog.adapter.notifyDataSetChanged();
                }
            });
            inputDialog.show(reportItDialog.getChildFragmentManager(), "_POSTCODE");
        }

    }
}

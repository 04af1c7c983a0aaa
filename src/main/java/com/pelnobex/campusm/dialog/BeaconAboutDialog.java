/*
 * Dialog fragment explaining the beacon attendance feature: it fills three text views with
 * database strings looked up by string resource keys, and its Done button closes it. Create it
 * through newInstance so the dialog theme is applied.
 */
package com.pelnobex.campusm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

public class BeaconAboutDialog extends DialogFragment
{
    public static BeaconAboutDialog newInstance()
    {
        BeaconAboutDialog dialogFragment = new BeaconAboutDialog();
        dialogFragment.setStyle(R.style.DialogTheme, R.style.DialogTheme);

        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // getDialog() is non-null only when the fragment is shown as a dialog, and the title
        // feature must be requested before the window receives content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout file
        View v = inflater.inflate(R.layout.dialog_beacon_about, container, false);
        
        // tvDescription1 holds the title view and the other two hold the description lines; the
        // casts expect the layout to use the app's own TextView class.
        TextView tvDescription1 = (TextView)v.findViewById(R.id.tvDialogTitle);
        TextView tvDescription2 = (TextView)v.findViewById(R.id.tvDescription1);
        TextView tvDescription3 = (TextView)v.findViewById(R.id.tvDescription2);
        tvDescription1.setText(DataHelper.getDatabaseString(getString(R.string.lp_about_attendance)));
        tvDescription2.setText(DataHelper.getDatabaseString(getString(R.string.lp_placedBT_Uni_toLocateRoomsStudySpaces)));
        tvDescription3.setText(DataHelper.getDatabaseString(getString(R.string.lp_beacon_not_inRange_comeCloser)));
        
        v.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener()
                    {
                        @Override public void onClick(View v) {
                                                                   dismiss();
                        }
                    }
            );
        

        return v;
    }
}

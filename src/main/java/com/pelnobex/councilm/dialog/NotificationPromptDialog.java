/*
 * Shows a three-button prompt (Yes, No, Never ask again). The title and message come from fragment
 * arguments, and each button runs a listener the caller supplies.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

public class NotificationPromptDialog extends DialogFragment
{
  /**
   * Keys for the Bundle given through setArguments. Both keys are optional.
   */
  public static final String            ARG_DIALOG_TITLE = "_dialogtitle";
  public static final String            ARG_DIALOG_MESSAGE = "_dialogmessage";

  private Button                        yesButton, noButton, neverButton;
  private TextView                      messageText;
  private View.OnClickListener          yesListener, noListener, neverListener;
  private View                          rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView              = inflater.inflate(R.layout.dialog_flow_prompt, null);
    messageText           = (TextView)rootView.findViewById(R.id.tvMessage);
    yesButton             = (Button)rootView.findViewById(R.id.btnYes);
    noButton              = (Button)rootView.findViewById(R.id.btnNo);
    neverButton           = (Button)rootView.findViewById(R.id.btnNever);

    // Without arguments, the title and message keep the layout's defaults. A Bundle missing one
    // key yields null from getString for that value.
    if (getArguments() != null)
    {
      getDialog().setTitle(getArguments().getString(ARG_DIALOG_TITLE));
      messageText.setText(getArguments().getString(ARG_DIALOG_MESSAGE));
    }

    // Labels come from DataHelper.getDatabaseString applied to the resource string, the same
    // lookup the other dialogs here use for their text.
    yesButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_Yes)));
    noButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_No)));
    neverButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_never_ask_again)));


    // Bound only when the view is created, so setters must be called before the dialog is shown.
    // No button dismisses the dialog by itself; that is left to each listener.
    yesButton.setOnClickListener(yesListener);
    noButton.setOnClickListener(noListener);
    neverButton.setOnClickListener(neverListener);
    return rootView;
  }


  public void setOnNeverClickListener(View.OnClickListener                     listener)
  {
    neverListener = listener;
  }

  public void setOnNoClickListener(View.OnClickListener                     listener)
  {
    noListener = listener;
  }

  public void setOnYesClickListener(View.OnClickListener                     listener)
  {
    yesListener = listener;
  }
}

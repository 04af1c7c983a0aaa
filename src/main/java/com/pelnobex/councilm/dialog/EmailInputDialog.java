/*
 * Asks for an email address and, when Done is tapped, hands non-empty input to an
 * OnEmailInputListener, then closes.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;

public class EmailInputDialog extends DialogFragment
{
  private View                              rootView;
  private Button                            doneButton;
  private EditText                          emailField;
  private OnEmailInputListener              emailListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    rootView              = inflater.inflate(R.layout.dialog_emailinput, null);
    emailField          = (EditText)rootView.findViewById(R.id.etEmailAddress);
    doneButton            = (Button)rootView.findViewById(R.id.btnDone);
    doneButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View                    view)
      {
        if(emailListener != null)
        {
          if(!emailField.getText().toString().equals(""))
          {
            if (emailListener != null)
              emailListener.onEmailInput(emailField.getText().toString());

            dismiss();
          }
        }
        else
          dismiss();
      }
    });
    return rootView;
  }

  /**
   * The click handler reads this field at click time, so the listener may be set even after the
   * dialog is shown.
   */
  public void setOnEmailInputListener(OnEmailInputListener                  listener)
  {
    emailListener = listener;
  }

  public static abstract class OnEmailInputListener
  {
    public abstract void onEmailInput(String emailAddress);
  }
}

/*
 * Single-field text prompt: arguments supply the title, hint and optional initial text. OK hands
 * the field's text to the registered listener and then dismisses, while Cancel only dismisses.
 * Without arguments the title view is hidden.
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
import com.pelnobex.campusm.control.TextView;

public class TextInputDialog extends DialogFragment
{
    /**
     * Bundle keys read in onCreateView; ARG_TEXT may be absent.
     */
    public static String ARG_TITLE_TEXT = "_title";
    public static String ARG_TEXT_HINT = "_hint";
    public static String ARG_TEXT = "_text";

    private View rootView;
    private TextView titleView;
    private EditText inputField;
    private OnTextSubmittedListener submitListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Removing the title must happen before the dialog's content is set, which is why it runs
        // here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        rootView = inflater.inflate(R.layout.dialog_text_input, null);

        titleView = (TextView)rootView.findViewById(R.id.tvTitle);
        inputField = (EditText)rootView.findViewById(R.id.etText);
        
        if(getArguments() != null)
        {
            titleView.setText(getArguments().getString(ARG_TITLE_TEXT));
            inputField.setHint(getArguments().getString(ARG_TEXT_HINT));
	        // Initial text is applied only when the key exists and the value is non-empty;
	        // otherwise the field stays empty and shows the hint.
	        if(getArguments().containsKey(ARG_TEXT))
	        {
		        String text=getArguments().getString(ARG_TEXT);
		        if(!text.equals("")) inputField.setText(text);
	        }
        }
        else titleView.setVisibility(View.GONE);

        ((Button)rootView.findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The listener is optional; OK still dismisses without one, and the text is passed
                // as a String.
                if(submitListener != null) submitListener.onTextSubmitted(inputField.getText().toString());
                dismiss();
            }
        });

        ((Button)rootView.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * Held only in a field, so a dialog recreated by the system has no listener and OK just closes
     * it.
     */
    public void setOnTextSubmittedListener(OnTextSubmittedListener listener)
    {
        this.submitListener = listener;
    }

    /**
     * Callers subclass this abstract class to receive the entered text.
     */
    public static abstract class OnTextSubmittedListener
    {
        public abstract void onTextSubmitted(CharSequence text);
    }
}

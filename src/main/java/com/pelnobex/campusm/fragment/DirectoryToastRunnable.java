/*
 * Runnable that shows an error message as a long toast. If the message contains "Not authorised"
 * in one of three spellings, it shows the password prompt for the "DIRSEARCH" service instead.
 */
package com.pelnobex.campusm.fragment;

import android.widget.Toast;

class DirectoryToastRunnable implements Runnable
{
    final Directory directory;
    final String message;

    DirectoryToastRunnable(Directory directory, String message)
    {
        this.directory = directory;
        this.message = message;
    }

    @Override
    public void run()
    {
        // Only these three casings are matched; e.g. "NOT AUTHORISED" still produces a toast.
        if (!message.contains("Not authorised")
                && !message.contains("Not Authorised")
                && !message.contains("not authorised")
        )
            Toast.makeText(directory.getActivity(), message, Toast.LENGTH_LONG).show();
        else
        {
            directory.app.createPasswordPromptForService("DIRSEARCH", directory.getActivity());
        }
    }
}

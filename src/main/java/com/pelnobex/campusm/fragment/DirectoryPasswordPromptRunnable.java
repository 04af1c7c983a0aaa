/*
 * Runnable that asks the directory's app to show a password prompt for the "DIRSEARCH" service,
 * over the directory's activity.
 */
package com.pelnobex.campusm.fragment;

class DirectoryPasswordPromptRunnable implements Runnable
{
    final Directory directory;

    DirectoryPasswordPromptRunnable(Directory directory)
    {
        this.directory = directory;
    }

    @Override
    public void run()
    {
        directory.app.createPasswordPromptForService("DIRSEARCH",directory.getActivity());
    }
}

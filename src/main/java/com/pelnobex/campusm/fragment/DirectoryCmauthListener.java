/*
 * Handles the web-service reply to a directory search by copying the people found into
 * Directory.results on handlerDir, then posting the Directory's no-results runnable. An error
 * clears the results, shows the message as a toast on the UI thread and posts the same runnable. A
 * redirect URL opens the reauthorisation web page for the user id taken from params, and once that
 * page finishes authorising, the search is started again from the beginning.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.widget.Toast;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.util.timetable.services.TTWebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

class DirectoryCmauthListener extends TTWebServiceListener
{
    final Directory directory;
    /**
     * Request parameters; only the "userid" entry is read, when a reauthorisation redirect
     * arrives.
     */
    final HashMap params;

    DirectoryCmauthListener(Directory directory, HashMap params)
    {
        this.directory = directory;
        this.params = params;
    }

    @Override
    public void finishedParsingData(Map<String, ?> value, Bundle myBundle)
    {
        // Built here and handed whole to the posted runnable, so the shared results list is
        // changed only on handlerDir's thread.
        final ArrayList<Object> found = new ArrayList<Object>();
        // The "people" entry may be a list of entries or a single map; when it is missing, nothing
        // is added and the results end up empty.
        if (((HashMap) value.get("directorySearchResponse")).get("people") != null)
        {
            if (((HashMap) value.get("directorySearchResponse")).get("people") instanceof ArrayList)
            {
                ArrayList holder = (ArrayList) ((HashMap) value.get("directorySearchResponse")).get("people");
                for (int i = 0; i < holder.size(); i++)
                {
                    found.add(holder.get(i));
                }
            }
            else if (((HashMap) value.get("directorySearchResponse")).get("people") instanceof HashMap)
            {
                // Single-person case: the map's "person" entry becomes the only result, e.g.
                // people = {person: X} gives results [X].
                found.add(((HashMap) ((HashMap) value.get("directorySearchResponse")).get("people")).get("person"));
            }
        }
        directory.handlerDir.post(new Runnable()
        {
            @Override
            public void run()
            {
                directory.results.clear();
                directory.results.addAll(found);
            }
        });
        // Posted to handlerDir after the update runnable, so it runs once results already hold the
        // new entries.
        directory.handlerDir.post(directory.noResultsRunnable);
        Dbg.v("CMAUTH", value.toString());
    }

    @Override
    public void handleError(final String message, final String isClient)
    {
        Dbg.v("CMAUTH", message);
        // The toast needs the activity's UI thread, and the results are cleared in the same
        // runnable.
        directory.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                directory.results.clear();
                Toast.makeText(directory.getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
        directory.handlerDir.post(directory.noResultsRunnable);
    }

    @Override
    public void receiveRedirectURL(@Nullable String redirectURL)
    {
        // The userid from params names the account to reauthorise; after the web page authorises,
        // startDirectorySearch repeats the whole search.
        CMAUTHAuthoriseWebFragment.NavigateToCMAUTHReauth((FragmentHolder) directory.getActivity(), redirectURL, (String) this.params.get("userid"), new AuthorizingFragmentListener()
        {
            @Override
            public void finishedWebPageAuthorising()
            {

                directory.startDirectorySearch();
            }
        });
    }
}

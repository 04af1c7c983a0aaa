/*
 * Connects the guide list's view to its fragment: the view takes suggestion strings to show and
 * reports a tapped suggestion to its Listener objects.
 */
package com.pelnobex.campusm.fragment.pocketguide;

import com.pelnobex.campusm.fragment.common.ObservableViewMvc;

import java.util.ArrayList;

public interface GuideListViewMvc extends ObservableViewMvc<GuideListViewMvc.Listener> {

    interface Listener{
        void OnSuggestionItemClickedListener(String suggestion);

    }

    void bindSuggestions(ArrayList<String> suggestions);
}

/*
 * One suggestion row: it is bound to a single string and reports a tap, with that string, to its
 * listeners.
 */
package com.pelnobex.campusm.fragment.pocketguide;

import com.pelnobex.campusm.fragment.common.ObservableViewMvc;

public interface SearchSuggestionItemViewMvc extends ObservableViewMvc<SearchSuggestionItemViewMvc.Listener> {
    interface Listener{
        void OnSuggestionItemClickedListener(String suggestion);
    }
    void bindSuggestions(String suggestion);
}

/*
 * Inflates one suggestion row, shows the bound string in its title view and reports a tap anywhere
 * on the row to the registered listeners.
 */
package com.pelnobex.campusm.fragment.pocketguide;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.fragment.common.BaseObservableViewMvc;

public class SearchSuggestionItemViewMvcImpl extends BaseObservableViewMvc<SearchSuggestionItemViewMvc.Listener> implements SearchSuggestionItemViewMvc {

    TextView titleView;
    /**
     * Kept so that a tap on a recycled row reports the string the row currently shows.
     */
    String suggestion;
    public SearchSuggestionItemViewMvcImpl(LayoutInflater inflater,ViewGroup viewGroup){
        setRootView(inflater.inflate(R.layout.listitem_search_suggestion, viewGroup, false));
        titleView = (TextView)findViewById(R.id.tvTitle);
        // The click listener is set once, when the row is built, and reads the suggestion field
        // each time it runs.
        this.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener :getListeners()){
                    listener.OnSuggestionItemClickedListener(suggestion);
                }
            }
        });
    }

    @Override
    public void bindSuggestions(String suggestion) {
        this.suggestion = suggestion;
        titleView.setText(suggestion);
    }
}

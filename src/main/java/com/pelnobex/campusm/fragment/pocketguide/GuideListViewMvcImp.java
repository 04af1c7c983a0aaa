/*
 * Inflates the guide list layout and owns the suggestions ListView with its
 * SearchSuggestionAdapter. Suggestions come in through bindSuggestions. A tap on a row passes from
 * the row's view through the adapter to onSuggestionClicked, which forwards it to every registered
 * GuideListViewMvc listener.
 */
package com.pelnobex.campusm.fragment.pocketguide;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.fragment.common.BaseObservableViewMvc;

import java.util.ArrayList;

public class GuideListViewMvcImp extends BaseObservableViewMvc<GuideListViewMvc.Listener> implements SearchSuggestionAdapter.OnSuggestionItemClickedListener ,GuideListViewMvc{
    private ListView listView;
    private SearchSuggestionAdapter suggestionAdapter;
    public GuideListViewMvcImp(LayoutInflater inflater, ViewGroup viewGroup){
        // The layout is not attached to viewGroup, which may be null, as it is when GuideList
        // builds this view.
        this.setRootView(inflater.inflate(R.layout.fragment_guide_list, viewGroup, false));
        listView = (ListView)findViewById(R.id.lvList);
        suggestionAdapter = new SearchSuggestionAdapter(getContext(),this);
        listView.setAdapter(suggestionAdapter);

    }

    @Override
    public void bindSuggestions(ArrayList<String> suggestions) {
        // The adapter keeps the list that is passed in, and the notify then redraws the rows from
        // it.
        suggestionAdapter.setData(suggestions);
        suggestionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSuggestionClicked(String suggestion) {
        for (Listener listener : getListeners()){
            listener.OnSuggestionItemClickedListener(suggestion);
        }
    }
}

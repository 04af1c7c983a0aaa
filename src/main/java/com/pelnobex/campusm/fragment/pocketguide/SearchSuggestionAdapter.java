/*
 * Fills the suggestions list with plain strings. Each row is a SearchSuggestionItemViewMvcImpl,
 * and a tap on a row is passed on to the one OnSuggestionItemClickedListener given to the
 * constructor.
 */
package com.pelnobex.campusm.fragment.pocketguide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class SearchSuggestionAdapter extends BaseAdapter implements SearchSuggestionItemViewMvc.Listener{

    private final OnSuggestionItemClickedListener listener;
    /**
     * Starts as an empty list, so getCount returns 0 until setData is called.
     */
    ArrayList<String> suggestions = new ArrayList<>();
    public SearchSuggestionAdapter(Context context, OnSuggestionItemClickedListener listener){
        this.listener = listener;
    }

    public interface OnSuggestionItemClickedListener{
        void onSuggestionClicked(String suggestion);
    }

    @Override
    public void OnSuggestionItemClickedListener(String suggestion) {
        listener.onSuggestionClicked(suggestion);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View root;
        SearchSuggestionItemViewMvc mvc;
        // A new row gets its own view MVC, with this adapter registered once and the MVC stored as
        // the row's tag. A recycled row keeps its MVC and registration and is only bound to the
        // new string.
        if (view == null){
            mvc = new SearchSuggestionItemViewMvcImpl(LayoutInflater.from(viewGroup.getContext()),viewGroup);
            mvc.registerListener(this);
            root = mvc.getRootView();
            root.setTag(mvc);
            view = root;
        }
        String suggestion =(String) getItem(position);
            mvc = (SearchSuggestionItemViewMvc) view.getTag();
            mvc.bindSuggestions(suggestion);
        return view;
    }

    /**
     * Only the reference is replaced, so the caller has to notify the adapter afterwards, as
     * bindSuggestions does.
     */
    public void setData(ArrayList<String> suggestions) {
        this.suggestions = suggestions;
    }
}

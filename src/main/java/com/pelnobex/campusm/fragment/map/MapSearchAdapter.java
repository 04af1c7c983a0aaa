/*
 * Adapts a list of mixed header and result rows to a ListView, and each row object builds its own
 * view and reports its own view type. HeaderItem rows report type 1 and ListItem rows type 0,
 * which matches the two declared view types. As a result, a recycled view passed to an item always
 * comes from a row of its own kind, and its ViewHolder cast holds. The rows can be replaced with
 * setData, after which the caller must notify the adapter.
 */
package com.pelnobex.campusm.fragment.map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchResultData;

import java.util.ArrayList;

/**
 * Adapter for displaying mixed list of header and list items
 */
public class MapSearchAdapter extends BaseAdapter {
  private ArrayList<Item> items = null;
  /**
   * Static and overwritten by each constructor call, so all items inflate with the most recently
   * supplied inflater, and an adapter must exist before any row view is built.
   */
  private static LayoutInflater inflater;

  public MapSearchAdapter(ArrayList<Item> items, LayoutInflater inflater) {
    this.items = items;
    MapSearchAdapter.inflater = inflater;
  }

  public int getCount() {
    return items.size();
  }

  public Object getItem(int position) {
    return items.get(position);
  }

  public long getItemId(int position) {
    // Ids are the row positions, so they change whenever the data is replaced.
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    return items.get(position).getViewType();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return items.get(position).getView(convertView, position);
  }

  /* Common interface for the header and list item objects */
  public static abstract class Item {
    public abstract View getView(View convertView, int position);
    public abstract int getViewType();
  }

  // Object for headed titles in the list
  public static class HeaderItem extends Item {
    String title;

    public HeaderItem(String title) {
      this.title = title;

    }

    @Override
    public View getView(View convertView, int position) {
      ViewHolder holder;
      View row;

      if (convertView == null) {
        holder = new ViewHolder();
        row = inflater.inflate(R.layout.listitem_search_header, null);

        holder.titleView = (TextView) row.findViewById(R.id.tvTitle);
        ((ImageView) row.findViewById(R.id.ivIcon)).setVisibility(View.GONE);

        row.setTag(holder);
      }
      else {
        row = convertView;
        holder = (ViewHolder) row.getTag();
      }

      holder.titleView.setText(title);

      return row;
    }

    @Override
    public int getViewType() {
      return 1;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    private class ViewHolder {
      public TextView titleView;
    }
  }

  public static class ListItem extends Item {
    private cmSearchResultData data;

    public ListItem(cmSearchResultData data ) {
      this.data = data;
    }

    public cmSearchResultData getData() {
      return data;
    }

    @Override
    public View getView(View convertView, int position) {
      ViewHolder holder;
      View row;

      if (convertView == null) {
        holder = new ViewHolder();
        row = inflater.inflate(R.layout.listitem_mapitem, null);

        holder.detailView = (TextView) row.findViewById(R.id.detail);
        row.setTag(holder);
      }
      else {
        row = convertView;
        holder = (ViewHolder) row.getTag();
      }

      holder.detailView.setText(data.getDesc());

      return row;
    }

    @Override
    public int getViewType() {
      return 0;
    }

    private class ViewHolder {
      public TextView detailView;
    }
  }



  /**
   * Only swaps the reference; the list view redraws once notifyDataSetChanged is called.
   */
  public void setData(ArrayList<Item> data) {
    items = data;
  }
}

// Stand-in for com.commonsware.cwac:merge (not served here): one ListAdapter showing, in order,
// the rows of several adapters and single views. Views added with addView are not clickable
// rows. Rows are not recycled between pieces (every row reports ITEM_VIEW_TYPE_IGNORE), so
// pieces may be added after the adapter is set on a ListView.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class MergeAdapter extends BaseAdapter {

	private final ArrayList<Object> pieces = new ArrayList<Object>();
	private final ArrayList<Boolean> viewEnabled = new ArrayList<Boolean>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		viewEnabled.add(Boolean.FALSE);
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	public void addView(View view) {
		addView(view, false);
	}

	public void addView(View view, boolean enabled) {
		pieces.add(view);
		viewEnabled.add(enabled);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Object piece : pieces) {
			count += piece instanceof ListAdapter ? ((ListAdapter) piece).getCount() : 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] found = locate(position);
		Object piece = pieces.get(found[0]);
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getItem(found[1]) : piece;
	}

	@Override
	public long getItemId(int position) {
		int[] found = locate(position);
		Object piece = pieces.get(found[0]);
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getItemId(found[1]) : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] found = locate(position);
		Object piece = pieces.get(found[0]);
		// Always passes null as convertView, so each row is built afresh. The library hands
		// convertView on to the piece instead.
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getView(found[1], null, parent) : (View) piece;
	}

	@Override
	public int getItemViewType(int position) {
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] found = locate(position);
		Object piece = pieces.get(found[0]);
		return piece instanceof ListAdapter ? ((ListAdapter) piece).isEnabled(found[1]) : viewEnabled.get(found[0]);
	}

	// The piece holding the merged position and the position inside that piece
	private int[] locate(int position) {
		int offset = position;
		for (int i = 0; i < pieces.size(); i++) {
			Object piece = pieces.get(i);
			int size = piece instanceof ListAdapter ? ((ListAdapter) piece).getCount() : 1;
			if (offset < size) {
				return new int[] { i, offset };
			}
			offset -= size;
		}
		throw new IndexOutOfBoundsException("No row " + position + " in " + getCount());
	}
}

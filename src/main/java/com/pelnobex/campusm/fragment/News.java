/*
 * Lists the subscribed feeds from app.feeds and lets them be reordered. items is a copy refreshed
 * on every resume, and the adapter shows it. In edit mode the touch listener moves rows, and
 * moveFeed changes items and app.feeds in step. exitEditMode, reached from onPause or the
 * done/discard bar, saves and sends the order. The list stays in app.feeds order, so a row
 * position also indexes app.feeds.
 */
package com.pelnobex.campusm.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.news.NewsListAdapter;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The subscribed news feeds (screen 12). A tap opens the feed's articles in NewsView; the menu
 * leads to NewsManager (subscribe/unsubscribe) and to edit mode, where the feeds are put in order
 * by dragging their handle. A move applies to app.feeds at once, as subscriptions do in
 * NewsManager; leaving edit mode stores the new order and sends it to the server.
 */
public class News extends Fragment
{
	// After FragmentHolder's own item ids (alerts, search, settings), which it handles first.
	private static final int MENU_EDIT = Menu.FIRST + 4;
	private static final int MENU_MANAGE = Menu.FIRST + 5;

	/**
	 * Set in onCreateView; its feeds list is shared with NewsManager and NewsView.
	 */
	cmApp 						app;
	private View 				rootView;
	private ListView 			listView;
	private NewsListAdapter 	adapter;
	/**
	 * Same order as app.feeds, so a row position is the "feedindex" NewsView reads.
	 */
	private ArrayList<Object> 	items = new ArrayList<Object>();
	/**
	 * From the "desc" argument, or empty; shown again after edit mode ends.
	 */
	private String 				title = "";
	boolean 					editMode = false;
	/**
	 * Set by any move and cleared on entering and leaving edit mode, so only moves made in the
	 * current session are saved.
	 */
	private boolean 			orderChanged = false;
	/**
	 * -1 when no drag is running; otherwise the position the dragged row now holds.
	 */
	private int 				dragPosition = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// The feed article layout holds the same list and progress bar.
		rootView = inflater.inflate(R.layout.fragment_news_view, container, false);
		// The feeds are already in memory, so there is nothing to load.
		rootView.findViewById(R.id.pbLoading).setVisibility(View.GONE);

		app = (cmApp) getActivity().getApplication();
		if (getArguments() != null && getArguments().getString("desc") != null)
			title = getArguments().getString("desc");

		adapter = new NewsListAdapter(getActivity(), R.layout.listitem_news, getActivity(), items);
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// Returns false outside edit mode, so scrolling and taps behave normally.
		listView.setOnTouchListener(dragListener);

		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "News");
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(title);
		// NewsManager may have changed the subscriptions while this screen was hidden.
		refreshList();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the screen (e.g. back) ends edit mode, so the order is never left unsaved.
		if (editMode)
			exitEditMode(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The edit mode bar replaces the menu until edit mode ends.
		if (!editMode)
		{
			menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, DataHelper.getDatabaseString(getString(R.string.lp_edit)))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(Menu.NONE, MENU_MANAGE, Menu.NONE, DataHelper.getDatabaseString(getString(R.string.lp_manageNewsFeeds)))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_EDIT)
		{
			enterEditMode();
			return true;
		}
		else if (item.getItemId() == MENU_MANAGE)
		{
			((FragmentHolder) getActivity()).navigate(9, new NewsManager(), null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id)
		{
			// Rows are handles for dragging while editing.
			if (editMode)
				return;
			// Safe to index because items mirrors app.feeds, so position is also the feed's index
			// there.
			HashMap<String, Object> feed = (HashMap<String, Object>) items.get(position);
			Bundle b = new Bundle();
			b.putInt("feedindex", position);
			b.putString("title", (String) feed.get("desc"));
			((FragmentHolder) getActivity()).navigate(13, new NewsView(), b);
		}
	};

	/**
	 * In edit mode a touch that starts on a row's drag handle moves that row as the finger passes
	 * over the others; any other touch is left to the list, so it still scrolls.
	 */
	private View.OnTouchListener dragListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (!editMode)
				return false;
			int x = (int) event.getX();
			int y = (int) event.getY();
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// Reset at the start of every gesture, so a drag from an earlier gesture
					// cannot continue.
					dragPosition = -1;
					int position = listView.pointToPosition(x, y);
					if (position == ListView.INVALID_POSITION)
						return false;
					// getChildAt takes an index among the visible rows, so row 12 with row 10
					// first on screen is child 2.
					View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
					View handle = row == null ? null : row.findViewById(R.id.drag_handle);
					if (handle == null)
						return false;
					Rect hit = new Rect();
					handle.getHitRect(hit);
					// The hit rectangle is in row coordinates, so the list point is shifted by the
					// row's offset; (50, 830) on a row whose top is 800 becomes (50, 30).
					if (!hit.contains(x - row.getLeft(), y - row.getTop()))
						return false;
					dragPosition = position;
					// Consuming the down event keeps the list from scrolling while the row is
					// dragged.
					return true;
				case MotionEvent.ACTION_MOVE:
					if (dragPosition < 0)
						return false;
					int target = listView.pointToPosition(x, y);
					if (target != ListView.INVALID_POSITION && target != dragPosition)
					{
						// The row moves one place per step; dragging from 2 to 4 runs moveFeed(2,
						// 3) and then moveFeed(3, 4).
						moveFeed(dragPosition, target);
						dragPosition = target;
					}
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					boolean wasDragging = dragPosition >= 0;
					dragPosition = -1;
					// true only for a gesture that was a drag, so a plain tap or scroll finishes
					// in the list.
					return wasDragging;
			}
			// Other actions are consumed only while a drag is running.
			return dragPosition >= 0;
		}
	};

	private void moveFeed(int from, int to)
	{
		// Removing first shifts later indexes down, yet the row still lands at "to": [A, B, C]
		// with moveFeed(0, 2) becomes [B, C, A].
		items.add(to, items.remove(from));
		// The same move on app.feeds keeps both lists in one order, which the row-to-feedindex
		// mapping relies on.
		app.feeds.add(to, app.feeds.remove(from));
		orderChanged = true;
		adapter.notifyDataSetChanged();
	}

	final void refreshList()
	{
		// Cleared and refilled rather than replaced, because the adapter holds this list object.
		items.clear();
		// With no feeds the list is simply empty.
		if (app.feeds != null)
			items.addAll(app.feeds);
		adapter.notifyDataSetChanged();
	}

	private void enterEditMode()
	{
		editMode = true;
		// Moves from an earlier session are not counted again.
		orderChanged = false;
		adapter.setEditMode(true);
		adapter.notifyDataSetChanged();
		((FragmentHolder) getActivity()).setDoneDiscardActionBar(new NewsHomeClickListener(this), new NewsClickListener(this));
		((FragmentHolder) getActivity()).supportInvalidateOptionsMenu();
	}

	/**
	 * Leaves edit mode. A changed order is saved with the app state and, when online, sent with
	 * updateRssSubs on a background thread (offline it goes with the next change).
	 */
	static void exitEditMode(News news)
	{
		news.editMode = false;
		// Ends any drag still running, so a later touch does not continue it.
		news.dragPosition = -1;
		news.adapter.setEditMode(false);
		news.adapter.notifyDataSetChanged();
		if (news.orderChanged)
		{
			// Cleared before saving, so a second exit does not save or send the same order again.
			news.orderChanged = false;
			news.app.saveState();
			if (NetworkHelper.isNetworkConnected(news.getActivity()))
			{
				// The thread keeps only the app, not the fragment, so it can finish after the
				// screen is gone.
				final cmApp app = news.app;
				new Thread(null, new Runnable()
				{
					public void run()
					{
						app.updateFeeds();
					}
				}, "NewsOrderBackground").start();
			}
		}
		FragmentHolder holder = (FragmentHolder) news.getActivity();
		// Null when the fragment is no longer attached; then only the edit state is reset.
		if (holder != null)
		{
			holder.resetActionBar(true);
			// Restores the title that the done/discard bar replaced.
			holder.getSupportActionBar().setTitle(news.title);
		}
	}
}

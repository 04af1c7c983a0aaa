/*
 * Handles a school picked from the school dialog by adding a row for it to the fragment's list,
 * storing it with insertFlowSchool and telling the adapter to redraw.
 */
package com.pelnobex.councilm.fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.object.School;

/*
 * Listener class for the School Dialog
 */
class SchoolSelectionListener extends SchoolDialog.OnSchoolSelectedListener
{
	final FlowServiceDetailForSchool fragment;

	SchoolSelectionListener(FlowServiceDetailForSchool fragment)
	{
		this.fragment = fragment;
	}

	/*
	 * New school has been selected, push school to schools list
	 */
	@Override
	public void onSelected(School school)
	{
		Dbg.e("SCHOOL", "Selected school: " + school.getName() + " (" + school.getId() + ")");
		cmApp app = (cmApp) fragment.getActivity().getApplication();

		// Index 2 holds headerItem once any school has been added, and each new school goes at
		// index 3, directly under the header. Without the header, it is inserted first. The items
		// list must already hold at least three entries.
		if (fragment.items.get(2) == fragment.headerItem)
			fragment.items.add(3, fragment.new SchoolItem(school));
		else
		{
			fragment.items.add(2, fragment.headerItem);
			fragment.items.add(3, fragment.new SchoolItem(school));
		}
		app.dh.insertFlowSchool(school);
		fragment.adapter.notifyDataSetChanged();
	}
}

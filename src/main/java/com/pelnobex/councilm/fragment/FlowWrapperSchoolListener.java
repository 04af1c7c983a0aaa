/*
 * When a school is picked, it is stored with insertFlowSchool, the full stored school list is
 * reloaded and shown in the wrapper's flow item, and the item's first service is switched on.
 */
package com.pelnobex.councilm.fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.object.School;

import java.util.ArrayList;

class FlowWrapperSchoolListener extends SchoolDialog.OnSchoolSelectedListener
{
	final FlowWrapper wrapper;

	FlowWrapperSchoolListener(FlowWrapper wrapper)
	{
		this.wrapper = wrapper;
	}

	@Override
	public void onSelected(School school)
	{
		Dbg.e("SCHOOL", "Selected school: " + school.getName() + " (" + school.getId() + ")");

		wrapper.app.dh.insertFlowSchool(school);
		ArrayList<School> schools = wrapper.app.dh.getFlowSchools();

		// The reloaded list replaces the shown items, so schools stored earlier appear alongside
		// the new one.
		wrapper.flowItem.setItems(schools);

		wrapper.flowItem.getServices().get(0).setOn(true);
	}
}

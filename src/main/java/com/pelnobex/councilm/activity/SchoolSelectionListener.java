/*
 * Each school picked in the dialog is added to the stored flow-school list, then the whole list is
 * read back and set on the page currently shown in the pager; the flow is not advanced here.
 */
package com.pelnobex.councilm.activity;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.object.School;

import java.util.ArrayList;

class SchoolSelectionListener extends SchoolDialog.OnSchoolSelectedListener {
    final StartupFlowContainer container;

    SchoolSelectionListener(StartupFlowContainer c) {
        this.container = c;
    }

    @Override
    public void onSelected(School school) {
        Dbg.e("SCHOOL","Selected school: "+school.getName()+" ("+school.getId()+")");
        container.app.dh.insertFlowSchool(school);
        ArrayList<School> schools = container.app.dh.getFlowSchools();
        container.flowItems.get(container.viewPager.getCurrentItem()).setItems(schools);
    }
}

/*
 * Click handler that wipes what UniversalAppMinionsManager holds for the profile-group activity,
 * then finishes that activity and opens Main, so the app starts again from its entry screen.
 */
package com.pelnobex.campusm.activity.profile;

import android.content.Intent;
import android.view.View;

import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;

class ClearAndRestartClickListener implements View.OnClickListener {
    final SelectProfileGroup activity;

    ClearAndRestartClickListener(SelectProfileGroup selectProfileGroup) {
        this.activity = selectProfileGroup;
    }

    @Override
    public void onClick(View v) {
        UniversalAppMinionsManager.INSTANCE.clear(this.activity);
        Intent i = new Intent(this.activity, Main.class);
        // The activity is finished before Main starts, so it is not left behind Main in the back
        // stack.
        this.activity.finish();
        this.activity.startActivity(i);
    }
}

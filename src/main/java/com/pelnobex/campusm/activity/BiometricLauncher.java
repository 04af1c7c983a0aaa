/*
 * A Runnable that starts BiometricActivity in a new task. When the BIOMETRICS_FIRSTRUN preference
 * is true, it adds a first-run marker to the intent.
 */
package com.pelnobex.campusm.activity;

import android.content.Intent;
import android.os.Bundle;

import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.security.BiometricActivity;

class BiometricLauncher implements Runnable {

    final FragmentHolder holder;

    BiometricLauncher(FragmentHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        Intent biometricIntent = new Intent(holder,
                BiometricActivity.class);

        biometricIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(SharedPreferencesHelper.getBoolean(holder.app,"BIOMETRICS_FIRSTRUN")) {
            Bundle biometricExtras = new Bundle();
            biometricExtras.putBoolean("BIOMETRICS_FIRSTRUN", true);
            // The extra under BIOMETRICS_FIRSTRUN is a Bundle holding the boolean, not a boolean
            // itself, so the receiver has to read it as a Bundle.
            biometricIntent.putExtra("BIOMETRICS_FIRSTRUN", biometricExtras);
        }

        holder.startActivity(biometricIntent);
    }
}

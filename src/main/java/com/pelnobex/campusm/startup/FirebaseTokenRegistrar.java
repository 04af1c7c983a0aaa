/*
 * Runnable that fetches a Firebase messaging token, keeps it in the shared app object's
 * deviceToken field and saves an encrypted copy under "deviceToken" in the "cmPrefs" preferences.
 */
package com.pelnobex.campusm.startup;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.EncryptionHelper;

import java.io.IOException;

class FirebaseTokenRegistrar implements Runnable {
    final cmApp app;
    final Main main;

    FirebaseTokenRegistrar(Main main, cmApp cmapp) {
        this.main = main;
        this.app = cmapp;
    }

    @Override
    public void run() {
        try {
            // If getToken throws IOException, the whole save is skipped and deviceToken keeps its
            // previous value.
            this.app.deviceToken = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
            Dbg.i("Main : setupAndRegisterToFirebase : ", "Device token received");
            SharedPreferences.Editor edit = this.main.getSharedPreferences("cmPrefs", 0).edit();
            // An encryption failure is only logged; apply still runs and then commits an editor
            // holding no change.
            try {
                edit.putString("deviceToken", EncryptionHelper.encryptText(this.app.deviceToken));
            } catch (Exception e) {
                Dbg.e("Main : setupAndRegisterToFirebase : Error when saving token : ", e.getMessage(), e);
            }
            edit.apply();
        } catch (IOException e2) {
            Dbg.e("Main : setupAndRegisterToFirebase : Firebase getToken() : ", e2.getMessage(), e2);
        }
    }
}

package com.pelnobex.campusm;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;

import com.pelnobex.campusm.service.UploadQueueService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Application Robolectric runs in tests (it picks "Test" + the manifest's class name): the
 * app's own cmApp, with what a phone gives it and Robolectric doesn't: AndroidKeyStore, mounted
 * storage, and the binder of the upload queue service that cmApp binds in onCreate.
 */
public class TestcmApp extends cmApp {
	@Override
	public void onCreate() {
		FakeAndroidKeyStore.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceController<UploadQueueService> queue = Robolectric.buildService(UploadQueueService.class);
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, UploadQueueService.class), queue.get().onBind(null));
		super.onCreate();
		// as on a phone, the bound service is created once the Application has started
		queue.create();
	}
}

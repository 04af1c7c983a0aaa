/*
 * Runs before the app's own onCreate for each test's Application. It resets static state left by
 * the previous test, installs the in-memory AndroidKeyStore provider and reports external storage
 * as mounted. It also registers the upload queue service's binder so that the bind cmApp makes is
 * answered. The service's own create is called only after super.onCreate returns.
 */
package com.pelnobex.campusm;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.pelnobex.campusm.service.UploadQueueService;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.campusm.util.timetable.main.TTStateModel;
import com.pelnobex.campusm.util.timetable.main.CalendarViewsCacheState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Application Robolectric runs in tests (it picks "Test" + the manifest's class name): the
 * app's own cmApp, with what a phone gives it and Robolectric doesn't: AndroidKeyStore, mounted
 * storage, and the binder of the upload queue service that cmApp binds in onCreate. Each test is a
 * fresh install: DataHelper's open database, TTStateManager's timetable state and FileProvider's
 * roots (the last test's storage folders) live in static fields that would outlive one test's Application.
 */
public class TestcmApp extends cmApp {
	@Override
	public void onCreate() {
		// Cleared so that no DataHelper from the previous test, with its database handle, is
		// reused.
		ReflectionHelpers.setStaticField(DataHelper.class, "instance", null);
		// A model built from empty maps and an empty list replaces the previous test's timetable
		// state.
		ReflectionHelpers.setStaticField(TTStateManager.class, "currentModel", new TTStateModel(new HashMap<>(), new CalendarViewsCacheState(0L, null, 259200000L, new ArrayList<>(), true), new HashMap<>()));
		// The map the field holds is cleared in place rather than the field being replaced.
		ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		FakeAndroidKeyStore.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceController<UploadQueueService> queue = Robolectric.buildService(UploadQueueService.class);
		// The binder comes from onBind on the built but not yet created service. It has to be
		// registered before super.onCreate, where the bind is made, or that bind would not be
		// answered.
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, UploadQueueService.class), queue.get().onBind(null));
		super.onCreate();
		// as on a phone, the bound service is created once the Application has started
		queue.create();
	}
}

/*
 * Binds cmApp to the UploadQueueService: on connect it stores the service taken from its binder
 * and starts the upload queue, and on disconnect sets cmApp.uploadService to null.
 */
package com.pelnobex.campusm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelnobex.campusm.service.UploadQueueService;

class UploadServiceConnection implements ServiceConnection {
        final cmApp app;

        UploadServiceConnection(cmApp _app) {
                app=_app;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder must be a QueueServiceBinder, so this connection only suits binding
                // to that service.
                app.uploadService=(((UploadQueueService.QueueServiceBinder)service).getService());
                app.uploadService.startUploadQueue();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
                app.uploadService=null;
        }
}

// Stand-in for Firebase's FirebaseMessagingService: a Service whose onMessageReceived the app
// overrides; pushes reach it from the host (Robolectric.setupService(...).onMessageReceived(...)).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Receives Firebase data messages and re-sends their "titulo" and "mensaje" values as a broadcast
 * with action "GCM". setPackage limits that broadcast to receivers inside this app that listen for
 * that action.
 */
package com.alsarix.androidappconductorsono;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GCMIntentService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> datos = message.getData();

        Log.e("OnMessageReceive", "Entro");
        Log.e("OnMessageReceive", "titulo: " + datos.get("titulo"));
        Intent intent = new Intent();
        intent.setAction("GCM");
        intent.setPackage(getPackageName());
        intent.putExtra("titulo", datos.get("titulo"));
        intent.putExtra("mensaje", datos.get("mensaje"));
        sendBroadcast(intent);
    }
}

// Stand-in for Firebase's FirebaseInstanceId: the push token is made on the device (a random UUID),
// kept for the life of the process, and replaced by a new one after deleteInstanceId(). Google's
// push servers are not reached.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCIA = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCIA;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = "fiid-" + UUID.randomUUID();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}

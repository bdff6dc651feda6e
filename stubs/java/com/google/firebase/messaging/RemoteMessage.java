// Stand-in for Firebase's RemoteMessage: a push's data map. The host delivers a push by building one
// from a map; the map's order is kept (the app reads the first value as titulo, the second as mensaje).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> datos;

    public RemoteMessage(Map<String, String> datos) {
        this.datos = Collections.unmodifiableMap(new LinkedHashMap<String, String>(datos));
    }

    public Map<String, String> getData() {
        return datos;
    }
}

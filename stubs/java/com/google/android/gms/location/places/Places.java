// Stand-in for Google Play services' Places: the Geo Data API that the app adds to its client and
// asks for place details (answered from the replacement server's geocoding, see GeoDataApi).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}

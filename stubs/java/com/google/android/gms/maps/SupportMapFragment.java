// Stand-in for Google Play services' SupportMapFragment: a support Fragment that shows a blank view
// and hands out one GoogleMap stand-in (the same one on every getMap call).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mapa;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getMap() {
        if (mapa == null) {
            mapa = new GoogleMap();
        }
        return mapa;
    }
}

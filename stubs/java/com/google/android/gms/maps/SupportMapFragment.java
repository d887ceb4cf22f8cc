// Stand-in for Google Play services maps: a support Fragment whose plain view stands for the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    /** Id of the zoom controls, a sibling of the my-location button (id 4) in the controls' RelativeLayout. */
    static final int ZOOM_CONTROLS = 1;

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    /** A FrameLayout (the map) holding a RelativeLayout of controls: zoom controls (id 1), my-location button (id 4, hidden until enabled). */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        int size = (int) (48 * ctx.getResources().getDisplayMetrics().density);
        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDC));
        RelativeLayout controls = new RelativeLayout(ctx);
        View zoom = new View(ctx);
        zoom.setId(ZOOM_CONTROLS);
        RelativeLayout.LayoutParams zlp = new RelativeLayout.LayoutParams(size, 2 * size);
        zlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(zoom, zlp);
        ImageView myLocation = new ImageView(ctx);
        myLocation.setId(GoogleMap.MY_LOCATION_BUTTON);
        myLocation.setVisibility(View.GONE);
        RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(size, size);
        blp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        blp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(myLocation, blp);
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map.view = root;
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    /** The callback gets the fragment's map on the main thread once the fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (getView() != null) {
            deliver();
        }
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                List<OnMapReadyCallback> ready = new ArrayList<>(pending);
                pending.clear();
                for (OnMapReadyCallback callback : ready) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}

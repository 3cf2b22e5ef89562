// Stand-in for the Maps SDK's GoogleMap: it draws no map tiles; it keeps its markers
// and camera, and shows info windows in its MapFragment's FrameLayout.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private Marker shownMarker;
    private View shownWindow;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // Jumps straight to the new camera and calls onFinish before returning, unlike the Maps
        // SDK, which animates and reports onFinish or onCancel later.
        camera = update.position;
        if (callback != null) {
            callback.onFinish();
        }
    }

    // Internal: called by Marker.showInfoWindow().
    public void showInfoWindow(Marker marker) {
        hideInfoWindow(shownMarker);
        ViewGroup container = (ViewGroup) fragment.getView();
        // With no adapter nothing is shown, unlike the Maps SDK, which then draws its default info
        // window.
        if (infoWindowAdapter == null || container == null) {
            return;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            return;
        }
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        container.addView(window);
        shownMarker = marker;
        shownWindow = window;
    }

    // Internal: called by Marker.hideInfoWindow().
    public void hideInfoWindow(Marker marker) {
        if (marker == null || marker != shownMarker) {
            return;
        }
        if (shownWindow.getParent() instanceof ViewGroup) {
            ((ViewGroup) shownWindow.getParent()).removeView(shownWindow);
        }
        shownMarker = null;
        shownWindow = null;
    }

    // Internal: called by Marker.remove().
    public void removeMarker(Marker marker) {
        hideInfoWindow(marker);
        markers.remove(marker);
    }
}

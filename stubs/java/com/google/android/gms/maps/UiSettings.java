// Stand-in for the Maps SDK's UiSettings: it only stores each setting; there is no map to apply it to.
package com.google.android.gms.maps;

public class UiSettings {
    boolean allGesturesEnabled;
    boolean zoomControlsEnabled;
    boolean compassEnabled;
    boolean zoomGesturesEnabled;
    boolean scrollGesturesEnabled;
    boolean rotateGesturesEnabled;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}

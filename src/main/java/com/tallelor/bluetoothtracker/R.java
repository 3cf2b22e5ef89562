package com.tallelor.bluetoothtracker;

public final class R {
    public static final class drawable {
        public static final int android_app_icon_360 = 2130837566;
        public static final int android_app_icon_360_small_360 = 2130837567;
        public static final int headset_tracker_notification = 2130837690;
        public static final int headset_tracker_notification_small = 2130837691;
        public static final int icon_headset_green = 2130837806;
        public static final int icon_headset_green_small = 2130837807;
    }

    public static final class raw {
        public static final int notification_ring = 2131099649;
    }

    public static final class string {
        public static final int headset_disconnected = 2131165275;
        public static final int headset_disconnected_description = 2131165276;
        public static final int headset_trackr = 2131165278;
        public static final int parking_trackr = 2131165300;
        public static final int vehicle_disconnected = 2131165358;
        public static final int vehicle_disconnected_description = 2131165359;
    }
}

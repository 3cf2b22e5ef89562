/*
 * Holds the fixed analytics event strings as public static final String constants, with no methods
 * or state. Each value is a compile-time constant, so Java copies it into every class that reads
 * it, and a changed value reaches a caller only once that caller is recompiled.
 */
package com.tallelor.headsettrackr.helper;

/**
 * Names follow a CATEGORY / ACTION / LABEL pattern grouped by screen; the screens pass these to
 * AnalyticsHelper.addEvent, so editing one changes the text of their events.
 */
public class AnalyticsConstants {
    /**
     * The launch screen has only a category constant; no action or label name exists for it here.
     */
    public static final String LAUNCH_SCREEN_CATEGORY                   = "Launch Screen";

    public static final String INSTRUCTION_SCREEN_CATEGORY              = "Instruction Screen";
    /**
     * Unlike the other values, this one holds a {0} placeholder in MessageFormat syntax, so it is
     * a template rather than finished label text.
     */
    public static final String INSTRUCTION_SCREEN_LABEL_FROM_SCREEN     = "From Screen {0}";
    public static final String INSTRUCTION_SCREEN_ACTION_SKIP           = "Skip";
    public static final String INSTRUCTION_SCREEN_ACTION_DONE           = "Done";
    public static final String INSTRUCTION_SCREEN_ACTION_LEARN_MORE     = "Learn More";
    public static final String INSTRUCTION_SCREEN_ACTION_ORIGIN         = "Learn Origin";

    /**
     * Home screen names, like those in the Add Item group, lack the ACTION_ or LABEL_ part, so the
     * name does not show their role in an event.
     */
    public static final String HOME_SCREEN_CATEGORY                     = "Home Screen";
    public static final String HOME_SCREEN_HEADSET_NAME                 = "Headset Name";
    public static final String HOME_SCREEN_RATING                       = "Rate Dialog";
    public static final String HOME_SCREEN_RATING_TAKEN                 = "Play Store";
    public static final String HOME_SCREEN_RATING_CLOSED                = "Closed";

    public static final String SETTINGS_MENU_CATEGORY                   = "Settings Menu";
    public static final String SETTINGS_MENU_ACTION_EDIT_NAME           = "Edit Device Name";
    public static final String SETTINGS_MENU_ACTION_DEVICE_VOLUME       = "Device Volume";
    public static final String SETTINGS_MENU_ACTION_PHONE_VOLUME        = "Phone Volume";
    public static final String SETTINGS_MENU_ACTION_GPS_ENABLED         = "GPS Enabled";
    public static final String SETTINGS_MENU_ACTION_SILENT_MODE         = "Silent Mode";
    public static final String SETTINGS_MENU_ACTION_REMOVE              = "Removed Device";
    /**
     * On and Off are the only labels in the settings group; no settings action has a label of its
     * own.
     */
    public static final String SETTINGS_MENU_LABEL_ON                   = "On";
    public static final String SETTINGS_MENU_LABEL_OFF                  = "Off";

    public static final String ADD_ITEM_CATEGORY                        = "Add Item";
    public static final String ADD_ITEM_CLICK_HELP                      = "Clicked Help";
    public static final String ADD_ITEM_BLUETOOTH                       = "Bluetooth Settings";

    public static final String ORDER_MORE_DEVICES_CATEGORY              = "Order More Devices";
    /**
     * These action texts differ from the other groups' category texts: "Referral Screen" here is
     * not the "Referral Page" of REFERRAL_PAGE_CATEGORY.
     */
    public static final String ORDER_MORE_DEVICES_ACTION_SETTINGS       = "Settings Screen";
    public static final String ORDER_MORE_DEVICES_ACTION_REFERRAL       = "Referral Screen";

    public static final String REFERRAL_PAGE_CATEGORY                   = "Referral Page";
    public static final String REFERRAL_PAGE_ACTION_ORIGIN              = "Referral Origin";
    public static final String REFERRAL_PAGE_ACTION_SHARE               = "Share";
    public static final String REFERRAL_PAGE_ACTION_EMAIL               = "Email";
    public static final String REFERRAL_PAGE_LABEL_SUCCESS              = "Success";
    public static final String REFERRAL_PAGE_LABEL_FAILED               = "Failed";
}

/*
 * Holds app-wide constant values: store and support links, style and color names, standard-user
 * limits, group and recipient type tags, alpha levels, and ad publisher and in-app product
 * identifiers. It also defines preference file names and keys, broadcast action names and the
 * backup database name.
 */
package com.belrorio.emailtemplateslite.util;

public class Constants {

    public static final String APP_PACKAGE_NAME = "com.belrorio.emailtemplateslite";

    /**
     * A market: URI for the store app's listing of this package; WEB_APP_LINK points to the same
     * listing over https.
     */
    public static final String PLAY_STORE_APP_LINK = "market://details?id=" + APP_PACKAGE_NAME;
    public static final String WEB_APP_LINK = "https://play.google.com/store/apps/details?id=" + APP_PACKAGE_NAME;
    public static final String DEVELOPER_CONSOLE_LINK = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID";

    public static final String SUPPORT_EMAIL = "support@mailbox.example";

    public static final String STYLE_DEFAULT = "red";
    public static final String STYLE_USERS_VIEW = "blue";

    public static final String COLOR_BLACK = "black";
    public static final String COLOR_WHITE = "white";

    /**
     * Template and group caps named for standard users. Premium status itself is stored in the
     * inapp preferences file under ITEM_SKU_PREMIUM, which is where Globals.isPremiumUser reads
     * it.
     */
    public static final int STANDARD_USER_MAX_TEMPLATES = 10;
    public static final int STANDARD_USER_MAX_GROUPS = 5;

    public static final String EMAIL_GROUP_TYPE = "EMAIL";
    public static final String PHONE_NUMBER_GROUP_TYPE = "PHONE_NUMBER";

    public static final String SINGLE_RECIPIENT_TYPE = "SINGLE";
    public static final String GROUP_RECIPIENT_TYPE = "GROUP";

    /**
     * Alpha values 1.0 and 0.5, for full and half opacity.
     */
    public static final float ALPHA_ENABLED = 1.0f;
    public static final float ALPHA_DISABLED = 0.50f;

    public static final String ADS_PUBLISHER_IDS = "pub-YOUR_PUBLISHER_ID";

    public static final String INAPP_XML_FILENAME = "inapp";
    /**
     * android.test.purchased is a Play Billing static test product id that always reports a
     * successful purchase.
     */
    public static final String ITEM_SKU_TEST = "android.test.purchased";
    public static final String ITEM_SKU_PREMIUM = "com.belrorio.emailtemplateslite.inapp.premium";

    /**
     * Name of the shared preferences file that Globals.isRequestLocationInEeaOrUnknown reads under
     * IS_EEA_OR_UNKNOWN_XML_KEY.
     */
    public static final String GENERAL_XML_FILENAME = "preferences";
    public static final String IS_EEA_OR_UNKNOWN_XML_KEY = "is_eea_or_unknown";

    public static final String PRIVACY_LINK = "https://privacy.example/p/privacy-policy-general.html";

    /**
     * Broadcast actions are prefixed with the package name, as in
     * com.belrorio.emailtemplateslite.REFRESH_LIST, which keeps them distinct from other apps'
     * actions.
     */
    public static final String BROADCAST_ACTION_OPEN_APP = APP_PACKAGE_NAME + ".OPEN_APP";
    public static final String BROADCAST_ACTION_FAVORITE_STATUS_CHANGED = APP_PACKAGE_NAME + ".FAVORITE_STATUS_CHANGED";
    public static final String BROADCAST_ACTION_GROUPS_SORTING_CHANGED = APP_PACKAGE_NAME + ".GROUPS_SORTING_CHANGED";
    public static final String BROADCAST_ACTION_GROUP_TO_MOVE_SELECTED = APP_PACKAGE_NAME + ".GROUP_TO_MOVE_SELECTED";
    public static final String BROADCAST_ACTION_REFRESH_LIST = APP_PACKAGE_NAME + ".REFRESH_LIST";
    public static final String BROADCAST_ACTION_SERVICE_STATUS_CHANGED = APP_PACKAGE_NAME + ".SERVICE_STATUS_CHANGED";
    public static final String BROADCAST_ACTION_TEMPLATES_SORTING_CHANGED = APP_PACKAGE_NAME + ".TEMPLATES_SORTING_CHANGED";
    public static final String BROADCAST_ACTION_TEMPLATE_TO_MOVE_SELECTED = APP_PACKAGE_NAME + ".TEMPLATE_TO_MOVE_SELECTED";

    public static final String EXTRA_UPDATE_WIDGETS = "UPDATE_WIDGETS";

    public static final String BACKUP_DATABASE_NAME = "email_templates_lite_backup";
}

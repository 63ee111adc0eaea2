/*
 * Static helpers shared across the app. They read and write SharedPreferences values by key and
 * file name, check strings, arrays and lists for null or empty, start activities, send broadcasts,
 * open external apps and build email intents. Most methods catch exceptions themselves and fall
 * back to a default value, a toast or a false result instead of throwing. isPremiumUser and
 * isRequestLocationInEeaOrUnknown read their flags through loadBooleanPreferences. getEmailIntent
 * splits comma-separated address strings with getEmailStringArray before filling the intent.
 */
package com.belrorio.emailtemplateslite.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.belrorio.emailtemplateslite.R;

import java.util.ArrayList;
import java.util.List;

public class Globals {

    public static boolean isPremiumUser(Context context) {
        boolean isPremiumUser = false;
        try {
            // Reads the boolean stored under the premium product id in the inapp preferences file;
            // a missing key or a failed read yields false.
            isPremiumUser = Globals.loadBooleanPreferences(Constants.ITEM_SKU_PREMIUM, Constants.INAPP_XML_FILENAME, context, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPremiumUser;
    }

    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        boolean isRequestLocationInEeaOrUnknown = true;
        try {
            // The default is true, so a missing key or a failed read treats the location as in the
            // EEA or unknown.
            isRequestLocationInEeaOrUnknown = Globals.loadBooleanPreferences(Constants.IS_EEA_OR_UNKNOWN_XML_KEY, Constants.GENERAL_XML_FILENAME, context, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRequestLocationInEeaOrUnknown;
    }

    public static boolean isValidValue(CharSequence value) {
        boolean validFlag = false;
        try {
            // Valid means non-null and non-empty, so whitespace-only text such as " " still counts
            // as valid.
            if (value != null && value.length() != 0) {
                validFlag = true;
            }
        } catch (Exception e) {
        }
        return validFlag;
    }

    public static boolean isValidValue(String value) {
        boolean validFlag = false;
        try {
            if (value != null && value.length() != 0) {
                validFlag = true;
            }
        } catch (Exception e) {
        }
        return validFlag;
    }

    public static boolean isValidValue(String[] value) {
        boolean validFlag = false;
        try {
            if (value != null && value.length != 0) {
                validFlag = true;
            }
        } catch (Exception e) {
        }
        return validFlag;
    }

    public static boolean isValidValue(int[] value) {
        boolean validFlag = false;
        try {
            if (value != null && value.length != 0) {
                validFlag = true;
            }
        } catch (Exception e) {
        }
        return validFlag;
    }

    /**
     * For ArrayList arguments, this overload is chosen over the List one because it is more
     * specific; both apply the same non-null, non-empty rule.
     */
    public static boolean isValidValue(ArrayList<?> value) {
        boolean validFlag = false;
        try {
            if (value != null && value.size() > 0) {
                validFlag = true;
            }
        } catch (Exception e) {
        }
        return validFlag;
    }

    public static boolean isValidValue(List<?> value) {
        boolean validFlag = false;
        try {
            if (value != null && value.size() > 0) {
                validFlag = true;
            }
        } catch (Exception e) {
        }
        return validFlag;
    }

    public static String getStringFromResources(int stringResourceId, Context context) {
        String value = "";
        try {
            // Returns an empty string instead of throwing when the resource id is unknown or the
            // context is null.
            value = context.getResources().getString(stringResourceId);
        } catch (Exception e) {
        }
        return value;
    }

    public static void showToastMessage(String message, Context context) {
        // A null message is ignored, but an empty one still shows a blank long toast.
        if (message == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static boolean isConnected(Context context) {
        boolean connectionOn = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo is called twice; it is null when no network is active, which
            // leaves the result false, and any exception also gives false.
            if (connectivity.getActiveNetworkInfo() != null) {
                connectionOn = connectivity.getActiveNetworkInfo().isConnectedOrConnecting();
            }
        } catch (Exception e) {
        }
        return connectionOn;
    }

    public static boolean savePreferences(String key, String value, String filename, Context context, String defaultValue) {
        String lastValue = "";
        try {
            // The current value is read first so it can be written back if the new value fails to
            // save.
            lastValue = Globals.loadStringPreferences(key, filename, context, defaultValue);
            SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // commit writes synchronously and reports false when the value could not be stored on
            // disk.
            if (!editor.commit()) {
                throw new IllegalStateException("The preference " + key + " could not be saved");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Restore the previous value once, without retrying if that write fails as well
            if (Globals.isValidValue(lastValue)) {
                // The restore is skipped when lastValue is null or empty, for example when the key
                // was absent and defaultValue was empty.
                context.getSharedPreferences(filename, Context.MODE_PRIVATE).edit().putString(key, lastValue).commit();
            }
            return false;
        }
    }

    public static void cancelPreferences(String key, String filename, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Removing the key makes later loads return their defaultValue for it.
        editor.remove(key);
        editor.commit();
    }

    /**
     * Unlike the String overload, this one and the long, float and boolean savers commit without
     * checking the result or restoring a previous value.
     */
    public static void savePreferences(String key, int value, String filename, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void savePreferences(String key, long value, String filename, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void savePreferences(String key, float value, String filename, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void savePreferences(String key, boolean value, String filename, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String loadStringPreferences(String key, String filename, Context context, String defaultValue) {
        SharedPreferences preferences = null;
        try {
            preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            // Commits an empty edit synchronously before the read.
            preferences.edit().commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns defaultValue when the key is absent.
        return preferences.getString(key, defaultValue);
    }

    /**
     * These loaders catch nothing, so a key stored with a different type makes the getter throw
     * ClassCastException to the caller.
     */
    public static int loadIntPreferences(String key, String filename, Context context, int defaultValue) {
        SharedPreferences preferences = null;
        preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    public static long loadLongPreferences(String key, String filename, Context context, long defaultValue) {
        SharedPreferences preferences = null;
        preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return preferences.getLong(key, defaultValue);
    }

    public static float loadFloatPreferences(String key, String filename, Context context, float defaultValue) {
        SharedPreferences preferences = null;
        preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return preferences.getFloat(key, defaultValue);
    }

    public static boolean loadBooleanPreferences(String key, String filename, Context context, boolean defaultValue) {
        SharedPreferences preferences = null;
        preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    public static void startGenericActivity(Context context, String action, Bundle bundle, int flag) {
        try {
            Intent intent = new Intent(action);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // setFlags replaces every existing flag with flag, whereas the class-based overload
            // below uses addFlags; failures such as no matching activity are printed and
            // swallowed.
            intent.setFlags(flag);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startGenericActivity(Context context, Bundle bundle, int flag, Class<?> cls) {
        try {
            Intent intent = new Intent(context, cls);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // addFlags ORs flag into the intent's current flags.
            intent.addFlags(flag);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean refreshActivity(Activity activity, String pkg, String cls, boolean condition, Bundle bundle, int flag) {
        if (condition) {
            try {
                // finish only marks the activity to close, so startActivity on it still works
                // afterwards. Returns true only when condition holds and no exception occurs.
                activity.finish();
                Intent intent = new Intent();
                intent.setClassName(pkg, cls);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                intent.setFlags(flag);
                activity.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same as the overload above, but it targets cls through context instead of a package and
     * class name.
     */
    public static boolean refreshActivity(Activity activity, boolean condition, Bundle bundle, int flag, Context context, Class<?> cls) {
        if (condition) {
            try {
                activity.finish();
                Intent intent = new Intent(context, cls);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                intent.setFlags(flag);
                activity.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void sendGenericBroadcast(Context context, String action, Bundle bundle) {
        try {
            Intent intent = new Intent();
            intent.setAction(action);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // Sends an implicit broadcast carrying only the action and extras; any failure is
            // silently ignored.
            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    public static void closeGenericActivity(Activity activity) {
        try {
            if (activity != null) {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startExternalActivity(String url, String action, Activity activity) {
        try {
            Intent intent = new Intent(action);
            // url is parsed as the intent data, such as a market: link; when no app handles it,
            // the exception leads to the no_app_available toast.
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            Globals.showToastMessage(Globals.getStringFromResources(R.string.no_app_available, activity), activity);
            e.printStackTrace();
        }
    }

    public static void startExternalActivity(String defaultMessage, Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, defaultMessage);
            // The chooser title is a fixed English string, unlike startEmailActivity, which takes
            // it from a string resource.
            activity.startActivity(Intent.createChooser(intent, "Share via"));
        } catch (Exception e) {
            Globals.showToastMessage(Globals.getStringFromResources(R.string.no_app_available, activity), activity);
            e.printStackTrace();
        }
    }

    public static String getStringFromArray(String[] data, String delimiter) {
        StringBuilder builder = null;
        try {
            builder = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                // The delimiter goes before every element but the first, so {"a","b","c"} with ",
                // " gives "a, b, c". An empty array gives "", and a null array throws inside the
                // try after builder exists, so it also returns "".
                if (i > 0) {
                    builder.append(delimiter);
                    builder.append(data[i]);
                } else {
                    builder.append(data[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public static void startEmailActivity(Activity activity, String[] sendTo, String subject, String body) {

        try {

            Resources resources = activity.getResources();

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            // ACTION_SENDTO with mailto: data targets apps that handle mailto, and the recipients
            // go in EXTRA_EMAIL rather than in the URI.
            Uri data = Uri.parse("mailto:");
            intent.setData(data);

            intent.putExtra(Intent.EXTRA_EMAIL, sendTo);

            activity.startActivity(Intent.createChooser(intent, resources.getString(R.string.send_email)));

        } catch (Exception e) {
            Globals.showToastMessage(Globals.getStringFromResources(R.string.no_app_available, activity), activity);
            e.printStackTrace();
        }

    }

    public static String getSupportEmailSubject(Context context) {

        String subject = context.getResources().getString(R.string.app_name);

        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The version name is appended only when it was found and is non-empty; for example, app
        // name "App" with version 1.2 gives "App (1.2)".
        if (isValidValue(version)) {
            subject += " (" + version + ")";
        }

        return subject;

    }

    public static void startEmailActivity(Activity activity, String sendToEmail, String sendToEmailCC, String sendToEmailBcc, String subject, String body) {
        try {
            Intent intent = getEmailIntent(activity, sendToEmail, sendToEmailCC, sendToEmailBcc, subject, body);
            activity.startActivity(intent);
        } catch (Exception e) {
            Globals.showToastMessage(Globals.getStringFromResources(R.string.no_app_available, activity), activity);
            e.printStackTrace();
        }
    }

    public static Intent getEmailIntent(Context context, String sendToEmail, String sendToEmailCC, String sendToEmailBcc, String subject, String body) {

        Intent intent = null;

        try {

            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            Uri data = Uri.parse("mailto:");
            intent.setData(data);

            // To, CC and BCC are each added only when their string is non-empty and splits into a
            // non-empty array. An exception shows a toast and returns the intent as far as it was
            // filled.
            if (Globals.isValidValue(sendToEmail)) {
                String[] to = getEmailStringArray(sendToEmail);
                if (Globals.isValidValue(to)) {
                    intent.putExtra(Intent.EXTRA_EMAIL, to);
                }
            }

            if (Globals.isValidValue(sendToEmailCC)) {
                String[] cc = getEmailStringArray(sendToEmailCC);
                if (Globals.isValidValue(cc)) {
                    intent.putExtra(Intent.EXTRA_CC, cc);
                }
            }

            if (Globals.isValidValue(sendToEmailBcc)) {
                String[] bcc = getEmailStringArray(sendToEmailBcc);
                if (Globals.isValidValue(bcc)) {
                    intent.putExtra(Intent.EXTRA_BCC, bcc);
                }
            }

        } catch (Exception e) {
            Globals.showToastMessage(Globals.getStringFromResources(R.string.no_app_available, context), context);
            e.printStackTrace();
        }

        return intent;

    }

    public static String[] getEmailStringArray(String emails) {

        // Null or empty input yields null rather than an empty array.
        if (!Globals.isValidValue(emails)) {
            return null;
        }

        String[] emailStringArray = null;

        try {
            // split with limit -1 keeps empty entries, so "a,,b," gives four items, two of them
            // empty; spaces after commas are kept as well.
            if (emails.contains(",")) {
                emailStringArray = emails.split(",", -1);
            } else {
                emailStringArray = new String[]{emails};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return emailStringArray;
    }

}

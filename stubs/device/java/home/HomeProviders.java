/*
 * Stand-in for the home app's content providers (com.mirerio.tomu.home.provider.*), which belong
 * to another program on the device, and for the system settings provider's query side
 * (content://settings/system). Each provider does the work the real one is asked for through the
 * action in the update's selection argument: Wi-Fi on/off, NTP server, time zone, date and time,
 * automatic time and time zone, and the system locale. register() installs all of them for a
 * Robolectric run.
 */
package home;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

public final class HomeProviders {

    public static void register() {
        install(NetworkContentProvider.class, "com.mirerio.tomu.home.provider.NetworkContentProvider");
        install(TimeChangeContentProvider.class, "com.mirerio.tomu.home.provider.TimeChangeContentProvider");
        install(LocaleProvider.class, "com.mirerio.tomu.home.provider.LocaleProvider");
        install(SystemSettingsProvider.class, "settings");
    }

    private static <T extends ContentProvider> void install(Class<T> type, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        Robolectric.buildContentProvider(type).create(info);
    }

    /** The home app's providers answer update only; 1 row when the action was done, else 0. */
    abstract static class ActionProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String action, String[] a) {
            return action != null && perform(action, values) ? 1 : 0;
        }
        abstract boolean perform(String action, ContentValues values);
    }

    public static final class NetworkContentProvider extends ActionProvider {
        @Override boolean perform(String action, ContentValues values) {
            WifiManager wifi = getContext().getSystemService(WifiManager.class);
            switch (action) {
                case "com.mirerio.tomu.home.ACTION_TURN_ON_WIFI_HOME": return wifi.setWifiEnabled(true);
                case "com.mirerio.tomu.home.ACTION_TURN_OFF_WIFI_HOME": return wifi.setWifiEnabled(false);
                default: return false;
            }
        }
    }

    public static final class TimeChangeContentProvider extends ActionProvider {
        @Override boolean perform(String action, ContentValues values) {
            Context context = getContext();
            switch (action) {
                case "com.mirerio.fenritia.SET_NTP_SERVER":
                    return Settings.Global.putString(context.getContentResolver(), "ntp_server", values.getAsString("ntp_server"));
                case "com.mirerio.fenritia.SET_TIME_ZONE":
                    context.getSystemService(AlarmManager.class).setTimeZone(values.getAsString("timezone"));
                    return true;
                case "com.mirerio.fenritia.SET_TIME":
                    // Month comes 1-based, as a person writes it.
                    Calendar time = Calendar.getInstance();
                    time.clear();
                    time.set(values.getAsInteger("year"), values.getAsInteger("month") - 1, values.getAsInteger("day"),
                            values.getAsInteger("hour"), values.getAsInteger("minute"), values.getAsInteger("second"));
                    return SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
                case "com.mirerio.fenritia.SET_AUTO_TIME":
                    return Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, values.getAsInteger("auto_time"));
                case "com.mirerio.fenritia.SET_AUTO_TIME_ZONE":
                    return Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE,
                            values.getAsInteger("auto_time_zone"));
                default:
                    return false;
            }
        }
    }

    public static final class LocaleProvider extends ActionProvider {
        @Override boolean perform(String action, ContentValues values) {
            return "com.mirerio.fenritia.SET_LOCALE".equals(action)
                    && Settings.System.putString(getContext().getContentResolver(), "system_locales", values.getAsString("locale"));
        }
    }

    /** content://settings/system rows (name, value), selected by "name='KEY'". */
    public static final class SystemSettingsProvider extends ActionProvider {
        private static final Pattern BY_NAME = Pattern.compile("name\\s*=\\s*'([^']*)'");

        /**
         * A selection other than name='KEY', including none, throws here, whereas Android's
         * settings provider lists every row when there is no selection and also accepts name=?
         * with the key in the selection arguments, which this stub ignores.
         */
        @Override public Cursor query(Uri uri, String[] p, String selection, String[] a, String o) {
            Matcher byName = BY_NAME.matcher(selection == null ? "" : selection.trim());
            if (!"system".equals(uri.getLastPathSegment()) || !byName.matches()) {
                throw new IllegalArgumentException("unsupported query " + uri + " " + selection);
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {"name", "value"});
            String value = Settings.System.getString(getContext().getContentResolver(), byName.group(1));
            if (value != null) {
                cursor.addRow(new Object[] {byName.group(1), value});
            }
            return cursor;
        }

        /**
         * Writes through this provider change nothing: insert gives null and update gives 0,
         * unlike Android's settings provider, which stores the value.
         */
        @Override boolean perform(String action, ContentValues values) { return false; }
    }
}

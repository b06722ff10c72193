/*
 * Manages device configuration: it reads time settings, sets the locale and the boot logo, and
 * downloads the configuration in two steps. register sends the register request. The "data" in
 * that reply is a cipher key, and init then creates a random salt, posts it to the init endpoint
 * and decrypts that reply's "data" with the key and salt before handing the JSON to the caller's
 * observer. Locale updates go through a content provider URI, and copyBootResource runs
 * /system/bin/logo-updater on a copied asset.
 */
package config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.mirerio.touchoneframework.config.FenriTiaConfigurationObserver;
import com.mirerio.touchoneframework.util.sfz.SfzCipher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import codec.ApiClient;
import codec.ShellCommands;

import lombok.SneakyThrows;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONObject;

public final class ConfigurationManager {
    public static Uri TIME_CHANGE_URI = Uri.parse("content://com.mirerio.tomu.home.provider.TimeChangeContentProvider/update");
    public static Uri LOCALE_URI = Uri.parse("content://com.mirerio.tomu.home.provider.LocaleProvider/update");

    private static Uri NETWORK_URL = Uri.parse("content://com.mirerio.tomu.home.provider.NetworkContentProvider");
    /**
     * setLocale returns this when the requested locale is not among the available ones.
     */
    public static int ERROR_CODE = -10;
    public static int UNSET_VALUE = -1;

    /**
     * 16 random bytes encode to a 24-character Base64 string, which is sent as "salt".
     */
    public static int SALT_LENGTH = 16;

    @SneakyThrows
    public static boolean copyBootResource(Context context, String resourcePath) {
        // Returns false only for an empty path. Otherwise it returns true after copying, and I/O
        // and command failures are thrown rather than returned; SneakyThrows lets the checked
        // exception from opening the asset escape undeclared.
        if (resourcePath.isEmpty()) return false;
        try (InputStream is = context.getAssets().open(resourcePath)) {
            // The asset is staged under a fixed cache file name, which overwrites any earlier
            // copy.
            File tmpFile = new File(context.getCacheDir(), "boot-resource.fex");
            try (OutputStream os = new FileOutputStream(tmpFile)) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
                os.flush();
                // The command runs only if bytes were copied, yet an empty asset still returns
                // true.
                if (tmpFile.exists() && tmpFile.length() > 0) {
                    try {
                        ShellCommands.execute("/system/bin/logo-updater " + tmpFile.getAbsolutePath(), false);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    public static String getNtpServer(ContentResolver contentResolver) {
        // Settings.Global.getString returns null when the key is unset.
        return Settings.Global.getString(contentResolver, "ntp_server");
    }

    public static boolean isAutoTimeEnabled(ContentResolver contentResolver) {
        try {
            // getInt without a default throws SettingNotFoundException when the key is absent,
            // which lands in the catch below.
            int setting = Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME);
            return setting == 1;
        } catch (Exception e) {
            return true; // Auto set time by default
        }
    }

    public static boolean isAutoTimeZoneEnabled(ContentResolver contentResolver) {
        try {
            int setting = Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME_ZONE);
            return setting == 1;
        } catch (Exception e) {
            return true; // Auto set timezone by default
        }
    }

    public static int setLocale(ContentResolver contentResolver, Locale locale) {
        String localeStr = locale.toString();
        // Matching uses the toString form. For example, Locale("en","US") gives "en_US", which
        // must equal an available locale's string, and the provider then receives the language tag
        // "en-US".
        if (Arrays.stream(Locale.getAvailableLocales()).anyMatch(available -> available.toString().equals(localeStr))) {
            Log.i("Locale", "Set Locale: " + localeStr + " " + locale.toLanguageTag());
            ContentValues values = new ContentValues();
            values.put("locale", locale.toLanguageTag());
            // Returns the provider's update result. The action string goes in the selection
            // argument for the provider to interpret.
            return contentResolver.update(LOCALE_URI, values, "com.mirerio.fenritia.SET_LOCALE", null);
        } else {
            Log.i("Locale", "Locale invalid");
            return ERROR_CODE;
        }
    }

    public static String decrypt(ConfigurationManager manager, String encryptedData, String cipherKey, String salt) {
        try {
            // All three inputs are Base64. Any decoding or cipher failure falls through to return
            // "{}", so callers parse an empty object instead of seeing an error.
            byte[] dataBytes = Base64.getDecoder().decode(encryptedData);
            byte[] keyBytes = Base64.getDecoder().decode(cipherKey);
            byte[] saltBytes = Base64.getDecoder().decode(salt);
            byte[] plainText = SfzCipher.CipherHolder.getCipher().decryptBytes(dataBytes, keyBytes, saltBytes);
            return new String(plainText);
        } catch (Exception e) {
            Log.w("ConfigurationManager", "Exception: " + e);
        }
        return "{}";
    }

    private void init(Context context, String serialNumber, FenriTiaConfigurationObserver observer, JSONObject registerResult) {
        try {
            byte[] saltBytes = new byte[SALT_LENGTH];
            // Each init call gets a fresh salt. The same salt string is captured by the callback
            // below, so decryption uses the value the server was sent.
            new SecureRandom().nextBytes(saltBytes);
            String salt = Base64.getEncoder().encodeToString(saltBytes);
            // Throws if the register result is null or has no "data"; the outer catch logs this,
            // makes no request and reports a null result.
            String cipherKey = registerResult.getString("data");

            JSONObject requestData = new JSONObject();
            // Failures while building the body are ignored, which leaves whatever fields were
            // already set.
            try {
                requestData.put("mac", "");
                requestData.put("manufacturer", "Example Devices");
                requestData.put("salt", salt);
            } catch (Exception ignore) {
            }

            String json = requestData.toString();
            Headers header = new Headers.Builder()
                    .add("Content-Type", "application/json; charset=UTF-8")
                    .build();
            // For example, serial "SN01" gives ".../devices/SN01/init".
            String path = "https://api.vendor-cloud.example/v1/devices/{serialNumber}/init".replace("{serialNumber}", serialNumber);
            ApiClient.getInstance().postJson(path, json, header, new Callback() {
                @Override
                public final void onFailure(Call call, IOException e) {
                    observer.onDidReceiveConfigurations(null);
                }

                @Override
                public final void onResponse(Call call, Response response) {
                    Log.d("ConfigurationManager", "init.onResponse");
                    try {
                        assert response.body() != null;
                        String body = response.body().string();
                        if (body.isEmpty()) {
                            body = "{}";
                        }
                        JSONObject result = new JSONObject(body);
                        // The reply's "data" is Base64 ciphertext, which is decrypted with the
                        // register key and this request's salt.
                        String configurations = result.getString("data");
                        String decrypted = decrypt(ConfigurationManager.this, configurations, cipherKey, salt);
                        // Because decrypt yields "{}" on failure, the observer then gets an empty
                        // object.
                        result = new JSONObject(decrypted);
                        observer.onDidReceiveConfigurations(result);
                    } catch (Exception e) {
                        Log.w("ConfigurationManager", "init.Exception: " + e);
                        observer.onDidReceiveConfigurations(null);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("ConfigurationManager", "init.Exception: " + e);
            observer.onDidReceiveConfigurations(null);
        }
    }

    public final boolean register(Context context, String serialNumber, FenriTiaConfigurationObserver observer) {
        // Returns true once the request is queued. The configuration arrives asynchronously
        // through the observer, not through this return value.
        if (observer == null) return false;

        // The register result carries the key used by the following init request
        FenriTiaConfigurationObserver onRegisterResult = inRegisterResult -> init(context, serialNumber, observer, inRegisterResult);
        String path = "https://api.vendor-cloud.example/v1/devices/{serialNumber}/register".replace("{serialNumber}", serialNumber);
        // ConfigRegisterCallback parses the reply and calls the lambda above, which runs init with
        // the parsed body.
        ApiClient.getInstance().request(path, null, new ConfigRegisterCallback(onRegisterResult));
        return true;
    }

    public static final class Holder {
        /**
         * The instance is created when Holder is first accessed, through JVM class initialization.
         */
        public static final ConfigurationManager INSTANCE = new ConfigurationManager();
    }
}

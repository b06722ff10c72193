/*
 * Gathers device-control operations behind one process-wide object, and most methods hand off
 * straight away to shell commands, the Android settings provider, content providers, broadcasts or
 * helper classes. Callers pass in an explicit Context, except for getSerialNumber, which reads the
 * Application stored by initialize. The host preference written by setHost is later read by
 * getHostType and checkAppUpdate. Many settings writers catch and print their exceptions, so the
 * caller gets no failure signal. The shell-based queries instead rethrow failures as
 * IllegalStateException.
 */
package com.mirerio.touchoneframework;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import app.installer.AppInfoCallback;
import app.installer.AppInstaller;

import config.ConfigurationManager;
import config.DeviceBrandCallback;

import com.mirerio.touchoneframework.app.FenriTiaAppObserver;
import com.mirerio.touchoneframework.config.FenriTiaConfigurationObserver;
import com.mirerio.touchoneframework.config.FenriTiaDeviceBrandObserver;
import com.mirerio.touchoneframework.config.FenriTiaEnvType;
import com.mirerio.touchoneframework.config.FenriTiaOsType;
import com.mirerio.touchoneframework.datetime.TimeZoneRegion;
import com.mirerio.touchoneframework.homeapp.HomeAppManager;
import com.mirerio.touchoneframework.mcu.BaseMcuService;
import com.mirerio.touchoneframework.mcu.firmware.FWUpdateTool;
import com.mirerio.touchoneframework.network.NetworkConfigAdapter;
import com.mirerio.touchoneframework.ota.FenriTiaFetchObserver;
import com.mirerio.touchoneframework.ota.FenriTiaOtaObserver;
import com.mirerio.touchoneframework.setting.SettingPageType;
import com.mirerio.touchoneframework.util.sfz.SfzInfo;
import com.mirerio.touchoneframework.util.sfz.SfzInstaller;
import com.mirerio.touchoneframework.xmpp.service.XMPPService;
import com.mirerio.touchoneframework.xmpp.smack.SmackManager;

import codec.ApiClient;
import codec.CredentialCodec;
import codec.DeviceSettings;
import codec.KioskUtils;
import codec.PackageUtils;
import codec.PreferencesCompat;
import codec.ShellCommands;

import datetime.TimeZoneRegionProvider;

import homeapp.HomeAppManagerImpl;

import ota.FetchCallback;
import ota.OtaUpdater;

import fenritia.setup.LogSetup;

import sfw.SfzReaderImpl;

import fenritia.logging.LogcatController;

import util.LogStrings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * This is a singleton providing dispatcher methods with standard and clear API interface.
 * Invoke the {@link FenriTiaManager#getInstance()} to use this singleton.
 */
@SuppressWarnings({"deprecation", "unused", "WeakerAccess"})
public class FenriTiaManager {

	// Holder idiom: the JVM builds the instance when this class is first touched, which happens in
	// getInstance, so creation is lazy and done exactly once.
	public static final class SingletonHolder {
		public static final FenriTiaManager instance = new FenriTiaManager();
	}

	// Stays null until initialize runs. After that it is never replaced, because initialize keeps
	// only the first Application it receives.
	private Application context;

	public static FenriTiaManager getInstance() {
		// Every call returns the same instance, so state stored in the context field is shared by
		// all callers in the process.
		return FenriTiaManager.SingletonHolder.instance;
	}

	/**
	 * Throws if the caller is not on the main thread.
	 */
	private void checkThreadSecurity() {
		// A thread with no Looper, or any Looper other than the main one, causes the throw. Only
		// the main thread passes.
		if (Looper.myLooper() == null || Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalArgumentException("GimKit interfaces should be triggered from main thread!");
		}
	}

	/**
	 * Stores the Android Application {@link Context} used by the other interfaces.<br>
	 * <br>
	 * This method can be re-entrance, but only the first run takes effect.
	 *
	 * @param context The Android Application {@link Context}
	 */
	public void initialize(final Application context) {
		// A null argument is rejected even after a context has already been stored, so every call
		// must still pass a real Application.
		if (context == null) {
			throw new IllegalArgumentException("The Application argument MUST NOT BE null");
		}
		// Only the first non-null Application is kept. Later calls with a different Application
		// leave the stored one in place and skip the client setup below.
		if (this.context == null) {
			this.context = context;

			// Builds an OkHttpClient with 30-second connect, read and write timeouts. The built
			// client is not assigned to anything here.
			new OkHttpClient().newBuilder().connectTimeout(30L, TimeUnit.SECONDS)
					.readTimeout(30L, TimeUnit.SECONDS)
					.writeTimeout(30L, TimeUnit.SECONDS).build();
		}
	}

	/**
	 * Kept for API compatibility; nothing is changed on the device.
	 *
	 * @param vendorId The vendor ID
	 * @return Always <code>TRUE</code>.
	 */
	public boolean setPropVendorId(final int vendorId) {
		// Ignores vendorId entirely and reports success so existing callers keep working.
		return true;
	}

	/**
	 * Disable Doze Mode.
	 *
	 * @return Exit code of the shell command.
	 */
	public int disableDoze() {
		try {
			// Returns the exit code of the command. Any exception from the shell helper is wrapped
			// in IllegalStateException rather than being turned into an error code.
			return ShellCommands.exec("dumpsys deviceidle disable", false).exitCode;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Prefixes the given version with the third dot-separated part of {@link Build#DISPLAY}.
	 *
	 * @param kernelVersionForPrefix The version that the prefix is concatenated to
	 * @return The prefixed version, or the given version unchanged if {@link Build#DISPLAY} does not have exactly three parts
	 */
	public String getLongFormatVersion(final String kernelVersionForPrefix) {
		String displayVersion = null;
		String version = null;
		// The prefix is used only when DISPLAY splits into exactly three dot-separated parts. For
		// example, DISPLAY "A.B.17" with "4.9" gives "17.4.9", while DISPLAY "A.B" or "A.B.C.D"
		// returns "4.9" unchanged.
		if ((displayVersion = Build.DISPLAY).length() < 1 || displayVersion.split("\\.").length != 3) {
			version = kernelVersionForPrefix;
		} else {
			version = displayVersion.split("\\.")[2] + "." + kernelVersionForPrefix;
		}

		return version;
	}

	/**
	 * Get the current Android Application {@link Context}, the Application instance is initialized in the
	 * {@link FenriTiaManager#initialize(Application)} method.
	 *
	 * @return The Android Application {@link Context}
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Simulate swipe gesture like pulling up the notification bar.
	 */
	public int simulateSwipeGesture() {
		try {
			// The logged text and the executed command hold the same coordinates. Keep them in
			// step when changing the gesture.
			Log.i("ConfigurationManager", "execTapEvent command: input swipe 50 250 250 250 500");
			// The swipe runs from (50,250) to (250,250) over 500 ms, and the command is sent with
			// the second exec flag set to true, unlike disableDoze.
			return ShellCommands.exec("input swipe 50 250 250 250 500", true).exitCode;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Dispatches a vertical swipe on the view, moving up in steps of 10 pixels from the start to the end Y coordinate.
	 */
	public void swipeBottomToTop(final View view, final int xCoordinate, final int startYCoordinate, final int endYCoordinate) {
		// All events share one downTime so the view treats DOWN, MOVEs and UP as a single gesture.
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 100L;
		float y = startYCoordinate;
		float x = xCoordinate;
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0));
		// The test runs before each 10-pixel step, so the last MOVE can overshoot the target. With
		// start 100 and end 75, MOVEs land at 90, 80 and 70, and UP is sent at 70. If start is at
		// or above end, no MOVE is sent and UP lands at the DOWN point.
		while (y > endYCoordinate) {
			y -= 10.0F;
			eventTime = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// UP reuses the last eventTime, which is the last MOVE time or the DOWN time when there
		// were no moves.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Set host URL for client call
	 *
	 * @param context The Android {@link Application} of current environment.
	 * @return Always <code>TRUE</code>.
	 */
	public boolean setHost(final Context context, final FenriTiaEnvType envType) {
		String host;
		// BETA and DEVELOPMENT map to their own hosts. Every other value, including PRODUCTION,
		// stores the production host. getHostType reverses exactly this mapping.
		switch (envType) {
			case BETA:
				host = "https://api-beta.devicehub.example";
				break;
			case DEVELOPMENT:
				host = "https://api-dev.devicehub.example";
				break;
			default:
				host = "https://api.devicehub.example";
				break;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("SHARED_PREFERENCES_RMS_CONNECTED_HOST_KEY", host);
		// Calls Editor.apply through a reflected Method when PreferencesCompat offers one. If that
		// field is null or the call throws, control falls through to commit, so the value is
		// written either way and true is returned.
		Method applyMethod = PreferencesCompat.APPLY_METHOD;
		if (applyMethod != null) {
			try {
				applyMethod.invoke(editor, (Object[]) null);
				return true;
			} catch (InvocationTargetException | IllegalAccessException e) {
				// fall back to commit below
			}
		}
		editor.commit();
		return true;
	}

	/**
	 * Get the API service host.
	 *
	 * @return Host URL
	 */
	public String getHost(final Context context) {
		// Returns one fixed host no matter what setHost stored and regardless of the context
		// given.
		return "https://apiservice.devicehub.example";
	}

	/**
	 * get host environment type.
	 *
	 * @param context The Android {@link Application} of current environment.
	 * @return Host environment type
	 */
	public FenriTiaEnvType getHostType(final Context context) {
		// Falls back to the production host when nothing is stored yet. Any stored string that
		// matches neither the beta nor the dev host also ends up as PRODUCTION.
		String host = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("SHARED_PREFERENCES_RMS_CONNECTED_HOST_KEY", "https://api.devicehub.example");
		if (host.equals("https://api-beta.devicehub.example")) {
			return FenriTiaEnvType.BETA;
		}
		if (host.equals("https://api-dev.devicehub.example")) {
			return FenriTiaEnvType.DEVELOPMENT;
		}
		return FenriTiaEnvType.PRODUCTION;
	}

	/**
	 * Switches the screen brightness to manual mode and sets it to 30.
	 *
	 * @param context The Android {@link Application} of current environment.
	 */
	public void turnOnBacklights(final Context context) {
		final ContentResolver cr = context.getContentResolver();
		try {
			// Auto mode has to be switched off first, or the brightness written below could be
			// overridden by the automatic setting. If the mode setting is missing, the exception
			// is printed and the brightness is written anyway.
			if (Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
		} catch (final Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// The value 30 is the whole difference from turnOffBacklights, which writes 29. Neither
		// method changes power state.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30);
	}

	/**
	 * Switches the screen brightness to manual mode and sets it to 29.
	 *
	 * @param context The Android {@link Application} of current environment.
	 */
	@SuppressWarnings("boxing")
	public void turnOffBacklights(final Context context) {
		final ContentResolver cr = context.getContentResolver();
		try {
			if (Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
		} catch (final Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// Same sequence as turnOnBacklights, but with brightness 29.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 29);
	}

	/**
	 * Turn on LCD backlight
	 */
	public void turnOnLcdBacklights(final FenriTiaOsType os) {
		// Only Android6 and Android10Go do anything. Every other OS type returns without running a
		// command, and the exec result is discarded in both cases.
		switch (os) {
			case Android6:
				ShellCommands.exec("setprop sys.lcd.bl.config 1 \n", false);
				return;
			case Android10Go:
				// Writes the pin value through the proc path with the second exec flag set,
				// whereas the Android6 branch sets a system property with that flag cleared.
				ShellCommands.exec("echo PB8 1 > /proc/sys/debug/sunxi_pinctrl/data \n", true);
				return;
			default:
				return;
		}
	}

	/**
	 * Turn off LCD backlight
	 */
	public void turnOffLcdBacklights(final FenriTiaOsType os) {
		switch (os) {
			case Android6:
				// Mirrors turnOnLcdBacklights, writing 0 where that method writes 1.
				ShellCommands.exec("setprop sys.lcd.bl.config 0 \n", false);
				return;
			case Android10Go:
				ShellCommands.exec("echo PB8 0 > /proc/sys/debug/sunxi_pinctrl/data \n", true);
				return;
			default:
				return;
		}
	}

	/**
	 * Configures remote logging.
	 *
	 * @param context      The Android {@link Context} of current environment
	 * @param enableRemote The logging flag defining if uploading logs is on(<code>TRUE</code>) or off(<code>FALSE</code>).
	 * @param serverDir    The server directory where logs should be stored
	 */
	public void setRemoteLog(final Context context, final boolean enableRemote, final String serverDir) {
		// All behaviour for the enable flag and server directory lives in LogcatController.
		LogcatController.configureLogcatService(context, enableRemote, serverDir);
	}

	/**
	 * Runs a device audit with the given values.
	 *
	 * @return Always <code>TRUE</code>.
	 */
	public boolean runDeviceAudit(Context context, String firstValue, String secondValue, String thirdValue, String fourthValue, String fifthValue,
			String sixthValue) {
		// The context argument is not forwarded. The six values go to the audit in the same order,
		// and true is returned whatever the audit does.
		LogcatController.reportSystemInfo(firstValue, secondValue, thirdValue, fourthValue, fifthValue, sixthValue);
		return true;
	}

	/**
	 * Close hardware speaker
	 */
	public void closeSpeaker(final Context context) {
		try {
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// The current voice-call volume is read before the speaker is turned off and then
			// written back, so the level the call had is kept after switching. If the speaker was
			// already off, nothing is changed.
			final int currentCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			if (audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(false);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentCallVolume, 0);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open hardware speaker
	 */
	public void openSpeaker(final Context context) {
		try {
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// The call mode is set every time, even when the speaker is already on. Max volume is
			// applied only when the speaker was off before this call.
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			if (!audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(true);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enter a specific Activity as TOMU-O use case.
	 *
	 * @param context The Android {@link Context} of current environment.
	 * @param window  The Android window.
	 * @param pkgName The package name which the user need to enter.
	 * @param actyCls The Activity class name which the user need to enter.
	 */
	public boolean enterKioskMode(Context context, final Window window, String pkgName, String actyCls) {
		// enterKioskMode and enterSingleuseMode delegate the same way. The window argument is not
		// passed on, and the result comes straight from KioskUtils.
		return KioskUtils.enterKiosk(context, pkgName, actyCls);
	}

	/**
	 * Enter a specific Activity as TOMU-O use case.
	 *
	 * @param context The Android {@link Context} of current environment.
	 * @param window  The Android window.
	 * @param pkgName The package name which the user need to enter.
	 * @param actyCls The Activity class name which the user need to enter.
	 */
	public boolean enterSingleuseMode(Context context, final Window window, String pkgName, String actyCls) {
		return KioskUtils.enterKiosk(context, pkgName, actyCls);
	}

	/**
	 * Remove Kiosk(Single User) version from Tomu-O
	 *
	 * @param context The Android {@link Context} of current environment.
	 */
	public boolean removeKioskSingleUserMode(Context context) {
		// Leaving kiosk mode goes through LogSetup, not KioskUtils.
		return LogSetup.removeKiosk(context);
	}

	/**
	 * @return Tomu-O serial number
	 */
	public String getSerialNumber() {
		// Uses the stored Application, so initialize must have run first. Until then this passes a
		// null context to DeviceSettings.
		return DeviceSettings.getProperty(context, "serial");
	}

	/**
	 * Get Tomu-O Model.
	 *
	 * @return model
	 */
	public String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * MUST be used for Multi-User TOMU-O INITIAL.
	 */
	public boolean enterMultiuseMode() {
		// Does nothing on the device and always reports success.
		return true;
	}

	/**
	 * Turns the kiosk home setting off and broadcasts the kiosk-off home intent.
	 *
	 * @param window The Android window.
	 * @return Always <code>TRUE</code>.
	 */
	public boolean showHomeButton(final Window window) {
		// The setting is written before the broadcast, so receivers that read it when the intent
		// arrives see "off". hideHomeButton uses the same order with "on".
		DeviceSettings.setHomeButton(window.getContext(), "off");
		window.getContext().sendBroadcast(new Intent("com.mirerio.tomu.home.KIOSK_OFF_HOME_INTENT"));
		return true;
	}

	/**
	 * Turns the kiosk home setting on and broadcasts the kiosk-on intent.
	 *
	 * @param window The Android window.
	 * @return Always <code>TRUE</code>.
	 */
	public boolean hideHomeButton(final Window window) {
		DeviceSettings.setHomeButton(window.getContext(), "on");
		// This action name differs in form from the one sent by showHomeButton. Receivers have to
		// listen for both strings exactly as written.
		window.getContext().sendBroadcast(new Intent("com.mirerio.tomu.home.KIOSK_ON"));
		return true;
	}

	/**
	 * Show the bottom navigation bar.
	 *
	 * @param window The Android window.
	 * @return If operate successful, then return true, else return false.
	 */
	public boolean showBottomNavBar(final Window window) {
		try {
			Runtime runtime = Runtime.getRuntime();
			// Runtime.exec returns once the process has started, so true means the command was
			// launched, not that the setting took effect. An empty value after the equals sign
			// clears the immersive navigation policy.
			runtime.exec("settings put global policy_control immersive.navigation=");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Hide the bottom navigation bar.
	 *
	 * @param window The Android window.
	 * @return If operate successful, then return true, else return false.
	 */
	public boolean hideBottomNavBar(final Window window) {
		try {
			Runtime runtime = Runtime.getRuntime();
			// The asterisk value applies immersive navigation to all apps. As in showBottomNavBar,
			// true only means the process started.
			runtime.exec("settings put global policy_control immersive.navigation=*");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reboots the device.
	 *
	 * @param context SHALL be the Android Application {@link Context}.
	 */
	public void reboot(final Context context) {
		// Rebooting goes through DeviceSettings, while suReboot runs a shell command instead.
		DeviceSettings.reboot(context);
	}

	/**
	 * Test API, reboot Android by shell command
	 */
	public void suReboot() {
		try {
			// An IOException from starting the process is printed and swallowed, so the caller
			// cannot tell whether the reboot was attempted.
			Runtime.getRuntime().exec("adb reboot");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set WIFI on or off through the home app's network content provider.
	 *
	 * @param resolver The Android {@link ContentResolver} instance, it can be obtained by {@link Context#getContentResolver()}
	 * @param state    The flag to indicate the value of WIFI model, TRUE if to turn on; otherwise to turn off.
	 * @return Value returned by the provider update, or {@link ConfigurationManager#ERROR_CODE} if an exception occurs.
	 */
	public int toggleWiFi(final ContentResolver resolver, final boolean state) {
		Uri uri = Uri.parse("content://com.mirerio.tomu.home.provider.NetworkContentProvider");
		try {
			// The action name travels in the selection argument together with empty ContentValues.
			// The provider's update result is returned as is.
			String action = state ? "com.mirerio.tomu.home.ACTION_TURN_ON_WIFI_HOME"
					: "com.mirerio.tomu.home.ACTION_TURN_OFF_WIFI_HOME";
			return resolver.update(uri, new ContentValues(), action, null);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a missing provider, becomes
			// ConfigurationManager.ERROR_CODE.
			return ConfigurationManager.ERROR_CODE;
		}
	}

	/**
	 * Adjust the screen brightness.
	 *
	 * @param context            SHALL be the Android Application {@link Context}.
	 * @param brightness The brightness value to set.
	 */
	public void setBrightness(final Context context, @SuppressWarnings("BoxedPrimitiveParameter") final Integer brightness) {
		final ContentResolver cr = context.getContentResolver();
		try {
			if (Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
		} catch (final Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// The Integer is unboxed here, so a null brightness throws NullPointerException after the
		// mode has already been switched to manual.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
	}

	/**
	 * Get disk summary information.
	 *
	 * @return the information string.
	 */
	public String getDiskUsage() {
		try {
			Log.i("LogManager", "get disk summary command: " + "df");
			// Returns the command's raw output text. Failures surface as IllegalStateException
			// rather than an empty string.
			return ShellCommands.exec("df", false).output;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Get the md5sum of the OTA package at /cache/update.zip.
	 *
	 * @return the md5sum output, empty string if the package does not exist.
	 */
	public String getOtaPackageMd5sum() {
		// A missing file gives an empty string without running any command, so an empty result
		// cannot be told apart from an absent package except by this check.
		if (!new File("/cache/update.zip").exists()) {
			return "";
		}

		try {
			Log.i("LogManager", "get ota package md5 command: " + "md5sum /cache/update.zip");
			// The output is the raw md5sum line, which holds the hash followed by the path, not
			// the hash alone.
			return ShellCommands.exec("md5sum /cache/update.zip", true).output;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Invoke this method to inquire if an activity is currently running in the foreground.
	 *
	 * @param context      The Android {@link Context}.
	 * @param activityName The package Name and Activity Name of the activity.
	 * @return <code>TRUE</code> indicates the activity is at the foreground. Otherwise <code>FALSE</code> will be returned.
	 */
	public boolean isActivityOnTop(final Context context, final String activityName) {
		return PackageUtils.isActivityOnTop(context, activityName);
	}

	/**
	 * Invoke this method to inquire if an activity is currently running in the background.
	 *
	 * @param context      The Android {@link Context}.
	 * @param activityName The package Name and Activity Name of the activity.
	 * @return <code>TRUE</code> indicate the activity is at the background. Otherwise <code>FALSE</code> will be returned.
	 */
	public boolean isActivityRunning(final Context context, final String activityName) {
		return PackageUtils.isActivityRunning(context, activityName);
	}

	/**
	 * Install *.apk.
	 *
	 * @param context SHALL be the Android Application {@link Context}.
	 * @param apk     file path of the apk.
	 */
	public void installApk(final Context context, final String apk) {
		// installApk returns nothing, while install below returns PackageUtils' result code.
		AppInstaller.install(context, new File(apk));
	}

	/**
	 * Install specific *.apk.
	 *
	 * @param context SHALL be the Android Application {@link Context}.
	 * @param apkPath apk path.
	 * @return Result code of the installation.
	 */
	public int install(final Context context, final String apkPath) {
		return PackageUtils.install(context, apkPath);
	}

	/**
	 * Uninstall package silently by shell when possible, otherwise open the system uninstall dialog.
	 *
	 * @param context SHALL be the Android Application {@link Context}.
	 * @param packageName The package name to uninstall.
	 * @return Following integer code: <ul> <li><code>1</code>: Uninstallation successes or the uninstall dialog was opened.</li> <li><code>-1</code>:
	 * Fail to uninstall, UNKNOWN reason.</li></ul> <p/> <ul> <li><code>-3</code>: You should not pass EMPTY string as the package name to
	 * uninstall.</li> <li><code>-4</code>: Permission denied.</li></ul>
	 */
	public int uninstall(final Context context, final String packageName) {
		// The dialog path is taken only when there is no root, and either context is null or
		// PackageUtils reports this app's own package as not a system application. All other cases
		// try the silent shell uninstall.
		if ((context == null || !PackageUtils.isSystemApplication(context, context.getPackageName())) && !ShellCommands.hasRoot()) {
			if (packageName != null && packageName.length() != 0) {
				// Opens the system uninstall screen for "package:<packageName>" and then returns 1 at
				// the end, whether or not the user confirms.
				Intent intent = new Intent("android.intent.action.DELETE",
						Uri.parse("package:" + packageName));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				return -3;
			}
		} else if (packageName != null && packageName.length() != 0) {
			// The -k option keeps data and cache directories. The package name is single-quoted by
			// shellQuote so it reaches pm as one literal argument. The second flag is the negation
			// of the system application check made at the start: only a system app runs pm itself.
			ShellCommands.ExecResult execResult = ShellCommands.exec("LD_LIBRARY_PATH=/vendor/lib64:/system/lib64 " + "pm uninstall -k " +
					shellQuote(packageName), !(
					context != null && PackageUtils.isSystemApplication(context, context.getPackageName())), true);
			// Success is judged only by a "Success" or "success" substring in standard output. The
			// exit code is not checked.
			if (execResult.output != null && (execResult.output.contains("Success") || execResult.output.contains("success"))) {
				return 1;
			}

			Log.e("PackageUtils", (LogStrings.of("uninstallSilent successMsg:") + execResult.output + ", " + "ErrorMsg:" + execResult.error));
			// A "Permission denied" in standard error maps to -4. Any other failure, including a
			// null error, maps to -1.
			if (execResult.error == null || !execResult.error.contains("Permission denied")) {
				return -1;
			}
			return -4;
		} else {
			// A null or empty package name gives -3 on both the dialog and the shell path.
			return -3;
		}

		return 1;
	}

	/**
	 * Uninstall application whose third version part is under this value.
	 *
	 * @param context     SHALL be the Android Application {@link Context}.
	 * @param high        The minimum third version part (x in 3.3.x) that is kept.
	 * @param packageName The pkg name of application.
	 * @return If the app is exist, return <code>true</code>, if app id does not exist, return <code>false</code>
	 */
	public boolean uninstallAppUnderSpecificVersion(final Context context, final Integer high, String packageName) {
		boolean isInstalled = false;
		PackageInfo packageInfo = null;
		try {
			// A missing package leaves packageInfo null, so the method returns false without
			// uninstalling.
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (packageInfo != null) {
			// Reads the third dot-separated part of versionName. For "3.3.7" with high 8, 7 < 8
			// triggers uninstall. With high 7 the app is kept, and so is one whose versionName has
			// no numeric third part. In all cases true is returned because the package exists.
			final String[] versionParts = String.valueOf(packageInfo.versionName).split("\\.");
			final int patchVersion = versionParts.length > 2 && versionParts[2].matches("\\d{1,9}") ? Integer.valueOf(versionParts[2]) : high;
			if (patchVersion < high) {
				// The uninstall result code is discarded, so true here does not mean the uninstall
				// succeeded.
				getInstance().uninstall(context, packageName);
			}
			isInstalled = true;
		}
		return isInstalled;
	}

	/**
	 * Broadcasts com.mirerio.fenritia.INSTALL_APK with the apk path.
	 *
	 * @param window The window that asks another application to install new apk.
	 * @param file   The apk path.
	 * @return Always <code>TRUE</code>.
	 */
	public boolean notifyApkInstallation(final Window window, final String file) {
		// Only a broadcast is sent. Whatever receives com.mirerio.fenritia.INSTALL_APK must read the
		// path from the apkPath extra.
		Intent intent = new Intent();
		intent.setAction("com.mirerio.fenritia.INSTALL_APK");
		intent.putExtra("apkPath", file);
		window.getContext().sendBroadcast(intent);
		return true;
	}

	/*====================== The following method launches corresponding system Settings.app activities =======================*/

	public void openSettingPage(Context context, SettingPageType page) {
		String action;
		// Each supported page maps to one Settings action. Any other page type returns before an
		// intent is built, so nothing opens.
		if (page == SettingPageType.WIFI) {
			action = "android.settings.WIFI_SETTINGS";
		} else if (page == SettingPageType.BLUETOOTH) {
			action = "android.settings.BLUETOOTH_SETTINGS";
		} else if (page == SettingPageType.DISPLAY_SLEEP) {
			action = "android.settings.DISPLAY_SETTINGS";
		} else if (page == SettingPageType.SOUND) {
			action = "android.settings.SOUND_SETTINGS";
		} else if (page == SettingPageType.DATE_TIME) {
			action = "android.settings.DATE_SETTINGS";
		} else if (page == SettingPageType.ABOUT) {
			action = android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS;
		} else {
			return;
		}
		Intent intent = new Intent(action);
		// NEW_TASK is needed to start an activity from a non-Activity context. CLEAR_TASK makes
		// the settings screen start in a fresh task instead of resuming an older one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/*========================================================================================================*/

	public SfzInfo getSfzInfo(final File inputSfz) {
		// A new reader is created on every call, so no parsing state is shared between calls.
		return new SfzReaderImpl().getInfoFrom(inputSfz);
	}

	public SfzInstaller getSfzInstaller(final Context context) {
		// The application context is passed on rather than the caller's context, so the installer
		// instance does not hold a reference to an Activity.
		Context applicationContext = context.getApplicationContext();
		return SfzInstaller.InstallerFactory.createInstaller(applicationContext);
	}

	/**
	 * Get the GMT offset of the default time zone (for example GMT-07:00), followed by the zone's long name when it uses daylight time.
	 *
	 * @return {@link String} the offset and optional zone name
	 */
	public String getDisplayTimeZone() {
		TimeZone zone = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance(zone);
		// The pattern "ZZZZ" formats the offset in the GMT-07:00 style, localized by the default
		// locale, and uses the default zone set on the next line.
		DateFormat format = new SimpleDateFormat("ZZZZ", Locale.getDefault());
		format.setTimeZone(zone);
		String offset = format.format(calendar.getTime());
		if (zone.useDaylightTime()) {
			// The long name chooses the daylight or standard form from the current date, but it is
			// appended only for zones that use daylight time at all. Zones without daylight time
			// return just the offset.
			return offset + " " + zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.LONG);
		}
		return offset;
	}

	/**
	 * Wake up device.
	 *
	 * @return Exit code: <code>0</code> if command execution successfully; <code>other</code> codes if any exception occurs.
	 */
	public int wakeUpScreen() {
		try {
			// As with disableDoze, the exit code is returned and exceptions become
			// IllegalStateException.
			return ShellCommands.exec("input keyevent KEYCODE_WAKEUP", false).exitCode;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Enable XMPP by starting the XMPP service if it is not running yet.
	 *
	 * @param status   current online status.
	 * @param pwd      encoded XMPP password.
	 * @param adminJid user id.
	 * @param level    log level.
	 */
	public void enableXMPP(Context context, final String status, final String pwd, final String adminJid, final Long level) {
		// The stored password comes in encoded. When decoding gives an empty or null value, the
		// method logs and returns without starting the service.
		String decodePwd = CredentialCodec.decode(pwd);
		if (TextUtils.isEmpty(decodePwd)) {
			Log.d("FenriTiaManager", "can not start XMPP service - no password returns");
			return;
		}
		SmackManager smackManager = SmackManager.instance;
		boolean running = false;
		Object activityService = context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityService instanceof ActivityManager) {
			// Looks through the running services for XMPPService by class name to decide whether
			// to start it.
			for (ActivityManager.RunningServiceInfo info : ((ActivityManager) activityService).getRunningServices(Integer.MAX_VALUE)) {
				if (XMPPService.class.getName().equals(info.service.getClassName())) {
					running = true;
					break;
				}
			}
		}
		if (!running) {
			// The credentials are placed on the shared SmackManager instance before the start is
			// requested. When the service is already running, these new values are not applied,
			// and the level argument is never used here.
			smackManager.password = decodePwd;
			smackManager.userName = status;
			smackManager.logDestination = adminJid;
			context.startService(new Intent(context, XMPPService.class));
			return;
		}
		Log.i(smackManager.logTag, "service already running");
	}

	/**
	 * Disable XMPP.
	 */
	public void disableXMPP(Context context) {
		SmackManager smackManager = SmackManager.instance;
		boolean running = false;
		Object activityService = context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityService instanceof ActivityManager) {
			// Uses the same running-service scan as enableXMPP.
			for (ActivityManager.RunningServiceInfo info : ((ActivityManager) activityService).getRunningServices(Integer.MAX_VALUE)) {
				if (XMPPService.class.getName().equals(info.service.getClassName())) {
					running = true;
					break;
				}
			}
		}
		if (running) {
			context.stopService(new Intent(context, XMPPService.class));
		} else {
			Log.i(smackManager.logTag, "service already stopped");
		}
		// disconnect is called in both branches, even when the service was not running.
		smackManager.disconnect();
	}

	/**
	 * Set the device boot logo.
	 *
	 * @param picture The logo image file.
	 * @return Exit code of the logo updater; <code>-4</code> if the file does not exist, <code>-5</code> if it is empty.
	 */
	public int setBootLogo(final File picture) {
		// A missing file gives -4 and a zero-length file gives -5, both before any command runs.
		// Otherwise the updater's exit code is returned.
		if (!picture.exists()) {
			return -4;
		}
		if (picture.length() <= 0L) {
			return -5;
		}
		try {
			// The absolute path is quoted so that spaces or shell characters in the file name stay
			// within one argument.
			return ShellCommands.exec("/system/bin/logo-updater " + shellQuote(picture.getAbsolutePath()), false).exitCode;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Wraps the value in single quotes so the shell passes it as one literal argument.
	 */
	private static String shellQuote(final String value) {
		// Each embedded single quote closes the quoted string, adds an escaped quote and reopens
		// it. For example, it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Assign a boot logo from application`s assets.
	 *
	 * @param context SHALL be the Android Application {@link Context}.
	 * @param name    The boot logo name.
	 */
	public boolean setBootLogoFromAssets(final Context context, final String name) {
		return ConfigurationManager.copyBootResource(context, name);
	}

	/**
	 * Set local language.
	 *
	 * @param language The specific language need to set.
	 * @return Result code of the operation.
	 */
	public int setDeviceLocale(final ContentResolver resolver, final Locale language) {
		// The result code is passed straight through from ConfigurationManager.
		return ConfigurationManager.setLocale(resolver, language);
	}

	/**
	 * Get UI device language, about language tag, for example(certainly tag may be empty):
	 * <code>en-US</code>或者<code></code>
	 *
	 * @return BCP 47 conformant language tag.
	 */
	public String getDeviceLocaleLanguageTag(final ContentResolver resolver) {
		// Queries the system settings table for the single row named system_locales.
		Cursor cursor = resolver.query(Uri.parse("content://settings/system"), null, "name='system_locales'", null, null);
		String languageTag = "";
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int columnCount = cursor.getColumnCount();
				int valueIndex = -1;
				// Looks up the "value" column by name for each row. The first row that has it
				// supplies the tag, and the loop stops there.
				for (int i = 0; i < columnCount; i++) {
					if ("value".equals(cursor.getColumnName(i))) {
						valueIndex = i;
						break;
					}
				}
				if (valueIndex > -1) {
					languageTag = cursor.getString(valueIndex);
					break;
				}
			}
			// The cursor is closed only when the query returned one. A null cursor or a missing
			// value column leaves the result as "".
			cursor.close();
		}
		return languageTag;
	}

	/**
	 * Get the UTC offset of the default time zone in whole hours, reduced by one while daylight time is in effect.
	 *
	 * @return Time zone offset in hours.
	 */
	public int getTimeZoneInt() {
		Date now = new Date();
		// The offset is formatted with Locale.US, and the zone name with Locale.US as well, so
		// that the "daylight" text check below is locale-independent.
		DateFormat offsetFormat = new SimpleDateFormat("Z", Locale.US);
		DateFormat nameFormat = new SimpleDateFormat("zzzz", Locale.US);
		String offset = offsetFormat.format(now);
		boolean daylight = nameFormat.format(now).toLowerCase().contains("daylight");
		int hours = 0;
		try {
			// "-0700" parses to -700, and integer division by 100 gives -7. A half-hour zone such
			// as "+0530" gives 530 / 100 = 5, so minutes are dropped. Parsing failures leave 0.
			hours = Integer.parseInt(offset) / 100;
		} catch (Exception e) {
			// keep 0 when the offset cannot be parsed
		}
		// During daylight time one hour is subtracted. For example, "-0700" under a daylight-time
		// name returns -8.
		return daylight ? hours - 1 : hours;
	}

	/**
	 * @return Returns a list of available time-zone region objects.
	 */
	public List<TimeZoneRegion> getTimeZoneRegions(final Context context) {
		// A new provider is built on every call, and the regions come from its field.
		return new TimeZoneRegionProvider(context).regions;
	}

	/**
	 * Set the NTP server through the settings provider.
	 *
	 * @param hostname NTP Server name
	 */
	public void setNtpServer(final Context context, final String hostname) {
		try {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("ntp_server", hostname);
			// The command name is passed in the selection argument, with the hostname in
			// ContentValues. Exceptions are printed and swallowed, so the caller never learns of a
			// failure.
			resolver.update(ConfigurationManager.TIME_CHANGE_URI, values, "com.mirerio.fenritia.SET_NTP_SERVER", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return Get NTP Server
	 */
	public String getNtpServer(final ContentResolver resolver) {
		return ConfigurationManager.getNtpServer(resolver);
	}

	public boolean getDeviceConfig(final Context context, final String namespace, final FenriTiaConfigurationObserver observer) {
		// Registers the observer for the namespace on the ConfigurationManager holder instance and
		// returns that method's result.
		return ConfigurationManager.Holder.INSTANCE.register(context, namespace, observer);
	}

	public void setTimeZone(final Context context, final String timeZone) {
		try {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("timezone", timeZone);
			// Uses the same TIME_CHANGE_URI pattern as setNtpServer, but with the time-zone command
			// and "timezone" key.
			resolver.update(ConfigurationManager.TIME_CHANGE_URI, values, "com.mirerio.fenritia.SET_TIME_ZONE", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setDateTime(final Context context, final int year, final int month, final int day, final int hour, final int minute, final int second) {
		try {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			// All six fields are passed as given, with no range check or month conversion, and the
			// provider handles them under the SET_TIME command.
			values.put("year", Integer.valueOf(year));
			values.put("month", Integer.valueOf(month));
			values.put("day", Integer.valueOf(day));
			values.put("hour", Integer.valueOf(hour));
			values.put("minute", Integer.valueOf(minute));
			values.put("second", Integer.valueOf(second));
			resolver.update(ConfigurationManager.TIME_CHANGE_URI, values, "com.mirerio.fenritia.SET_TIME", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setUseAutoTime(final Context context, final boolean useAutoTime) {
		try {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			// The boolean is stored as 1 or 0 under the auto_time key.
			values.put("auto_time", Integer.valueOf(useAutoTime ? 1 : 0));
			resolver.update(ConfigurationManager.TIME_CHANGE_URI, values, "com.mirerio.fenritia.SET_AUTO_TIME", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setUseAutoTimeZone(final Context context, final boolean useAutoTimeZone) {
		try {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			// Stored as 1 or 0, like setUseAutoTime, but under the auto_time_zone key and its own
			// command.
			values.put("auto_time_zone", Integer.valueOf(useAutoTimeZone ? 1 : 0));
			resolver.update(ConfigurationManager.TIME_CHANGE_URI, values, "com.mirerio.fenritia.SET_AUTO_TIME_ZONE", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getUseAutoTime(final ContentResolver resolver) {
		// Reading goes through ConfigurationManager, while the matching setter writes through the
		// content provider.
		return ConfigurationManager.isAutoTimeEnabled(resolver);
	}

	public boolean getUseAutoTimeZone(final ContentResolver resolver) {
		return ConfigurationManager.isAutoTimeZoneEnabled(resolver);
	}

	/**
	 * Do OTA Update.
	 */
	public boolean doOtaUpdate(final Context context, final String packageName, final String otapackageMd5, final long packageSize, final FenriTiaOtaObserver
			fenriTiaOtaObserver) {
		// The MD5 is handed on to the updater, but packageSize is not part of this call.
		return OtaUpdater.Holder.INSTANCE.doUpdate(context, packageName, otapackageMd5, fenriTiaOtaObserver);
	}

	public boolean checkOtaUpdate(final Context context, final FenriTiaOtaObserver observer) {
		// Always returns true. Results reach the caller only through the observer.
		OtaUpdater.checkUpdate(context, observer);
		return true;
	}

	public boolean checkAppUpdate(Context context, Map<String, String> params, FenriTiaAppObserver observer) {
		// With no observer there is nowhere to deliver a result, so the method returns false
		// before making any request.
		if (observer == null) {
			return false;
		}

		String host = params.get("hostUrl");
		String path = params.get("apiPath");
		String pkg = params.get("packageId");
		String version = params.get("versionName");
		String versionCode = params.get("versionCode");
		String token = params.get("token");

		// All six keys are required. If any one is missing, the method logs and returns false.
		if (host == null || path == null || pkg == null || version == null || versionCode == null || token == null) {
			Log.i("TOFWAppManager", "Params error");
			return false;
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// A host stored by setHost takes precedence, and hostUrl from params is used only when no
		// host has been stored.
		String RMSDefaultUrl = settings.getString("SHARED_PREFERENCES_RMS_CONNECTED_HOST_KEY", host);
		// The query values, including the device serial from DeviceSettings, are joined into the
		// URL exactly as given, with no encoding step here.
		String url = RMSDefaultUrl + path + "?version=" + version + "&versionCode=" + versionCode + "&packageId=" + pkg + "&serial=" + DeviceSettings
				.getProperty(context, "serial");
		ApiClient.getInstance().send(token, url, new AppInfoCallback(observer));
		return true;
	}

	/**
	 * Do File Fetch
	 */
	public boolean fetchFile(final String url, final String targetPath, final FenriTiaFetchObserver fenriTiaFetchObserver) {
		// The local file name is the text after the last slash. For ".../fw/pkg.zip" it is
		// "pkg.zip", and a URL with no slash is used whole.
		String fileName = url.substring(url.lastIndexOf('/') + 1);
		File fileDir = new File(targetPath);
		// The target directory is created when missing, and the result of mkdirs is not checked.
		// The method returns true as soon as the request is handed to ApiClient.
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		ApiClient.getInstance().send(url, new FetchCallback(fenriTiaFetchObserver, fileName, targetPath));
		return true;
	}

	public boolean getDeviceBrand(final String token, final String serialNumber, final FenriTiaDeviceBrandObserver observer) {
		if (observer == null) {
			return false;
		}
		// The serial number is appended directly to the fixed brands path. The token and callback
		// then go through the same ApiClient path used by checkAppUpdate.
		String url = "https://apiservice.devicehub.example/v1/brands/devices/" + serialNumber;
		ApiClient.getInstance().send(token, url, new DeviceBrandCallback(observer));
		return true;
	}

	public FWUpdateTool getFirmwareUpdateTool(BaseMcuService service) {
		// A new tool is made for each call, tied to the given MCU service.
		return FWUpdateTool.Companion.createInstance(service);
	}

	public HomeAppManager getHomeAppManager() {
		// Every call returns a new HomeAppManagerImpl, so no state is shared between the returned
		// managers.
		return new HomeAppManagerImpl();
	}

	public NetworkConfigAdapter getNetworkConfigAdapter(Context context) {
		// A new adapter is built for each call, using the given context.
		return new NetworkConfigAdapter(context);
	}

}

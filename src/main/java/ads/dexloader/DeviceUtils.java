/*
 * Static lookups of device, network and app state, each reading one Android system service,
 * setting or build constant on every call and returning it as a string, boolean or byte array. The
 * three telephony lookups share the private helper that fetches the TelephonyManager, and only
 * getDeviceToken catches the SecurityException raised when READ_PHONE_STATE is not granted.
 */
package ads.dexloader;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;

/** Device and app lookups for the report fields. */
final class DeviceUtils {

	static String getStoragePath() {
		// Gives the primary external storage root as an absolute path, with no check that the
		// storage is mounted.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	static byte[] encode(String json) {
		// The JSON text as UTF-8 bytes, so a non-ASCII character such as "é" takes two bytes.
		return json.getBytes(StandardCharsets.UTF_8);
	}

	static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so the null check turns
		// that case into false instead of throwing.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The IMEI, or "" when READ_PHONE_STATE is refused. */
	static String getDeviceToken(Context context) {
		try {
			return telephony(context).getDeviceId();
		} catch (SecurityException e) {
			return "";
		}
	}

	static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	static String getResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Pixel width and height joined by "x", so 1080 by 1920 gives "1080x1920".
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	static String getHardwareId() {
		return Build.HARDWARE;
	}

	static String getCarrier(Context context) {
		return telephony(context).getNetworkOperatorName();
	}

	static String getNetworkOperator(Context context) {
		// Unlike getCarrier's display name, this gives the operator's numeric code, such as
		// "46000".
		return telephony(context).getNetworkOperator();
	}

	static String getCountryCode(Context context) {
		return context.getResources().getConfiguration().locale.getCountry();
	}

	/** Total memory of the device in bytes. */
	static String getTotalMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		// totalMem is a long count of bytes, and appending "" turns it into a decimal string, so
		// 2048 gives "2048".
		return info.totalMem + "";
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}

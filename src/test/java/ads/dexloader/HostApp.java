package ads.dexloader;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.ReportServer;

/** Does what a host app does (manifest meta-data, device, init) and reads what the stand-in server got. */
final class HostApp {
	static String url;
	static JSONObject uu;
	static long started;

	/** Starts the kit once per JVM, as a host app would, and keeps the uu report that init posts. */
	static void start(String reportUrl, Bundle metaData, ParamTransformer transformer) throws Exception {
		if (DataReportKit.context != null) {
			return;
		}
		url = reportUrl;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + ReportServer.start(0).getAddress().getPort());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("imei1");
		shadowOf(tm).setNetworkOperator("46000");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid1");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 2048;
		shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		DataReportKit.getInstance().init(app, "cha1", transformer, "sdk");
		started = System.currentTimeMillis();
		uu = await("uu", "T10000");
		advance(Duration.ofSeconds(121));
	}

	static Bundle metaData(String... pairs) {
		Bundle data = new Bundle();
		for (int i = 0; i < pairs.length; i += 2) {
			data.putString(pairs[i], pairs[i + 1]);
		}
		return data;
	}

	/** Lets the kit's handler run what is due after d on the fake clock. */
	static void advance(Duration d) {
		shadowOf(DataReportKit.handler.getLooper()).idle();
		ShadowSystemClock.advanceBy(d);
		shadowOf(DataReportKit.handler.getLooper()).idle();
	}

	/** The first report posted on ?ty=ty that holds key, taken from the server's list; null after millis. */
	static JSONObject posted(String ty, String key, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			for (String line : ReportServer.received) {
				JSONObject report = new JSONObject(line.substring(line.indexOf(' ') + 1));
				if (line.startsWith(url + "?ty=" + ty) && report.has(key)) {
					ReportServer.received.remove(line);
					return report;
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	static JSONObject await(String ty, String key) throws Exception {
		JSONObject report = posted(ty, key, 10000);
		assertNotNull("no " + key + " on ty=" + ty, report);
		return report;
	}

	/** Names of the reports saved in the files dir. */
	static Set<String> saved() {
		File dir = DataReportKit.context.getFilesDir();
		return new HashSet<>(Arrays.asList(dir.list(new LogFileFilter())));
	}
}

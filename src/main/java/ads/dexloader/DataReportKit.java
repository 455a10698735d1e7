/*
 * Collects device and app details once, then queues analytics events onto a dedicated looper
 * thread that merges them into a single report keyed "generic" and sends stored reports on timers.
 * The singleton is itself that thread: init fills the static device fields, starts the thread,
 * blocks until run has created the handler, then posts the first "uu" event and arms the timers.
 * Public record methods only post messages (what 88 or 99) and do nothing until the handler
 * exists. The handler reschedules send (66) and uu-check (55) messages, and each hasMessages guard
 * keeps at most one of each pending. Offline cached reports go out on a separate executor.
 */
package ads.dexloader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extending Thread makes the singleton the looper thread, so start() may only run once, which the
 * early return in init ensures.
 */
public final class DataReportKit extends Thread {
	static Context context = null;
	static String sdkName = "mbv";
	static String purposeKey = "purpose";
	static String paramNameKey = "MsgParamName";
	static String paramValueKey = "MsgParamValue";

	/**
	 * Set only by the static block below, from marker files in external storage; devServerEnabled
	 * switches getReportUrl to the dev host, and debugEnabled shortens timers and turns on
	 * logDebug.
	 */
	static boolean devServerEnabled = false;
	static boolean debugEnabled = false;
		
	/**
	 * Time of the last "uu" report; handler case 55 compares against it to decide whether another
	 * is due.
	 */
	static long lastReportTime = 0;
	private final static DataReportKit instance = new DataReportKit();

	static String appId = "";
	static String license = "";
	static String productionKey = "";
	static String deviceId = "";
	static String packageName = "";
	static String versionCode = "";
	static String macAddress = "";
	static String androidId = "";
	static String osVersion = "";
	static String sdkVersion = "";
	static String brand = "";
	static String model = "";
	static String resolution = "";
	static String hardwareId = "";
	static String carrier = "";
	static String networkOperator = "";
	static String countryCode = "";
	static String language = "";
	static String ram = "";
	static String activeFlag = "0";

	/**
	 * The starting value 10 acts as "not yet loaded": scheduleReport replaces it with the stored
	 * "report_gap" (default 120) the first time it runs.
	 */
	private static int reportGap = 10;

	private ParamTransformer paramTransformer = null;

	/**
	 * Reports keyed by purpose; the code here only ever adds the "generic" key, and only the
	 * looper thread reads or writes the map.
	 */
	HashMap<String, DataReport> reports = new HashMap<String, DataReport>();

	static Executor workExecutor = Executors.newCachedThreadPool();

	static Handler handler = null;

	/**
	 * When false, the record* methods drop events, except recordGeneric, which does not check this
	 * flag.
	 */
	private static AtomicBoolean enabledFlag = new AtomicBoolean(true);
	public static Random random = new Random(System.currentTimeMillis());

	static {
		// Runs once at class load, so the marker files must exist before the class is first used;
		// later changes have no effect until the process restarts.
		String storageRoot = DeviceUtils.getStoragePath();
		File devServerFile = new File(storageRoot + File.separator + "55555555");
		File debugFile = new File(storageRoot + File.separator + "00000000");
		if (devServerFile.exists()) {
			devServerEnabled = true;
		}
		if (debugFile.exists()) {
			debugEnabled = true;
		}
	}

	/**
	 * Set at class load, so calls to reportOfflineIfDue within 30 s of that do nothing.
	 */
	private static long lastAccessTime = System.currentTimeMillis();
	static String sdkNameOverride = "";

	private DataReportKit() {
	};

	/**
	 * Called after every event and every uu check, so the chain restarts itself; hasMessages(55)
	 * stops duplicate timers from piling up.
	 */
	final void scheduleUuCheck() {
		// 55: periodic uu check
		if (handler != null && !handler.hasMessages(55)) {
			// 30 * 60 * 1000 = 1,800,000 ms (30 min); with debug on, 30,000 ms.
			int checkUUGap = 30 * 60 * 1000;
			if (debugEnabled) {
				checkUUGap = 30 * 1000;
				Log.d("DataReportKit", "checkUUGap = 30S");
			} else {
				Log.d("DataReportKit", "checkUUGap = 30M");
			}

			handler.sendMessageDelayed(
					handler.obtainMessage(55), checkUUGap);
		}
	}

	public static DataReportKit getInstance() {
		return instance;
	}

	public static DataReportKit recordEvent(int id) {
		return recordIntValue(id, 1);
	}

	public static DataReportKit recordEventLabeled(int id, String label) {
		return recordIntValue(id, 1);
	}

	public static DataReportKit recordEventIf(boolean condition, int id) {
		if (condition) {
			recordIntValue(id, 1);
		}
		return instance;
	}

	/**
	 * The int travels as a string, e.g. 5 becomes "5", and ReportHandler parses it back with
	 * Integer.parseInt as an ITEM_COUNT added to the generic report.
	 */
	public static DataReportKit recordIntValue(int id, int value) {
		if (!enabledFlag.get()) {
			return instance;
		}
		if (handler != null) {
			// 88: event message
			Message msg = handler.obtainMessage(88, new ReportItem(
					id, value + "", ReportItem.ITEM_COUNT));
			sendGenericMessage(msg);
		}
		return instance;
	}

	public static DataReportKit recordIntValueIf(boolean condition, int id,
			int value, String label) {
		if (condition) {
			recordIntValue(id, value);
		}
		return instance;
	}

	/**
	 * Null or empty values are dropped without posting anything.
	 */
	public static DataReportKit recordStringValue(int id, String value) {
		if (!enabledFlag.get()) {
			return instance;
		}
		if (handler != null && !TextUtils.isEmpty(value)) {

			Message msg = handler.obtainMessage(88, new ReportItem(
					id, value, ReportItem.ITEM_EVENT));
			sendGenericMessage(msg);
		}
		return instance;
	}

	public static DataReportKit recordText(int id, String value) {
		return recordStringValue(id, value);
	}

	/**
	 * Posts an append item even when value is null or empty; recordIncrementIfNotEmpty is the
	 * variant that skips those.
	 */
	public static DataReportKit recordIncrement(int id, String value) {
		if (!enabledFlag.get()) {
			return instance;
		}
		if (handler != null) {
			Message msg = handler.obtainMessage(88, new ReportItem(
					id, value, ReportItem.ITEM_APPEND_VALUE));
			sendGenericMessage(msg);
		}
		return instance;
	}

	public static DataReportKit recordIncrementIfNotEmpty(int id, String value) {
		if (!enabledFlag.get()) {
			return instance;
		}
		if (handler != null && !TextUtils.isEmpty(value)) {
			Message msg = handler.obtainMessage(88, new ReportItem(
					id, value, ReportItem.ITEM_APPEND_VALUE));
			sendGenericMessage(msg);
		}
		return instance;
	}

	/**
	 * Carries the key and value in the Bundle instead of a ReportItem; case 99 adds them to the
	 * generic report as a plain parameter.
	 */
	public static DataReportKit recordGeneric(String key, String value) {
		if (handler != null && !TextUtils.isEmpty(key)
				&& !TextUtils.isEmpty(value)) {
			// 99: generic parameter message
			Message msg = handler.obtainMessage(99);
			Bundle data = new Bundle();
			data.putString(purposeKey, "generic");
			data.putString(paramNameKey, key);
			data.putString(paramValueKey, value);
			msg.setData(data);
			handler.sendMessage(msg);
		}
		return instance;
	}

	/**
	 * Callers must have checked handler for null first; the Bundle only tags the purpose, and the
	 * item itself rides in msg.obj.
	 */
	private static void sendGenericMessage(Message msg) {
		Bundle data = new Bundle();
		data.putString(purposeKey, "generic");
		msg.setData(data);
		handler.sendMessage(msg);

	}
	public static void setEnabled(boolean enable){
		enabledFlag.set(enable);
	}

	/**
	 * The dev flag selects the host, and uu selects the query: true gives "?ty=uu&enc=2&bt=1",
	 * false gives "?ty=act&enc=2&bt=1".
	 */
	static String getReportUrl(boolean uu) {
		String baseUrl;
		if (devServerEnabled) {
			baseUrl = "http://dev.report.example:8888/cgi-bin-py/ad_sdk.cgi";
		} else {
			baseUrl = "http://sync.report.example/cgi-bin-py/ad_sdk.cgi";
		}
		return uu ? baseUrl + "?ty=uu&enc=2&bt=1" : baseUrl + "?ty=act&enc=2&bt=1";
	}

	/**
	 * Throttles offline uploads to at most one every 30 s; the timestamp is updated before the
	 * task is queued, so a failing task still uses up the window.
	 */
	public static void reportOfflineIfDue(Context context) {
		if ((System.currentTimeMillis() - lastAccessTime) > 30000) {
			lastAccessTime = System.currentTimeMillis();
			reportOfflineData(context);
		}

	}

	static void logDebug(String tag, String msg) {
		if (debugEnabled) {
			Log.d(tag, msg);
		}
	}

	static String getLogPrefix() {
		String name = sdkNameOverride;
		return TextUtils.isEmpty(name) ? sdkName : name;
	}

	public static void scheduleReport() {

		// Reads the stored gap only while it still holds the sentinel; a stored value of exactly
		// 10 would be read again on each call.
		if (reportGap == 10) {
			reportGap = DeviceIdHelper.getStoredInt(context, "report_gap", 120);
		}
		Log.d("DataReportKit", "report grap = " + reportGap);
		// 66: send collected reports
		if (handler != null && !handler.hasMessages(66)) {
			// The gap is in seconds, so the default 120 gives a 120,000 ms delay; the hasMessages
			// check keeps a single pending send.
			handler.sendMessageDelayed(handler.obtainMessage(66), reportGap * 1000);
		}
	}

	private static void reportOfflineData(Context context) {
		logDebug("DataReportKit", "enter report offline data");
		try {
			workExecutor.execute(new OfflineReportTask(context));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * init holds this monitor while calling start(), so run cannot reach its synchronized
	 * notifyAll until wait() releases the lock, and the notification cannot be lost.
	 */
	private synchronized void waitForStart() {
		try {
			wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d("devuser", "waitThreadStart : " + System.currentTimeMillis());
	}

	/**
	 * Records the "uu" event and arms a send; lastReportTime restarts the 3 h (or 1 min in debug)
	 * interval checked by case 55.
	 */
	static void reportUu() {
		recordStringValue(DataReport.immediateEventId, "uu");
		scheduleReport();
		lastReportTime = System.currentTimeMillis();
	}

	/**
	 * Runs at most once: a second call, or any call with a null context, returns before touching
	 * any state. Each device field is filled only while it is empty, so values assigned earlier
	 * take precedence.
	 */
	public final synchronized void init(Context context, final String appId,
			ParamTransformer paramTransformer, String sdkName) {
		Log.d("DataReportKit", "enter init");

		if (DataReportKit.context != null || context == null) {
			return;
		}
		Log.d("DataReportKit", "==do init==");
		DataReportKit.context = context.getApplicationContext();
		DataReportKit.sdkName = sdkName;

		this.paramTransformer = paramTransformer;
		if (TextUtils.isEmpty(DataReportKit.appId))
			DataReportKit.appId = appId;
		if (TextUtils.isEmpty(DataReportKit.packageName))
			DataReportKit.packageName = DataReportKit.context.getPackageName();

		/** 读取配置文件 */

		try {
			ApplicationInfo info = DataReportKit.context.getPackageManager()
					.getApplicationInfo(DataReportKit.context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (TextUtils.isEmpty(license))
				license = info.metaData.getString("MbvLicense");
			// The assignment inside the condition tries "MbvProduction" first and falls back to
			// "MbvAppKey" only when that is empty.
			if (TextUtils.isEmpty(productionKey)
					&& TextUtils.isEmpty(productionKey = info.metaData
							.getString("MbvProduction"))) {
				productionKey = info.metaData.getString("MbvAppKey");
			}

			// Skipped when the package lookup throws, which leaves deviceId empty.
			deviceId = DeviceUtils.getDeviceToken(DataReportKit.context);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(DataReportKit.versionCode)) {
			try {
				PackageInfo pkg = DataReportKit.context.getPackageManager()
						.getPackageInfo(DataReportKit.context.getPackageName(),
								0);
				DataReportKit.versionCode = pkg.versionCode + "";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				DataReportKit.versionCode = "unknown";
			}
		}

		if (TextUtils.isEmpty(DataReportKit.macAddress))
			DataReportKit.macAddress = DeviceUtils
					.getMacAddress(DataReportKit.context);

		if (TextUtils.isEmpty(DataReportKit.androidId))
			DataReportKit.androidId = DeviceUtils
					.getAndroidId(DataReportKit.context);
		if (TextUtils.isEmpty(DataReportKit.osVersion))
			DataReportKit.osVersion = Build.VERSION.RELEASE;
		if (TextUtils.isEmpty(DataReportKit.sdkVersion))
			DataReportKit.sdkVersion = Build.VERSION.SDK;
		if (TextUtils.isEmpty(DataReportKit.brand))
			DataReportKit.brand = Build.BRAND;
		if (TextUtils.isEmpty(DataReportKit.model))
			DataReportKit.model = Build.MODEL;
		if (TextUtils.isEmpty(DataReportKit.resolution))
			DataReportKit.resolution = DeviceUtils
					.getResolution(DataReportKit.context);
		if (TextUtils.isEmpty(DataReportKit.hardwareId))
			DataReportKit.hardwareId = DeviceUtils.getHardwareId();
		if (TextUtils.isEmpty(DataReportKit.carrier))
			DataReportKit.carrier = DeviceUtils
					.getCarrier(DataReportKit.context);
		if (TextUtils.isEmpty(DataReportKit.networkOperator))
			DataReportKit.networkOperator = DeviceUtils
					.getNetworkOperator(DataReportKit.context);
		if (TextUtils.isEmpty(DataReportKit.countryCode))
			DataReportKit.countryCode = DeviceUtils
					.getCountryCode(DataReportKit.context);
		if (TextUtils.isEmpty(DataReportKit.language))
			DataReportKit.language = Locale.getDefault().getLanguage();
		if (TextUtils.isEmpty(DataReportKit.ram))
			DataReportKit.ram = DeviceUtils.getTotalMemory(DataReportKit.context);
		// Order matters: handler is null until run executes, so reportUu and scheduleUuCheck would
		// silently do nothing if called before waitForStart returns.
		start();
		waitForStart();
		reportUu();
		scheduleUuCheck();
		reportOfflineData(context);
	}

	@Override
	public final void run() {
		Looper.prepare();
		handler = new ReportHandler(this);
		synchronized (this) {
			notifyAll();
		}
		Looper.loop();
	}

	/**
	 * Creates the "generic" report lazily; the transformer and the SDKName parameter are applied
	 * only when the report is created and a transformer was given.
	 */
	final DataReport getGenericReport() {
		Log.d("DataReportKit", "handler count = " + reports.size());
		DataReport report = null;
		String purpose = "generic";
		if (reports.containsKey(purpose)) {
			report = reports.get(purpose);
		} else {
			if (reports.containsKey("generic")) {
				report = reports.get("generic");
			} else {
				report = new DataReport(purpose);
				if (paramTransformer != null) {
					paramTransformer.transform(report);
					report.addParam("SDKName", sdkName);
				}
				reports.put(purpose, report);
			}
		}
		return report;
	}
}

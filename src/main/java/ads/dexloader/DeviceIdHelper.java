package ads.dexloader;

import android.content.Context;

final class DeviceIdHelper {

	/** The int stored under key in the kit's "aps" preferences, else defaultValue. */
	static int getStoredInt(Context context, String key, int defaultValue) {
		return context.getSharedPreferences("aps", Context.MODE_PRIVATE).getInt(key, defaultValue);
	}
}

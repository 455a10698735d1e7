/*
 * Waits 15 s, then, if the network is up, loads every cached report and sends each one; an
 * interrupt during the sleep ends the task without sending.
 */
package ads.dexloader;

import android.content.Context;

final class OfflineReportTask implements Runnable {
	private Context context;

	OfflineReportTask(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(15000);
			if (DeviceUtils.isNetworkAvailable(context)) {
				DataReport[] reports = DataReport.loadCachedReports(context);
				DataReportKit.logDebug("DataReportKit", "offline report count = "
						+ reports.length);
				if (reports != null && reports.length > 0) {
					for (DataReport report : reports) {
						report.send();
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}

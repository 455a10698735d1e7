package ads.dexloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

/**
 * Runs on the DataReportKit looper thread and dispatches by msg.what: 99 adds a parameter, 88 adds
 * an event item, 66 sends every stored report, and 55 checks whether a uu report is due. The 88
 * and 55 cases each re-arm the uu timer, and 88 also arms a send when none is pending.
 */
final class ReportHandler extends Handler {

	private DataReportKit owner;

	ReportHandler(DataReportKit owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 99: { // generic parameter
			if (msg == null) {
				return;
			}
			Bundle data = msg.getData();
			String key = data.getString(DataReportKit.paramNameKey);
			String value = data.getString(
					DataReportKit.paramValueKey);
			owner.getGenericReport().addParam(key, value);

		}
			break;
		case 66: { // send collected reports
			if (msg == null) {
				return;
			}

			// Each report is sent but stays in the map, so later events keep merging into the same
			// generic report.
			Iterator<Map.Entry<String, DataReport>> iter = owner.reports.entrySet().iterator();

			DataReportKit.logDebug("DataReportKit", "handlerList size = "
					+ owner.reports.size());

			while (iter.hasNext()) {
				Map.Entry<String, DataReport> entry = iter.next();
				DataReport report = entry.getValue();
				report.send();
			}
		}
			break;
		case 88: { // event
			if (msg == null) {
				owner.scheduleUuCheck();
				return;
			}
			DataReport report = owner.getGenericReport();

			ReportItem item = (ReportItem) msg.obj;

			boolean handled = true;
			switch (item.type) {
			case ReportItem.ITEM_COUNT:
				// A value that is not a numeric string would throw here on the looper thread;
				// recordIntValue always supplies one.
				report.addCount(item.eventId,
						Integer.parseInt(item.value));
				break;
			case ReportItem.ITEM_EVENT:
				report.addEvent(item.eventId, item.value);
				break;
			case ReportItem.ITEM_APPEND_VALUE:
				report.appendValue(item.eventId, item.value);
				break;
			default:
				handled = false;
				break;
			}
			if (handled) {
				DataReportKit.logDebug("DataReportKit", "id = " + item.eventId
						+ ", value = " + item.value);
			}
			if (DataReportKit.handler != null
					&& !DataReportKit.handler.hasMessages(66)) {
				DataReportKit.scheduleReport();
			}

			owner.scheduleUuCheck();
			break;
		}
		case 55: { // periodic uu check
			long reportUUGap = 3 * 3600 * 1000;
			if (DataReportKit.debugEnabled) {
				reportUUGap = 1 * 60 * 1000;
				Log.d("DataReportKit", "reportUUGap = 1M");
			} else {
				Log.d("DataReportKit", "reportUUGap = 3H");
			}
			// With non-debug timings the check runs every 30 min against a 3 h gap, so a uu report
			// goes out between 3 h and about 3.5 h after the previous one.
			if (System.currentTimeMillis() - DataReportKit.lastReportTime > reportUUGap) {
				DataReportKit.reportUu();
			}
			owner.scheduleUuCheck();

			break;
		}
		}
	}
}

/*
 * Builds one analytics report as shared device and app parameters plus per-event items, and sends
 * it as JSON or caches it on disk. Callers create a report, add items with addCount, addEvent or
 * appendValue, then call send. send captures a Java-serialized copy of the whole object and a JSON
 * string built from it, hands both to a ReportTask when the network is up, and otherwise writes
 * the serialized copy to a private file. loadCachedReports reads those files back into DataReport
 * objects and deletes each one it restores. Device values come from static fields of
 * DataReportKit, which must be filled before the constructor runs.
 */
package ads.dexloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DataReport implements Serializable {

    /**
     * Static, so it is not serialized and is shared by all reports; an event with this id triggers
     * the separate immediate send path in addEvent.
     */
    static int immediateEventId = 10000;
    /**
     * Top-level JSON fields, written as flat string pairs; addParam overwrites any entry with the
     * same key.
     */
    private HashMap<String, String> params = new HashMap<String, String>(20);
    private boolean immediate = false;
    /**
     * Keyed as "T" plus the event id, so each id holds at most one item and its type is set by
     * whichever add method created it.
     */
    private HashMap<String, ReportItem> items = new HashMap<String, ReportItem>();
    /**
     * Sent as "rpt_pps"; the constructor replaces a null or empty purpose with "generic".
     */
    private String rptPps = "generic";

    public DataReport(String purpose) {
        if (!TextUtils.isEmpty(purpose)) {
            this.rptPps = purpose;
        } else {
            this.rptPps = "generic";
        }
        //添加公有字段
        params.put("GUID", DataReportKit.androidId);
        // Values are copied when the report is built, so later changes to DataReportKit fields do
        // not reach reports that already exist.
        params.put("License", DataReportKit.license);
        params.put("ProName", DataReportKit.productionKey);
        params.put("Cha", DataReportKit.appId);
        params.put("HostPacket", DataReportKit.packageName);
        params.put("Ver", DataReportKit.versionCode);
        params.put("Country", DataReportKit.countryCode);
        params.put("Language", DataReportKit.language);
        params.put("OsVersion", DataReportKit.osVersion);
        params.put("OsSDKVersion", DataReportKit.sdkVersion);
        params.put("Brand", DataReportKit.brand);
        params.put("Model", DataReportKit.model);
        params.put("Screen", DataReportKit.resolution);
        params.put("Ram", DataReportKit.ram);
        params.put("Mccmmc", DataReportKit.networkOperator);
        params.put("Cpu", DataReportKit.hardwareId);
        params.put("IMEI", DataReportKit.deviceId);
        // The flag defaults to true, so only the first report built after the preference is
        // cleared sees true. It then stores false, and every later report sends Active "0".
        SharedPreferences sharedPreferences = DataReportKit.context.getSharedPreferences("aps", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("apsisfs", true)) {
            SharedPreferences.Editor editor = DataReportKit.context.getSharedPreferences("aps", Context.MODE_PRIVATE).edit();
            editor.putBoolean("apsisfs", false);
            editor.commit();
            // activeFlag is static on DataReportKit, so this also changes the value that reports
            // built later will read.
            DataReportKit.activeFlag = "1";
            DataReportKit.logDebug("DataReportKit", "is first call report Active Flag = 1");
        } else {
            DataReportKit.activeFlag = "0";
            DataReportKit.logDebug("DataReportKit", "is not first call report Active Flag = 0");
        }
        params.put("Active", DataReportKit.activeFlag);
    }

    /**
     * 将已序列化的日志写入文件
     *
     * @param logStream 保存日志的内存流
     */
    final void saveStream(ByteArrayOutputStream logStream) {
        //在本地保存日志
        if (logStream != null) {
            try {
                // Starts with "L-" plus the log prefix and ends with ".log", which is the pattern
                // LogFileFilter matches. The timestamp and random number keep file names distinct.
                String fileName = "L-" + DataReportKit.getLogPrefix() + "-" + System.currentTimeMillis()
                        + "-" + Math.abs(DataReportKit.random.nextInt()) + ".log";
                // MODE_PRIVATE puts the file in the app's files directory, which is where
                // loadCachedReports looks.
                FileOutputStream fos = DataReportKit.context.openFileOutput(fileName, Context.MODE_PRIVATE);
                if (fos != null) {
                    try {
                        logStream.writeTo(fos);
                    } finally {
                        fos.close();
                    }
                }
                // Closing a ByteArrayOutputStream has no effect, so the same stream could still be
                // read afterwards.
                logStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取本地已保存的日志，并删除已成功读取的日志文件
     *
     * @param context - 系统上下文环境
     * @return - 已成功读取的日志
     */
    static synchronized DataReport[] loadCachedReports(Context context) {
        // Starts as an empty array, so callers get a zero-length result rather than null when
        // nothing loads.
        DataReport[] cachedLogs = {};
        ArrayList<DataReport> loadList = new ArrayList<DataReport>();
        File packageDir = new File(context.getFilesDir().getAbsolutePath());
        // Only files accepted by LogFileFilter are opened, so other files in the directory are
        // never read or deleted.
        String[] fileNames = packageDir.list(new LogFileFilter());
        for (String fileName : fileNames) {
            ObjectInputStream ois = null;
            FileInputStream fis = null;
            try {
                fis = context.openFileInput(fileName);
                ois = new ObjectInputStream(fis);
                Object object = ois.readObject();
                // A file is deleted only after it yields a DataReport; files that fail to read or
                // hold another type stay on disk and are retried on every later call.
                if (object instanceof DataReport) {
                    loadList.add((DataReport) object);
                    try {
                        // The stream is closed before the delete; the finally block closes it
                        // again, which is harmless for an already closed stream.
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    String filePath = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
                    new File(filePath).delete();
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (OptionalDataException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing the ObjectInputStream also closes the FileInputStream it wraps, so fis
                // is closed directly only when the object stream was never created.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (loadList.size() > 0) {
            cachedLogs = new DataReport[loadList.size()];
            loadList.toArray(cachedLogs);
        }
        return cachedLogs;
    }

    /**
     * Writes the full object, including params, items, immediate and rptPps, so a restored report
     * keeps the items it had at send time. On IOException it returns whatever bytes were already
     * written.
     */
    private ByteArrayOutputStream serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 8);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(this);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos;
    }

    private String buildJson() {
        String strJson = "";
        JSONObject jsonRoot = new JSONObject();
        try {
            // Without a non-empty HostPacket the thrown Exception is caught below and the method
            // returns "", which send treats as a failed report.
            boolean ok = params.keySet().contains("HostPacket");
            boolean hostPkgOk;
            if (ok) {
                hostPkgOk = !TextUtils.isEmpty(params.get("HostPacket"));
            } else {
                hostPkgOk = false;
            }
            if (!hostPkgOk) {
                throw new Exception("HostPacket must be contained in report param list");
            } else {
                Set<Map.Entry<String, String>> paramEntries = params.entrySet();
                // Params go first, so an item or "rpt_pps" key with the same name replaces the
                // param value in the JSON.
                for (Map.Entry<String, String> paramEntry : paramEntries) {
                    jsonRoot.put(paramEntry.getKey(), paramEntry.getValue());
                }
                if (!TextUtils.isEmpty(this.rptPps)) {
                    jsonRoot.put("rpt_pps", this.rptPps);
                }
                Set<Map.Entry<String, ReportItem>> itemEntries = items.entrySet();
                for (Map.Entry<String, ReportItem> itemEntry : itemEntries) {
                    ReportItem reportItem = itemEntry.getValue();
                    String itemKey = itemEntry.getKey();
                    // For example, a count item with id 5 and value "3" becomes the key "T5" with
                    // the object {"t":1,"v":"3"}.
                    JSONObject tempObj = reportItem.toJson();
                    jsonRoot.put(itemKey, tempObj);
                    DataReportKit.logDebug("DPK_QA", itemKey + " : " + tempObj.toString());
                }
                strJson = jsonRoot.toString();
                return strJson;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DataReportKit.logDebug("DataReportKit", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strJson;
    }

    /**
     * 发送日志
     */
    public final DataReport send() {
        // 如果不存在日志内容，则直接返回
        // 如果没有HostPacket，则不发送
        if (items.size() > 0) {
            // Serialized before JSON building and before items.clear(), so the cached or retried
            // copy still holds every pending item.
            ByteArrayOutputStream logStream = serialize();
            String strJson = buildJson();
            // An empty string means HostPacket was missing or JSON building failed; the items are
            // then dropped without being sent or saved.
            if (!TextUtils.isEmpty(strJson)) {
                DataReportKit.logDebug("DataReportKit", "will report : " + strJson);
                // Read into a local at call time, so the flag the task gets is not changed when
                // addEvent resets the field afterwards.
                boolean immediate = this.immediate;
                byte[] encodedData = DeviceUtils.encode(strJson);
                // 是否网络通畅
                boolean netWorkUseful = DeviceUtils.isNetworkAvailable(DataReportKit.context);
                if (netWorkUseful) {
                    // 执行日志发送
                    DataReportKit.workExecutor.execute(new ReportTask(this, logStream, encodedData, immediate));
                } else {
                    try {
                        // 在本地保存的日志
                        saveStream(logStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DataReportKit.logDebug("DataReportKit", "saveStreamData failed");
                    }
                }
            } else {
                DataReportKit.logDebug("DataReportKit", "report failed, strJson is empty");
            }
            // Items are cleared on every path, including an empty JSON, while params are kept for
            // the next send on this object.
            items.clear();
        }
        return this;
    }

    /**
     * 添加通用公共参数
     *
     * @param key   - 参数名称
     * @param value - 参数值
     * @return - 当前日志对象引用
     */
    public final DataReport addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * 根据事件的id，添加事件的次数
     *
     * @param eventCode - 事件ID
     * @param count     - 添加事件的次数
     */
    public final void addCount(int eventCode, int count) {
        String itemKey = "T" + eventCode;
        if (items.containsKey(itemKey)) {
            ReportItem item = items.get(itemKey);
            try {
                // Sums as int, for example an existing "3" plus count 2 stores "5". If the stored
                // value is not a number, as in an event item, it stays unchanged and only a log
                // line is written. The item keeps its original type.
                item.value = "" + (Integer.parseInt(item.value) + count);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                DataReportKit.logDebug("DataReportKit", "addCountItem exception");
            }
        } else {
            // A new count item stores the count as text, so the first call with count 4 gives "4".
            ReportItem item = new ReportItem(eventCode, "" + count, ReportItem.ITEM_COUNT);
            items.put("T" + eventCode, item);
        }
    }

    /**
     * 添加事件
     *
     * @param eventCode - 事件ID
     * @param value     - 事件的内容
     */
    public final void addEvent(int eventCode, String value) {
        // The pending items go out first in a normal send. The immediate event is then sent alone
        // with immediate set to true, which selects the report URL, and the flag is reset so later
        // sends use the normal URL.
        if (eventCode == immediateEventId) {
            send();
            immediate = true;
            ReportItem item = new ReportItem(eventCode, value, ReportItem.ITEM_EVENT);
            items.put("T" + eventCode, item);
            send();
            immediate = false;
            return;
        }
        ReportItem item = new ReportItem(eventCode, value, ReportItem.ITEM_EVENT);
        // Replaces any earlier item with the same id, whatever its type, so only the last value
        // added is kept.
        items.put("T" + eventCode, item);
    }

    /**
     * 添加appendValue事件，带有重复记录的事件，value用^分隔每条记录
     *
     * @param eventCode - 事件ID
     * @param value     - 事件内容
     */
    public final void appendValue(int eventCode, String value) {
        String itemKey = "T" + eventCode;
        if (items.containsKey(itemKey)) {
            ReportItem item = items.get(itemKey);
            if (item != null) {
                // Appends even when the existing item is a count or event item. For example, "a"
                // followed by "b" becomes "a^b", which toJson sends as ["a","b"] only if the
                // item's type is ITEM_APPEND_VALUE.
                item.appendItem(value);
            }
            items.put("T" + eventCode, item);
        } else {
            ReportItem item = new ReportItem(eventCode, value, ReportItem.ITEM_APPEND_VALUE);
            items.put("T" + eventCode, item);
        }
    }

}

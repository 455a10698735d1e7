/*
 * Uploads one report's encoded payload to the report URL in a POST request, tried up to three
 * times. If no attempt returns HTTP 200, or the payload is null, it writes the serialized report
 * to a cache file through the owning DataReport's saveStream, so loadCachedReports can restore it
 * later. It runs on DataReportKit's executor after DataReport.send has built both the payload and
 * the stream.
 */
package ads.dexloader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

final class ReportTask implements Runnable {

    private DataReport owner;
    private ByteArrayOutputStream logStream;
    /**
     * Sent as the request body as given; it is not changed here.
     */
    private byte[] payload;
    /**
     * Chooses which URL DataReportKit.getReportUrl returns for this upload.
     */
    private boolean immediate;

    ReportTask(DataReport owner, ByteArrayOutputStream logStream, byte[] encodedData, boolean immediate) {
        this.owner = owner;
        this.logStream = logStream;
        this.payload = encodedData;
        this.immediate = immediate;
    }

    @Override
    public final void run() {
        DataOutputStream dos = null;
        boolean succeedOnServer = false;
        try {
            if (payload != null) {
                int tryTimes = 3;
                DataReportKit.logDebug("DataReportKit", "buu = " + immediate);
                String txUrl = DataReportKit.getReportUrl(immediate);
                DataReportKit.logDebug("DataReportKit", "drp url = " + txUrl);
                // The post-decrement allows three passes, logging 2, 1 and 0. A non-200 response
                // moves on to the next pass, but an exception leaves the loop at once with no
                // further tries.
                while (tryTimes-- > 0) {
                    DataReportKit.logDebug("DataReportKit", "send data tryTimes = " + tryTimes);
                    HttpURLConnection httpCnn = (HttpURLConnection) new URL(txUrl).openConnection();
                    httpCnn.setConnectTimeout(5000);
                    httpCnn.setReadTimeout(5000);
                    httpCnn.setDoInput(true);
                    httpCnn.setDoOutput(true);
                    httpCnn.setUseCaches(false);
                    httpCnn.setRequestMethod("POST");
                    httpCnn.setRequestProperty("encoding", "UTF-8");
                    dos = new DataOutputStream(httpCnn.getOutputStream());
                    dos.write(payload, 0, payload.length);
                    dos.flush();
                    dos.close();
                    // Cleared so the finally block does not close a stream that is already closed.
                    dos = null;
                    // Reading the response code is what completes the request; the response body
                    // is never read.
                    int responseCode = httpCnn.getResponseCode();
                    httpCnn.disconnect();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        DataReportKit.logDebug("DataReportKit", "post data success");
                        succeedOnServer = true;
                        break;
                    }
                }
            } else {
                succeedOnServer = false;
                DataReportKit.logDebug("DataReportKit", "reportImpl data is null");
            }
        } catch (ProtocolException e) {
            // 协议错误
            e.printStackTrace();
        } catch (MalformedURLException e) {
            // URL无效
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Covers an exception thrown between opening the output stream and closing it.
                if (dos != null) {
                    dos.close();
                }
                // 没有发送成功，则将其写入文件
                if (!succeedOnServer) {
                    // Also runs for a null payload, so that report is cached on disk even though
                    // it had nothing to send.
                    owner.saveStream(logStream);
                    DataReportKit.logDebug("DataReportKit", "post data failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                DataReportKit.logDebug("DataReportKit", "finally exception");
            }
        }
    }

}

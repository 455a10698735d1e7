/*
 * Picks out the report cache files written by DataReport.saveStream by their "L-" and log-prefix
 * start and their "log" ending.
 */
package ads.dexloader;

import java.io.File;
import java.io.FilenameFilter;

final class LogFileFilter implements FilenameFilter {

    @Override
    public final boolean accept(File file, String fileName) {
        return fileName.startsWith("L-" + DataReportKit.getLogPrefix())
                && fileName.endsWith("log");
    }
}

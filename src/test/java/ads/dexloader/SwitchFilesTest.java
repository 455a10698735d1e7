/*
 * A single test that prepares the device before HostApp.start, so that init finds two marker files
 * on external storage and a gap of 30 stored under "report_gap". It runs in a JVM of its own
 * because the kit is initialised only once per JVM.
 */
package ads.dexloader;

import static ads.dexloader.HostApp.advance;
import static ads.dexloader.HostApp.await;
import static ads.dexloader.HostApp.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A host whose device has both switch files, a stored report gap and only MbvAppKey (a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class SwitchFilesTest {

	@Test
	public void devServerDebugIntervalsStoredGapAndAppKey() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// The storage root must exist in Robolectric before the files can be created in it.
		root.mkdirs();
		new File(root, "55555555").createNewFile();
		new File(root, "00000000").createNewFile();
		RuntimeEnvironment.getApplication().getSharedPreferences("aps", Context.MODE_PRIVATE).edit()
				.putInt("report_gap", 30).commit();
		HostApp.start("http://dev.report.example:8888/cgi-bin-py/ad_sdk.cgi",
				HostApp.metaData("MbvLicense", "lic1", "MbvAppKey", "key1"), null);
		// With no MbvProduction, ProName takes the MbvAppKey value.
		assertEquals("key1", HostApp.uu.getString("ProName"));

		DataReportKit.recordEvent(1);
		// The stored gap of 30 s replaces the default, so nothing is sent at 29 s and T1 arrives
		// by 31 s.
		advance(Duration.ofSeconds(29));
		assertNull(posted("act", "T1", 1000));
		advance(Duration.ofSeconds(2));
		await("act", "T1");

		// Two minutes ago is enough for uu to go out within 31 s here, unlike the two hours that
		// sent nothing in the default setup.
		DataReportKit.lastReportTime = System.currentTimeMillis() - 2 * 60 * 1000;
		advance(Duration.ofSeconds(31));
		await("uu", "T10000");
	}
}

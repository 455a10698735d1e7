/*
 * Robolectric tests that drive DataReportKit through its static record calls and check what
 * reaches the local ReportServer through HostApp. HostApp.start runs only once per JVM from
 * @Before, so every test shares one initialised kit, the uu report init posted, and the proxy
 * settings. The tests move the fake clock with advance so the kit's handler fires its due reports.
 * They then poll the server queue with posted or await, which remove a matched line so that each
 * report is consumed only once. Pending records go out together on ?ty=act after a gap of about
 * two minutes, and uu reports go out on ?ty=uu.
 */
package ads.dexloader;

import static ads.dexloader.HostApp.advance;
import static ads.dexloader.HostApp.await;
import static ads.dexloader.HostApp.posted;
import static ads.dexloader.HostApp.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class DataReportKitTest {
	/**
	 * One second past the two-minute gap, which the 119 s and 121 s steps of the count test
	 * bracket.
	 */
	static final Duration GAP = Duration.ofSeconds(121);

	@Before
	public void startHost() throws Exception {
		// The metaData bundle plays the host manifest, and the transformer adds HostParam to the
		// generic report, which the first test expects as "hp1".
		HostApp.start("http://sync.report.example/cgi-bin-py/ad_sdk.cgi",
				HostApp.metaData("MbvLicense", "lic1", "MbvProduction", "prod1", "MbvAppKey", "key1"),
				report -> report.addParam("HostParam", "hp1"));
	}

	@Test
	public void initPostsUuWithHostAndDeviceFields() throws Exception {
		JSONObject r = HostApp.uu;
		// The uu report carries itself as item T10000, with type 2 and the text "uu".
		assertEquals("{\"t\":2,\"v\":\"uu\"}", r.getJSONObject("T10000").toString());
		// Pairs of field name and expected value, where imei1, aid1, 46000 and 2048 come from the
		// shadows that HostApp.start set.
		String[] expected = { "License", "lic1", "ProName", "prod1", "Cha", "cha1",
				"HostPacket", DataReportKit.context.getPackageName(), "GUID", "aid1", "IMEI", "imei1",
				"Mccmmc", "46000", "Ram", "2048", "Language", Locale.getDefault().getLanguage(),
				"Country", Locale.getDefault().getCountry(), "OsSDKVersion", "" + Build.VERSION.SDK_INT,
				"Brand", Build.BRAND, "Model", Build.MODEL, "Cpu", Build.HARDWARE,
				"Active", "1", "HostParam", "hp1", "SDKName", "sdk", "rpt_pps", "generic" };
		for (int i = 0; i < expected.length; i += 2) {
			assertEquals(expected[i], expected[i + 1], r.getString(expected[i]));
		}
		// The screen size depends on the Robolectric display, so only its WxH shape is checked.
		assertTrue(r.getString("Screen").matches("\\d+x\\d+"));
		assertTrue(r.has("Ver") && r.has("OsVersion"));
	}

	@Test
	public void countedEventsSumAndGoOutAfterTheGap() throws Exception {
		// The calls for id 1 add 1, 1, 1, 5 and 2, while the two false conditions add nothing, so
		// T1 sums to 10.
		DataReportKit.recordEvent(1);
		DataReportKit.recordEventIf(true, 1);
		DataReportKit.recordEventIf(false, 1);
		DataReportKit.recordEventLabeled(1, "label");
		DataReportKit.recordIntValue(1, 5);
		DataReportKit.recordIntValueIf(true, 1, 2, "label");
		DataReportKit.recordIntValueIf(false, 1, 100, "label");
		advance(Duration.ofSeconds(119));
		// At 119 s the gap has not passed, so no T1 may arrive within a second.
		assertNull(posted("act", "T1", 1000));
		advance(Duration.ofSeconds(2));
		// Type 1 marks a count, and its value is the sum written as a string.
		assertEquals("{\"t\":1,\"v\":\"10\"}", await("act", "T1").getJSONObject("T1").toString());
	}

	@Test
	public void textValuesIgnoreEmptyAndTheImmediateIdGoesAlone() throws Exception {
		DataReportKit.recordStringValue(2, "text");
		// Empty text is ignored, so T3 never appears.
		DataReportKit.recordText(3, "");
		// The immediate id is not kept with the pending act items but goes out in a uu report of
		// its own.
		DataReportKit.recordText(DataReport.immediateEventId, "now");
		JSONObject pending = await("act", "T2");
		assertEquals("{\"t\":2,\"v\":\"text\"}", pending.getJSONObject("T2").toString());
		assertFalse(pending.has("T3") || pending.has("T10000"));
		JSONObject alone = await("uu", "T10000");
		assertEquals("now", alone.getJSONObject("T10000").getString("v"));
		assertFalse(alone.has("T2"));
	}

	@Test
	public void incrementsAppendInCallOrder() throws Exception {
		DataReportKit.recordIncrement(4, "a");
		// The empty string is skipped, so the list holds three values in call order.
		DataReportKit.recordIncrementIfNotEmpty(4, "");
		DataReportKit.recordIncrementIfNotEmpty(4, "b");
		DataReportKit.recordIncrement(4, "c");
		advance(GAP);
		// Type 3 marks an appended list.
		assertEquals("{\"t\":3,\"v\":[\"a\",\"b\",\"c\"]}", await("act", "T4").getJSONObject("T4").toString());
	}

	@Test
	public void genericParamGoesOutAndDisabledCallsAreDropped() throws Exception {
		// A generic param becomes a top-level key of the report rather than a T item.
		DataReportKit.recordGeneric("key5", "value5");
		// Calls made while the kit is disabled are dropped, not held for later, so T6, T7 and T8
		// never appear.
		DataReportKit.setEnabled(false);
		DataReportKit.recordEvent(6);
		DataReportKit.recordText(7, "x");
		DataReportKit.recordIncrement(8, "y");
		DataReportKit.setEnabled(true);
		DataReportKit.recordEvent(9);
		advance(GAP);
		JSONObject r = await("act", "T9");
		assertEquals("value5", r.getString("key5"));
		assertFalse(r.has("T6") || r.has("T7") || r.has("T8"));
	}

	@Test
	public void offlineReportIsSavedThenResentWhenTheNetworkIsBack() throws Exception {
		Context context = DataReportKit.context;
		ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
		ShadowConnectivityManager network = shadowOf(connectivity);
		NetworkInfo up = connectivity.getActiveNetworkInfo();
		// Earlier tests may have left files behind, so only the files added after this snapshot
		// are counted.
		Set<String> before = saved();
		// With no active network, isNetworkAvailable is false, so the due report is written to a
		// file instead of posted.
		network.setActiveNetworkInfo(null);
		DataReportKit.recordEvent(11);
		advance(GAP);
		Set<String> newFiles = difference(saved(), before);
		assertEquals(1, newFiles.size());
		// The saved name starts with "L-sdk-", which carries the SDK name "sdk" passed to init.
		assertTrue(newFiles.iterator().next().startsWith("L-sdk-"));
		// A file that matches the naming but holds no report, so the test can show that the resend
		// leaves it in place.
		try (FileOutputStream junk = context.openFileOutput("L-sdk-junk.log", Context.MODE_PRIVATE)) {
			junk.write("not a report".getBytes());
		}

		// init's own resend runs 15 s after init: it passes with no network, so the resend is reportOfflineIfDue's
		Thread.sleep(Math.max(0, HostApp.started + 20000 - System.currentTimeMillis()));
		network.setActiveNetworkInfo(up);
		JSONObject resent = null;
		// Up to 120 tries of 500 ms each, because a single reportOfflineIfDue call may not resend.
		for (int i = 0; i < 120 && resent == null; i++) {
			DataReportKit.reportOfflineIfDue(context);
			resent = posted("act", "T11", 500);
		}
		assertEquals("1", resent.getJSONObject("T11").getString("v"));
		// The junk file survives, while the resent report's file is gone.
		assertTrue(saved().contains("L-sdk-junk.log"));
		assertFalse(saved().containsAll(newFiles));
	}

	@Test
	public void failedPostIsSaved() throws Exception {
		// The old port is restored in finally because the other tests in this JVM share the proxy
		// setting.
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 and then closing the socket leaves a free port with nothing listening on
		// it, so the kit's POST through the proxy fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + socket.getLocalPort());
		}
		try {
			Set<String> before = saved();
			DataReportKit.recordEvent(12);
			advance(GAP);
			// The failing post and the save happen off the test thread, so the loop polls up to
			// 100 times every 100 ms.
			for (int i = 0; i < 100 && saved().equals(before); i++) {
				Thread.sleep(100);
			}
			assertEquals(1, difference(saved(), before).size());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void uuIsPostedAgainOnlyWhenTheLastIsOlderThanThreeHours() throws Exception {
		// Robolectric empties the kit's queue between tests; a record call arms the check again.
		DataReportKit.recordEvent(17);
		// Two hours ago is within the three-hour limit, so no uu may follow.
		DataReportKit.lastReportTime = System.currentTimeMillis() - 2 * 3600 * 1000;
		// The test relies on at least one uu check falling within 31 minutes.
		advance(Duration.ofMinutes(31));
		assertNull(posted("uu", "T10000", 1000));
		// Four hours ago is past the limit, so the next check posts uu again.
		DataReportKit.lastReportTime = System.currentTimeMillis() - 4 * 3600 * 1000;
		advance(Duration.ofMinutes(31));
		assertEquals("uu", await("uu", "T10000").getJSONObject("T10000").getString("v"));
	}

	@Test
	public void directReportSendsItsItemsAndDropsThemWithoutHostPacket() throws Exception {
		// A report built directly with "direct" as its rpt_pps, rather than through the kit's
		// record calls.
		DataReport report = new DataReport("direct");
		report.addParam("P", "q");
		report.addCount(13, 2);
		// Counts for the same id add up, 2 + 3 = 5.
		report.addCount(13, 3);
		report.addEvent(14, "e");
		report.appendValue(15, "x");
		// Appended values are split on "^", so "y^z" adds two elements and the list becomes
		// ["x","y","z"].
		report.appendValue(15, "y^z");
		report.send();
		JSONObject r = await("act", "T15");
		assertEquals("direct", r.getString("rpt_pps"));
		// This is "0" here, unlike the "1" in the uu report that init posts.
		assertEquals("0", r.getString("Active"));
		assertEquals("q", r.getString("P"));
		assertEquals("5", r.getJSONObject("T13").getString("v"));
		assertEquals("e", r.getJSONObject("T14").getString("v"));
		assertEquals("[\"x\",\"y\",\"z\"]", r.getJSONObject("T15").getJSONArray("v").toString());

		Set<String> before = saved();
		// With an empty HostPacket the send drops its items, so T16 is never posted even after
		// HostPacket is restored for the next send.
		report.addParam("HostPacket", "");
		report.addEvent(16, "dropped");
		report.send();
		report.addParam("HostPacket", DataReportKit.context.getPackageName());
		report.send();
		assertNull(posted("act", "T16", 1000));
		// The dropped items are not saved to a file either.
		assertEquals(before, saved());
	}

	private static Set<String> difference(Set<String> after, Set<String> before) {
		// The copy keeps the caller's set unchanged.
		Set<String> added = new HashSet<>(after);
		added.removeAll(before);
		return added;
	}
}

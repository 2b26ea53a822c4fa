/*
 * Robolectric tests for WifissidJavaSource. Each test gets a freshly started service, subscribes
 * through activateContext with JSON options (an "operator" of state or event, plus a
 * "queryoperator" for state), and records every publish in mUpdates as "dataset value" strings.
 * Wi-Fi state is faked through the shadows of WifiManager, WifiInfo and NetworkInfo. State queries
 * are polled to completion by idling the main looper, while event subscriptions are driven by
 * CONNECTIVITY_ACTION broadcasts sent through the service itself.
 */
package com.intel.aware.source.wifissid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifissidJavaSourceTest
{
	private WifissidJavaSource mSource;
	private WifiManager mWifiManager;
	// "dataset value" of each update, in order
	private final List<String> mUpdates = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The dataset bytes are decoded with the default charset and joined to the value by one space;
	 * query() relies on that two-character "q " prefix.
	 */
	private final SourcePublisher mPublisher = (dSet, item) -> mUpdates.add(new String(dSet.value) + " " + item.value);

	@Before
	public void setUp()
	{
		// A new service per test, so subscriptions and receivers cannot carry over from one test
		// to the next.
		mSource = Robolectric.setupService(WifissidJavaSource.class);
		mSource.init(null);
		mWifiManager = (WifiManager) mSource.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Returns a new object on every call. Deactivating with dataSet("e1") therefore only works if
	 * the source matches datasets by their bytes, not by identity.
	 */
	private static DataSetIdent dataSet(String name)
	{
		DataSetIdent dSet = new DataSetIdent();
		dSet.setValue(name.getBytes());
		return dSet;
	}

	private boolean activate(String options, String name) throws CFException
	{
		SubscriptionTuplet tuplet = new SubscriptionTuplet();
		tuplet.options = options;
		return mSource.activateContext(tuplet, dataSet(name), mPublisher);
	}

	/** Runs a state query to its end, idling the main looper meanwhile, and answers its one update. */
	private JSONObject query(String queryOperator) throws Exception
	{
		// With "connected" the options are {"operator":"state","queryoperator":"connected"}.
		assertTrue(activate("{\"operator\":\"state\",\"queryoperator\":\"" + queryOperator + "\"}", "q"));
		// At most 500 × 10 ms, about 5 s, with the looper idled each round; ends as soon as the
		// first update arrives.
		for (int i = 0; i < 500 && mUpdates.isEmpty(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Deactivation comes before the count check, and exactly one update must have arrived, so
		// a state query publishes once.
		assertTrue(mSource.deactivateContext(dataSet("q")));
		assertEquals(1, mUpdates.size());
		String update = mUpdates.remove(0);
		assertTrue(update, update.startsWith("q "));
		return new JSONObject(update.substring(2));
	}

	/**
	 * Network id -1 is what the tests use for "not associated"; the BSSID and SSID are fixed.
	 */
	private void setConnection(int networkId)
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setNetworkId(networkId);
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setSSID("home");
		shadowOf(mWifiManager).setConnectionInfo(info);
	}

	/**
	 * With null the intent carries no EXTRA_NETWORK_INFO. Idling after sending delivers the
	 * broadcast before the method returns, so callers can read mUpdates at once.
	 */
	private void sendConnectivityChange(NetworkInfo networkInfo)
	{
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (networkInfo != null)
		{
			intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, networkInfo);
		}
		mSource.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The connected flag sets both the detailed state and isConnected, always for TYPE_WIFI with
	 * subtype 0 and available true.
	 */
	private static NetworkInfo networkInfo(boolean connected)
	{
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
	}

	@Test
	public void connectedQueryPublishesTheAssociatedNetworkOrNone() throws Exception
	{
		setConnection(3);
		JSONObject value = query("connected");
		assertEquals("00:11:22:33:44:55", value.getString("mac"));
		// Quotes are expected even though setConnection stored home unquoted.
		assertEquals("\"home\"", value.getString("ssid"));
		assertTrue(value.getBoolean("connected"));

		setConnection(-1);
		// An id of -1 yields only the connected flag, with no mac or ssid.
		assertEquals("{\"connected\":false}", query("connected").toString());
	}

	/**
	 * The timeout stops a query that never publishes from hanging the run.
	 */
	@Test(timeout = 30000)
	public void rememberedQueryListsConfiguredNetworksAndLeavesWifiOff() throws Exception
	{
		for (int i = 0; i < 2; i++)
		{
			WifiConfiguration config = new WifiConfiguration();
			// addNetwork order gives these the networkIDs 0 and 1 that the expected JSON checks.
			config.SSID = "\"net" + i + "\"";
			config.BSSID = "aa:bb:cc:dd:ee:0" + i;
			mWifiManager.addNetwork(config);
		}
		mWifiManager.setWifiEnabled(false);

		assertEquals("{\"remembered\":[{\"networkID\":0,\"mac\":\"aa:bb:cc:dd:ee:00\",\"ssid\":\"\\\"net0\\\"\"},"
				+ "{\"networkID\":1,\"mac\":\"aa:bb:cc:dd:ee:01\",\"ssid\":\"\\\"net1\\\"\"}]}",
				query("remembered").toString());
		// Wi-Fi was off before the query and must be off again afterwards, so the source puts back
		// the state it found.
		assertFalse(mWifiManager.isWifiEnabled());

		// Wi-Fi that cannot come on ends the query with the error object
		shadowOf(mWifiManager).setWifiModifiable(false);
		assertEquals("{\"return\":\"error\"}", query("remembered").toString());
	}

	@Test
	public void scanlistQueryKeepsFiveRoundsStrongestFirstWithoutRepeatedSsids() throws Exception
	{
		// Sorted strongest first, these become a -10, a -20, b -30, c -40, d -50, e -60, f -70.
		// Five rounds reach d, and the repeated a is dropped.
		List<ScanResult> results = new ArrayList<ScanResult>();
		String[] ssids = { "d", "a", "f", "b", "a", "e", "c" };
		int[] levels = { -50, -20, -70, -30, -10, -60, -40 };
		for (int i = 0; i < ssids.length; i++)
		{
			ScanResult result = new ScanResult();
			result.SSID = ssids[i];
			result.level = levels[i];
			results.add(result);
		}
		shadowOf(mWifiManager).setScanResults(results);
		mWifiManager.setWifiEnabled(false);

		// Timed so the check below shows that the scan-results broadcast, not a fixed wait, ends
		// the query.
		long start = System.currentTimeMillis();
		JSONObject value = query("scanlist");

		// -20 "a" is a repeat: it uses up a round, so -60 "e" and -70 "f" are not reached
		assertEquals("{\"scanlist\":[{\"level\":-10,\"ssid\":\"a\"},{\"level\":-30,\"ssid\":\"b\"},"
				+ "{\"level\":-40,\"ssid\":\"c\"},{\"level\":-50,\"ssid\":\"d\"}]}", value.toString());
		assertTrue("the scan broadcast must end the wait", System.currentTimeMillis() - start < 9000);
		assertFalse(mWifiManager.isWifiEnabled());
		// No receivers may remain registered once the query is over.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void eventSubscribersEachGetConnectivityChanges() throws Exception
	{
		setConnection(3);
		assertTrue(activate("{\"operator\":\"event\"}", "e1"));
		assertTrue(activate("{\"operator\":\"event\"}", "e2"));

		sendConnectivityChange(networkInfo(true));
		// Sorted because the order in which subscribers are called is not fixed.
		Collections.sort(mUpdates);
		String value = "{\"mac\":\"00:11:22:33:44:55\",\"ssid\":\"\\\"home\\\"\",\"connected\":true}";
		assertEquals("[e1 " + value + ", e2 " + value + "]", mUpdates.toString());
		mUpdates.clear();

		sendConnectivityChange(networkInfo(false));
		Collections.sort(mUpdates);
		assertEquals("[e1 {\"connected\":false}, e2 {\"connected\":false}]", mUpdates.toString());
		mUpdates.clear();

		// A connected mobile network still reports {"connected":false} to every subscriber.
		sendConnectivityChange(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, true));
		Collections.sort(mUpdates);
		assertEquals("[e1 {\"connected\":false}, e2 {\"connected\":false}]", mUpdates.toString());
		mUpdates.clear();

		// A broadcast without network info publishes nothing.
		sendConnectivityChange(null);
		assertTrue(mUpdates.isEmpty());
	}

	@Test
	public void deactivationEndsSubscriptionsAndRefusesUnknownOrNullDatasets() throws Exception
	{
		assertTrue(activate("{\"operator\":\"event\"}", "e1"));
		assertTrue(activate("{\"operator\":\"event\"}", "e2"));
		// Deactivating e1 leaves e2 subscribed, and it alone gets the next change.
		assertTrue(mSource.deactivateContext(dataSet("e1")));
		sendConnectivityChange(networkInfo(false));
		assertEquals("[e2 {\"connected\":false}]", mUpdates.toString());
		mUpdates.clear();

		assertTrue(mSource.deactivateContext(dataSet("e2")));
		// Once the last subscriber is gone, the connectivity receiver is unregistered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		sendConnectivityChange(networkInfo(false));
		assertTrue(mUpdates.isEmpty());

		// A dataset that is no longer subscribed gives false rather than an exception.
		assertFalse(mSource.deactivateContext(dataSet("e2")));
		try
		{
			mSource.deactivateContext(null);
			fail();
		}
		catch (CFException e)
		{
			assertEquals("dataSet == null", e.getMessage());
		}
	}

	@Test
	public void activationRefusesMissingArgumentsAndUnknownOptions() throws Exception
	{
		SubscriptionTuplet tuplet = new SubscriptionTuplet();
		tuplet.options = "{\"operator\":\"event\"}";
		// Each row holds the three arguments, one of them null, and the message expected for it.
		Object[][] cases = { { null, dataSet("x"), mPublisher, "tuplet == null" },
				{ tuplet, null, mPublisher, "dataSet == null" }, { tuplet, dataSet("x"), null, "sourcePublisher == null" } };
		for (Object[] c : cases)
		{
			try
			{
				mSource.activateContext((SubscriptionTuplet) c[0], (DataSetIdent) c[1], (SourcePublisher) c[2]);
				fail();
			}
			catch (CFException e)
			{
				assertEquals(c[3], e.getMessage());
			}
		}

		// An unknown operator, an unknown queryoperator and text that is not JSON all give false
		// rather than throwing.
		assertFalse(activate("{\"operator\":\"nope\"}", "x"));
		assertFalse(activate("{\"operator\":\"state\",\"queryoperator\":\"nope\"}", "x"));
		assertFalse(activate("not json", "x"));
	}
}

/*
 * Publishes Wi-Fi connection state and on-demand Wi-Fi queries to context-framework subscribers.
 * activateContext reads the tuplet's JSON options. An "event" subscription shares one
 * connectivity-change receiver, which is registered with the first subscriber and unregistered by
 * deactivateContext when the last one leaves. A "state" subscription starts a StateThread that
 * answers one query ("connected", "remembered" or "scanlist") and publishes a single item. The
 * scan query waits on the interned "ScanEnd" string for the receiver to set mIsScanEnd, and
 * getBetterList then trims the results to at most five strong ones. Both subscription maps are
 * keyed by the dataset bytes turned into a String.
 */
package com.intel.aware.source.wifissid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourceAccessService;
import com.intel.context.service.SourceEngineAccess;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifissidJavaSource extends SourceAccessService
{
	private WifiReceiver mReceiverWifi;
	/**
	 * Guarded by the "ScanEnd" monitor. It is cleared after each wait so the next scan query
	 * starts unset.
	 */
	private boolean mIsScanEnd = false; // set by the scan receiver to wake the waiting query thread
	/**
	 * Keys come from new String(dSet.value) and are turned back into bytes with getBytes() when
	 * publishing. Both conversions use the platform charset.
	 */
	private final Map<String, SourcePublisher> mEventSubscriptions = new HashMap<String, SourcePublisher>(); // dataset bytes as key
	/**
	 * Holds each started query thread so deactivateContext can find it under the same key and join
	 * it.
	 */
	private final Map<String, StateThread> mStateSubscriptions = new HashMap<String, StateThread>();

	/**
	 * Serves two roles: the shared receiver for CONNECTIVITY_ACTION events, and a per-query
	 * receiver for SCAN_RESULTS_AVAILABLE_ACTION that only signals the waiting StateThread.
	 */
	private class WifiReceiver extends BroadcastReceiver // receive wifi scan result and relative info
	{
		/**
		 * A single instance is reused for every publish, and its value is overwritten with each
		 * subscriber's key just before that subscriber is published to.
		 */
		private DataSetIdent mDataSet = new DataSetIdent();

		@Override
		public void onReceive(Context context, Intent intent)
		{

			Log.d("WifissidJavaSource", "onReceive()");

			Item item;
			// if this is the scan finish info
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				// String literals are interned, so this block and the StateThread's block lock the
				// same monitor. The notify wakes the thread parked in wait(10000).
				synchronized ("ScanEnd")
				{
					mIsScanEnd = true;
					"ScanEnd".notify();
				}
			}
			else
			// if this isn't scan finish info
			{

				// Connectivity-change path: it builds one JSON item from the current connection
				// info and sends it to every event subscriber.
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

				if (wifiManager == null)
				{
					return;
				}
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				if (wifiInfo == null)
				{
					Log.d("WifissidJavaSource", "wifiInfo is null");
					return;
				}

				String mac = wifiInfo.getBSSID();
				String ssid = wifiInfo.getSSID();
				int networkId = wifiInfo.getNetworkId();

				item = new Item();

				try
				{

					JSONObject jsonItem = new JSONObject();

					// Reads the broadcast's NetworkInfo extra. When it is absent, nothing is
					// published for this broadcast.
					NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
					if (networkInfo == null)
					{
						Log.e("WifissidJavaSource", "can't get network information");
						return;
					}

					// if network state is connected
					if (networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					{
						if (mac == null || ssid == null)
						{
							Log.d("WifissidJavaSource", "connect type is wifi, but mac and ssid is null");
							return;
						}

						// put to json object
						jsonItem.put("mac", mac);
						jsonItem.put("ssid", ssid);
						jsonItem.put("connected", true);
						Log.d("WifissidJavaSource", jsonItem.toString());
					}
					else
					{
						// A networkId of -1 means no configured network is associated. All
						// branches publish the same value and differ only in the log line.
						if (networkInfo.isConnected() == false && networkId == -1)
						{
							Log.d("WifissidJavaSource", "network is not connect, networkId is -1");
							jsonItem.put("connected", false);
						}
						else if ((networkInfo.isConnected() == false) && (networkId != -1))
						{
							Log.d("WifissidJavaSource", "network is not connect, networkId is not -1");
							jsonItem.put("connected", false);
						}
						else
						{
							Log.d("WifissidJavaSource", "connected network is not wifi");
							jsonItem.put("connected", false);
						}
					}

					item.value = jsonItem.toString();
					// end of putting to json object

				}
				catch (JSONException e)
				{
					e.printStackTrace();
					return;
				}

				Log.d("WifissidJavaSource", "Publishing context update: " + item.value);

				// Iterating under the map lock keeps activateContext and deactivateContext from
				// changing the map mid-loop.
				synchronized (mEventSubscriptions)
				{
					for (Map.Entry<String, SourcePublisher> entry : mEventSubscriptions.entrySet())
					{
						mDataSet.setValue(entry.getKey().getBytes());
						item.dataSet = mDataSet;

						entry.getValue().publishContextUpdate(mDataSet, item);
					}
				}

			}
		}
	}

	/**
	 * A one-shot query: run publishes exactly one item and then ends. Any caught failure, or a
	 * missing WifiManager, replaces the result with {"return":"error"}.
	 */
	private class StateThread extends Thread
	{
		private final SourcePublisher mPublisher;
		private final DataSetIdent mDataSet;
		private final String mOperator;
		/**
		 * Fetched through the enclosing service's getSystemService, so it may be null. run checks
		 * this before any query.
		 */
		private WifiManager mWiFiManager; // for connection status, remembered networks and scan results
		private boolean mPackageFlag = true;

		public StateThread(DataSetIdent dSet, SourcePublisher publisher, String operator)
		{
			mPublisher = publisher;
			mDataSet = dSet;
			mOperator = operator;
			mWiFiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		}

		public void run()
		{
			JSONObject jsonItem = new JSONObject();
			WifiInfo wifiInfo;

			if (mWiFiManager != null)
			{
				try
				{
					if (mOperator.equals("connected"))
					{

						// A null info or networkId -1 yields {"connected":false}. A network id
						// with a null BSSID or SSID also yields false.
						wifiInfo = mWiFiManager.getConnectionInfo();

						if ((wifiInfo != null) && (wifiInfo.getNetworkId() != -1))
						{
							String mac = wifiInfo.getBSSID();
							String ssid = wifiInfo.getSSID();
							if (mac != null && ssid != null)
							{
								jsonItem.put("mac", mac);
								jsonItem.put("ssid", ssid);
								jsonItem.put("connected", true);
								Log.d("WifissidJavaSource", jsonItem.toString());
							}
							else
							// wifi is disconnected
							{
								jsonItem.put("connected", false);
							}
						}
						else
						// wifi is disconnected
						{
							jsonItem.put("connected", false);
							Log.d("WifissidJavaSource", jsonItem.toString());
						}
						// end,if the wifi connection state is true
					}// end,if the command operator is connected
					else if (mOperator.equals("remembered"))
					{

						// Wifi is switched on only for the query and turned off again afterwards,
						// so the user's disabled state is restored. The loop polls every 10 ms; after
						// 10000 ms (airplane mode, a refused request) it gives up with the error object.
						boolean isWifiEnabled = mWiFiManager.isWifiEnabled();
						if (!isWifiEnabled)
						{
							mWiFiManager.setWifiEnabled(true);
							int waited = 0;
							while (!mWiFiManager.isWifiEnabled())
							{
								// Counts 10 ms steps, so the limit is passed on the 1001st check,
								// about 10 s. The thrown exception lands in the outer catch, which
								// sets the error flag.
								if ((waited += 10) > 10000)
								{
									mWiFiManager.setWifiEnabled(false);
									throw new IllegalStateException("wifi can't be enabled");
								}
								Thread.sleep(10);
							}
						}
						// Each configured network becomes {"networkID","mac","ssid"}. A null list
						// still publishes an empty "remembered" array.
						List<WifiConfiguration> wifiConfigureList = mWiFiManager.getConfiguredNetworks();

						JSONArray jarray = new JSONArray();
						JSONObject jobj;

						if (wifiConfigureList != null)
						{
							for (WifiConfiguration tmp : wifiConfigureList)
							{
								jobj = new JSONObject();
								jobj.put("networkID", tmp.networkId);
								jobj.put("mac", tmp.BSSID);
								jobj.put("ssid", tmp.SSID);
								jarray.put(jobj);
							}
						}

						jsonItem.put("remembered", jarray);

						if (!isWifiEnabled)
						{
							mWiFiManager.setWifiEnabled(false);
						}
					}// end of getting remembered networks
					else if (mOperator.equals("scanlist"))
					{
						boolean isWifiEnabled = mWiFiManager.isWifiEnabled();
						if (!isWifiEnabled)
						{
							mWiFiManager.setWifiEnabled(true);
							int waited = 0;
							while (!mWiFiManager.isWifiEnabled())
							{
								if ((waited += 10) > 10000)
								{
									mWiFiManager.setWifiEnabled(false);
									throw new IllegalStateException("wifi can't be enabled");
								}
								Thread.sleep(10);
							}
						}

						// Registered before startScan so the completion broadcast can reach the
						// waiting thread.
						WifiReceiver wifiReceiver = new WifiReceiver();
						IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
						registerReceiver(wifiReceiver, intentFilter);

						synchronized ("ScanEnd")
						{
							// startScan runs while the lock is held. The receiver's synchronized
							// block cannot set the flag until wait releases the monitor, so the
							// notify cannot fall between the flag check and the wait. After 10 s
							// without a broadcast, the code reads whatever getScanResults returns.
							mWiFiManager.startScan();

							if (!mIsScanEnd)
							{
								"ScanEnd".wait(10000);
							}

							mIsScanEnd = false;
						}

						List<ScanResult> scanInfoList = mWiFiManager.getScanResults();

						List<ScanResult> sortList = null;
						if (scanInfoList != null && scanInfoList.size() != 0)
						{
							Log.d("WifissidJavaSource", "wifi scan list size is :" + scanInfoList.size());
							// getBetterList removes entries from scanInfoList as it picks them.
							sortList = getBetterList(scanInfoList);
						}

						JSONArray jarray = new JSONArray();
						JSONObject jobj;

						if (sortList != null)
						{
							for (ScanResult tmp : sortList)
							{
								jobj = new JSONObject();
								jobj.put("level", tmp.level);
								jobj.put("ssid", tmp.SSID);
								jarray.put(jobj);

							}
						}

						// Each kept result contributes only "level" and "ssid". An empty or
						// missing scan list publishes an empty array.
						jsonItem.put("scanlist", jarray);

						if (!isWifiEnabled)
						{
							mWiFiManager.setWifiEnabled(false);
						}
						unregisterReceiver(wifiReceiver);
					}// end,of getting scan list
				}
				catch (Exception e)
				{
					e.printStackTrace();
					mPackageFlag = false;
				}

			}
			else // case: failed to get WIFI_SERVICE
			{
				Log.e("WifissidJavaSource", "failed to get WIFI_SERVICE");
				mPackageFlag = false;
			}

			// The data set and publisher passed in at construction receive the result, so the
			// subscriber gets exactly one update per activation.
			Item item = new Item();
			if (!mPackageFlag)
			{
				item.value = "{\"return\":\"error\"}";
			}
			else
			{
				item.value = jsonItem.toString();
			}
			item.dataSet = mDataSet;

			Log.d("WifissidJavaSource", "Publishing context update: " + item.value);

			mPublisher.publishContextUpdate(mDataSet, item);
		}
	}

	/**
	 * Picks up to five results by repeated maximum search. Each pass removes the current strongest
	 * entry from srlist, so the caller's list is mutated. A duplicate SSID uses up a pass without
	 * being added. Example: levels A -40, A -45, B -50, C -60, D -70, E -80 give [A, B, C, D], and
	 * E is never reached. Ties go to the lowest index because the comparison is strict. Null or
	 * empty input returns null.
	 */
	public List<ScanResult> getBetterList(List<ScanResult> srlist)
	{
		List<ScanResult> sortList = null;

		// get 5 results with high level
		if ((srlist != null) && (srlist.size() != 0))
		{
			sortList = new ArrayList<ScanResult>();
			int maxlevel;
			int maxIndex;
			int acquireCount = 5;
			int len = srlist.size();

			if (len < 5)
				acquireCount = len;

			while (acquireCount != 0)
			{
				maxIndex = 0;
				maxlevel = srlist.get(0).level;
				for (int i = 0; i < srlist.size(); i++)
				{
					if ((srlist.get(i).level) > maxlevel)
					{
						maxIndex = i;
						maxlevel = srlist.get(i).level;
					}
				}

				// filter SSID
				String candidateSsid = srlist.get(maxIndex).SSID;
				boolean duplicate = false;
				for (ScanResult kept : sortList)
				{
					if (kept.SSID == null ? candidateSsid == null : kept.SSID.equals(candidateSsid))
					{
						duplicate = true;
						break;
					}
				}
				if (!duplicate)
				{
					sortList.add(srlist.get(maxIndex));
				}

				srlist.remove(maxIndex);

				acquireCount--;
			}

		}

		return sortList;
	}

	/**
	 * Null arguments throw the prebuilt CFException with a specific message. Unparsable options or
	 * unknown operators return false instead.
	 */
	@Override
	public boolean activateContext(SubscriptionTuplet tuplet, DataSetIdent dSet, SourcePublisher publisher)
			throws CFException
	{
		boolean status = true;

		CFException cfe = new CFException();
		cfe.setSource(CFException.Source.CFERROR_SRC_SOURCE);
		cfe.setErrCode(CFException.ErrorCode.CFERROR_INVALID_PARAM);

		if (tuplet == null)
		{
			cfe.setMessage("tuplet == null");
			throw cfe;
		}

		if (dSet == null)
		{
			cfe.setMessage("dataSet == null");
			throw cfe;
		}

		if (publisher == null)
		{
			cfe.setMessage("sourcePublisher == null");
			throw cfe;
		}

		Log.d("WifissidJavaSource", "activateContext called with options: " + tuplet.options);

		JSONObject jsonOptions;
		try
		{
			jsonOptions = new JSONObject(tuplet.options);
			String operator = jsonOptions.getString("operator");

			if (operator.equals("event"))
			{
				synchronized (mEventSubscriptions)
				{
					// The first event subscriber registers the shared receiver, and later ones are
					// only added to the map. A repeated key replaces its publisher.
					if (mEventSubscriptions.isEmpty())
					{
						mReceiverWifi = new WifiReceiver();
						IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
						registerReceiver(mReceiverWifi, intentFilter);
					}

					mEventSubscriptions.put(new String(dSet.value), publisher);

				}
			}
			else if (operator.equals("state"))
			{
				// read the query operator
				String queryOperator = jsonOptions.getString("queryoperator");
				// The query starts immediately. A repeated key replaces the stored thread
				// reference, and the earlier thread still publishes its own result.
				if (queryOperator.equals("connected") || queryOperator.equals("remembered") || queryOperator.equals("scanlist"))
				{
					// create a query thread
					StateThread st = new StateThread(dSet, publisher, queryOperator);
					st.start();
					mStateSubscriptions.put(new String(dSet.value), st);
				}
				else
				{
					Log.e("WifissidJavaSource", "not support query operator" + queryOperator);
					status = false;
				}

			}
			else
			{
				// unsupported operator
				status = false;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e("WifissidJavaSource", "can't parse tuplet options");
			status = false;
		}

		return status;
	}

	/**
	 * Looks the key up first among event subscriptions, then among query threads. Returns false
	 * when neither holds it or the join is interrupted.
	 */
	@Override
	public boolean deactivateContext(DataSetIdent dSet) throws CFException
	{
		Log.e("WifissidJavaSource", "deactivateContext");
		if (dSet == null)
		{

			CFException cfe = new CFException();
			cfe.setSource(CFException.Source.CFERROR_SRC_SOURCE);
			cfe.setErrCode(CFException.ErrorCode.CFERROR_INVALID_PARAM);
			cfe.setMessage("dataSet == null");
			throw cfe;
		}

		SourcePublisher removePublisher = null;
		synchronized (mEventSubscriptions)
		{
			removePublisher = mEventSubscriptions.remove(new String(dSet.value));
			if (removePublisher != null) // is event req
			{
				// Unregisters only when the last event subscriber leaves, mirroring the
				// registration in activateContext.
				if (mEventSubscriptions.isEmpty())
				{
					unregisterReceiver(mReceiverWifi);
				}
				return true;
			}
		}

		synchronized (mStateSubscriptions)
		{
			StateThread st = mStateSubscriptions.remove(new String(dSet.value));
			if (st != null)
			{
				try
				{
					// wait for the query thread to finish
					st.join();
					return true;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					Log.e("WifissidJavaSource", "error in join");
				}
			}
		}

		Log.e("WifissidJavaSource", "app want to remove not exit dataset");

		return false;
	}

	/**
	 * Left empty because event updates are pushed by the receiver and query results by their
	 * threads.
	 */
	@Override
	public void updateContext()
	{
	}

	/**
	 * Only logs; no setup is done here, and receivers are registered lazily in activateContext.
	 */
	@Override
	public void init(SourceEngineAccess engine)
	{
		Log.d("WifissidJavaSource", "Init method invoked");
	}
}

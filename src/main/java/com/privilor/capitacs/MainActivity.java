/*
 * Hosts the event web app in an XWalkView and links it to native indoor positioning, push
 * notifications and offline caching. onCreate sets up the visible view and a hidden preload view,
 * starts a 500 ms connectivity poll that switches the cache mode, loads the start URL with stored
 * tokens, and prepares the locator builder and push registration. The page then calls
 * androidBridgeSetup through the JSBridge object, which builds the locator once, stores the ids,
 * the preload list and the update URL, starts file downloads and sends push tags. preloadGGPages
 * waits for that list before it crawls. positionUpdated throttles location callbacks, posts each
 * report on its own thread and passes the position to a page function. Flags saved in
 * onSaveInstanceState keep one-time work from running again after the activity is recreated.
 */
package com.privilor.capitacs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.IndoorsLocationListener;
import com.norlavik.library.callbacks.LoadingBuildingStatus;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;
import com.google.gson.Gson;
import com.privilor.capitacs.ExternalResourceManagement.ExternalResourceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettings;
import org.xwalk.core.internal.XWalkViewBridge;

/**
 * IndoorsLocationListener delivers the position callbacks; most of the interface methods below are
 * empty.
 */
public class MainActivity extends FragmentActivity implements
		IndoorsLocationListener, SendTagsCallBack {
	/**
	 * Created in onCreate only while no locator has been built; after a recreation with
	 * isLocatorBuilt true it stays null, and androidBridgeSetup then skips the build step.
	 */
	private IndoorsFactory.Builder indoorsBuilder;
	private boolean isLocatorBuilt = false;
	/**
	 * Number of position callbacks skipped between two reports; the default 0 reports every
	 * callback.
	 */
	private int notifyPerUpdates = 0;
	private int updateCount;
	/**
	 * Stays 0 until androidBridgeSetup stores the page list; preloadGGPages keeps polling while it
	 * is 0.
	 */
	int totalPreloadPages;
	/**
	 * Set by GGPreloadClient when the last page finishes and saved across recreation, so crawling
	 * is not repeated.
	 */
	private boolean pagesPreloaded = false;
	private boolean filesDownloaded = false;
	/**
	 * Set in onDestroy; both 500 ms polling loops check it before scheduling their next run.
	 */
	private boolean destroyed = false;

	/**
	 * Returns null until androidBridgeSetup has run.
	 */
	final String[] getPreloadPages() {
		return preloadPages;
	}

	final int getTotalPreloadPages() {
		return totalPreloadPages;
	}

	private static final String SEND_TAGS_STATUS_FRAGMENT_TAG = "send_tags_status_fragment_tag";

	// main event url to load
	String mainEventUrl = "https://m.eventapp.example/app/";
	// app version, sent to the server with the main url
	String versionToken = "android.2.1.3";
	// web pages to preload
	String[] preloadPages;

	// reference to the web view to display the web page from server
	private XWalkView mainWebView;
	private XWalkView preloadWebView;
	private XWalkSettings xWalkSettings;
	private XWalkSettings xWalkSettingsPreload;

	// object to hold event user id
	private int userID;
	private int eventID;
	private int buildingID;
	private String updateURL;
	private String eventURL;

	Context jsContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		jsContext = getBaseContext();

		/*
		 * Restore the preload state after a configuration change so the pages
		 * are not preloaded again.
		 */

		if (savedInstanceState == null)
			pagesPreloaded = false;
		else {
			// Missing keys read as false, so a bundle without them behaves like a fresh start.
			pagesPreloaded = savedInstanceState.getBoolean("pagesPreloaded");
			filesDownloaded = savedInstanceState.getBoolean("filesDownloaded");
		}

		/*
		 * ******************************************** Initialise the rendering
		 * WebView
		 * *****************************************************
		 */
		// Load webview control
		mainWebView = findViewById(R.id.wb);
		// enable JavaScript
		XWalkPreferences.setValue("enable-javascript", true);
		// Set remote debugging on in debuggable builds only
		XWalkPreferences.setValue("remote-debugging",
				(getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		XWalkPreferences.setValue("allow-universal-access-from-file", false);
		XWalkPreferences.setValue("support-multiple-windows", true);

		mainWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Sends links whose lowercased URL contains one of the listed hosts or paths, or whose raw
		// URL contains the external flag (case-sensitive), to an ACTION_VIEW activity. Returning
		// true stops the main view from loading them; any other URL returns false and loads in
		// place.
		class GGResourceClient extends XWalkResourceClient {
			GGResourceClient(XWalkView view) {
				super(view);
			}

			@Override
			public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
				boolean override = false;
				// we want to open twitter links in a new window (e.g. auth
				// link), so see if the url contains Twitter or DownloadRedirect
				if (url.toLowerCase().contains("twitter.com")
						|| url.toLowerCase()
								.contains("downloadredirect.ashx")
						|| url.toLowerCase().contains("linkedin.")
						|| url.contains("external=true")) {
					// this is an external URL and so open it in new window
					Uri uri = Uri.parse(url);
					// Open the link in a new window
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);

					// we'll override the URL loading since we will have dealt
					// with the link
					override = true;
				}
				return override;
			}
		}

		mainWebView.setResourceClient(new GGResourceClient(mainWebView));

		// Exposes this activity's @JavascriptInterface methods to page scripts under the name
		// JSBridge; androidBridgeSetup is the entry point the page is expected to call.
		mainWebView.addJavascriptInterface(this, "JSBridge");

		// A fallback settings object is created first so xWalkSettings is never null for
		// checkConnectivity. The reflective call below replaces it with the view's own settings,
		// so cache mode changes reach the live view.
		xWalkSettings = new XWalkSettings(mainWebView.getContext(), null, true);
		try {
			// getBridge is not public, so it is reached through getDeclaredMethod and
			// setAccessible; any failure leaves the fallback settings in place.
			Method method = XWalkView.class.getDeclaredMethod("getBridge");
			method.setAccessible(true);
			XWalkViewBridge bridge = (XWalkViewBridge) method.invoke(mainWebView);
			xWalkSettings = bridge.getSettings();
		} catch (NoSuchMethodException | IllegalArgumentException
				| IllegalAccessException | InvocationTargetException e) {
		}

		// setup the method for changing the cache mode based on connectivity in
		// separate task
		checkConnectivityTask();

		// now load the web page defined by URL with appended device and session
		// tokens
		SharedPreferences settings = getSharedPreferences(
				"MyPreferences", MODE_PRIVATE);

		// Uses the same preference key as getDeviceToken, so the launch URL and the page always
		// see one device id, created the first time either path runs.
		String deviceToken = settings.getString("deviceToken", null);
		if (deviceToken == null) {
			// we need to save device token for next time
			deviceToken = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = settings.edit();

			editor.putString("deviceToken", deviceToken);
			editor.apply();
		}

		String sessionToken = settings.getString("sessionToken", null);

		// Loads only on a fresh start; after recreation the page comes back through restoreState
		// in onRestoreInstanceState. The query is v=<version>&token=<session>&device=<device>, and
		// token is left out when no session is stored.
		if (savedInstanceState == null) {
			// if we have a session token, add that to the server
			if (sessionToken != null) {
				mainWebView.load(mainEventUrl + "?v=" + versionToken
						+ "&token=" + sessionToken + "&device=" + deviceToken,
						null);
			} else {
				// no session token, so just add device token
				mainWebView.load(mainEventUrl + "?v=" + versionToken
						+ "&device=" + deviceToken, null);
			}

		}
		/*
		 * **************************** End initialising the rendering WebView
		 * ******************************
		 */

		/*
		 * **************************** Initialise the Pre Loading WebView
		 * ******************************
		 */

		// now preload the pages by loading their URLs in the hidden webview

		preloadWebView = findViewById(R.id.hwb);
		preloadWebView.setVisibility(View.GONE);

		// Same reflective route as for the main view; images are enabled so the preload also
		// fetches them.
		try {
			Method method = XWalkView.class.getDeclaredMethod("getBridge");
			method.setAccessible(true);
			XWalkViewBridge bridge = (XWalkViewBridge) method.invoke(preloadWebView);
			xWalkSettingsPreload = bridge.getSettings();
			xWalkSettingsPreload.setLoadsImagesAutomatically(true);
		} catch (NoSuchMethodException | IllegalArgumentException
				| IllegalAccessException | InvocationTargetException e) {
		}

		// Chains the preload: preloadGGPages loads index 0, and each finished load here starts the
		// next one. With 3 pages, finishing 0 loads 1, finishing 1 loads 2, and finishing 2 fails
		// 2+1<3 and sets pagesPreloaded.
		class GGPreloadClient extends XWalkResourceClient {
			int currentPreloadPage = 0;

			GGPreloadClient(XWalkView view) {
				super(view);
			}

			@Override
			public void onLoadStarted(XWalkView view, String url) {
			}

			@Override
			public void onLoadFinished(XWalkView view, String url) {
				// check if we have loaded them all
				if (currentPreloadPage + 1 < totalPreloadPages) {
					currentPreloadPage++;
					view.load(preloadPages[currentPreloadPage], null);
				} else {
					// we've done all
					pagesPreloaded = true;
				}
			}
		}

		// Attached before preloadGGPages runs, so the first load already reports to this client.
		preloadWebView.setResourceClient(new GGPreloadClient(preloadWebView));

		/*
		 * **************************** End initialising the preload WebView
		 * ******************************
		 */

		/*
		 * *************************************** Initialise the API Builder for the Blue
		 * Plot Phone target location
		 * ********************************
		 */

		if (savedInstanceState == null
				|| !savedInstanceState.getBoolean("isLocatorBuilt")) {
			// The locator is not built yet because apiKey and buildingID arrive later from the
			// page in androidBridgeSetup.
			indoorsBuilder = new IndoorsFactory.Builder();
			indoorsBuilder.setContext(this);
			indoorsBuilder.setUserInteractionListener(this);
			isLocatorBuilt = false;
		} else {
			isLocatorBuilt = savedInstanceState.getBoolean("isLocatorBuilt");
		}

		/*
		 * ********************************* End initialise the API Builder for the
		 * Blue Plot Phone Target
		 * ********************************
		 */

		PushManager pushManager = PushManager.getInstance(this);

		// Start push manager
		try {
			// Any startup failure is ignored, so the web app still runs without push.
			pushManager.onStartup(this);
		} catch (Exception e) {
		}

		// Register for push!
		if (savedInstanceState == null) {
			// Registration and the launch-intent check run only on a fresh start; later
			// notification intents arrive through onNewIntent.
			pushManager.registerForPushNotifications();

			// Check message delivered while we were not running
			checkMessage(getIntent());
		}

		// check whether to preload pages
		if (!pagesPreloaded) {
			// Starts the 500 ms poll that waits for androidBridgeSetup to provide the page list.
			preloadGGPages();
		}

	}

	/**
	 * Called from page JavaScript with an EventBuildingDetails JSON string; a null string does
	 * nothing. The page may call it more than once: ids, preload list and update URL are
	 * overwritten each time, while the locator build and the file download run only once, guarded
	 * by flags that are saved across recreation.
	 */
	@JavascriptInterface
	public void androidBridgeSetup(String eventDetailsJson) {

		if (eventDetailsJson != null) {
			Gson gson = new Gson();
			EventBuildingDetails eventDetails = gson.fromJson(eventDetailsJson,
					EventBuildingDetails.class);
			// create the details for the building, e.g. ids, urls etc.

			// only do this once since there's no reason to change these when
			// running in webview
			if (!isLocatorBuilt) {

				// Uses indoorsBuilder, which onCreate creates whenever isLocatorBuilt is false.
				indoorsBuilder.setApiKey(eventDetails.apiKey);
				indoorsBuilder.setBuildingId(eventDetails.buildingID);

				// build the locator
				indoorsBuilder.build();
				isLocatorBuilt = true;
			}

			// set pre load pages and other values
			this.preloadPages = eventDetails.pagesToCrawl;
			// pagesToCrawl must be present in the JSON; an empty array keeps preloadGGPages
			// polling.
			this.totalPreloadPages = eventDetails.pagesToCrawl.length;
			this.userID = eventDetails.userID;
			this.eventID = eventDetails.eventID;
			this.buildingID = eventDetails.buildingID;
			this.notifyPerUpdates = eventDetails.notifyPerUpdates;

			// download the event's files once
			if (!filesDownloaded) {
				// Only construction is needed here; the instance is not kept. Setting the flag
				// afterwards prevents a second download when the page calls setup again.
				new ExternalResourceManager(eventDetails.filesToDownload, eventID);
				filesDownloaded = true;
			}

			// get the url scheme for creating the url for updating
			// location
			this.eventURL = eventDetails.eventURL;
			URI uri = URI.create(eventURL);
			this.updateURL = uri.getScheme() + "://" + uri.getHost()
					+ eventDetails.updateURL;

			// checks we've got all the bits, sends and saves!
			checkAndSendTagsIfWeCan();

		}
	}

	/**
	 * Clears the ids and resends tags, so UserEvent becomes "0_0" and Event becomes 0. buildingID
	 * and updateURL are kept.
	 */
	@JavascriptInterface
	public void logOff() {
		this.userID = 0;
		this.eventID = 0;

		checkAndSendTagsIfWeCan();
	}

	/**
	 * Stored under the key onCreate reads, so the next launch adds it as the token parameter.
	 */
	@JavascriptInterface
	// for caching the session token so we can login to the HTML app
	public void setSessionToken(String sessionToken) {
		// save session token to shared preference
		SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		editor.putString("sessionToken", sessionToken);
		editor.apply();
	}

	/**
	 * Returns an empty string rather than null when no session was saved.
	 */
	@JavascriptInterface
	public String getSessionToken() {
		// retrieve session token from shared preference

		SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);

		String sessionToken = settings.getString("sessionToken", null);

		if (sessionToken == null)
			sessionToken = "";

		return sessionToken;
	}

	/**
	 * Creates and saves a random UUID on first use, matching the logic in onCreate.
	 */
	@JavascriptInterface
	public String getDeviceToken() {
		// we need to save device token for next time
		SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		String deviceToken = settings.getString("deviceToken", null);

		if (deviceToken == null) {
			deviceToken = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = settings.edit();

			editor.putString("deviceToken", deviceToken);
			editor.apply();
		}
		return deviceToken;
	}

	// check the current connectivity status to see if we can use the cache
	public void checkConnectivityTask() {
		AsyncTask<Void, Void, Void> checkTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				checkConnectivity(true);
			}
		};

		checkTask.execute();
	}

	ConnectivityManager cm;

	/**
	 * Switches the main view between normal loading when a connected network exists and
	 * cache-first loading otherwise. Passing false does one check without scheduling the next.
	 */
	public void checkConnectivity(boolean scheduled) {
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// if we have connectivity then use the cache
			if (cm.getActiveNetworkInfo() != null
					&& cm.getActiveNetworkInfo().isConnected()) {
				// we've got connectivity, so revert to default cache mode
				xWalkSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			} else { // we've no connectivity, use cache first
				xWalkSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
		} else { // if we've no connectivity, use cache first
			// No connectivity service is treated the same as no connection.
			xWalkSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		if (scheduled && !destroyed) {
			// run this recursively so we keep checking until destroyed
			checkConnectivityTask();
		}
	}

	/**
	 * Polls every 500 ms until androidBridgeSetup sets totalPreloadPages above 0, then loads the
	 * first page in the hidden view; GGPreloadClient loads the rest. The loop stops when
	 * destroyed.
	 */
	public void preloadGGPages() {
		AsyncTask<Void, Void, Void> preloadTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
				}

				return null;
			}

			protected void onPostExecute(Void result) {
				if (totalPreloadPages > 0) {
					// start with the first page
					((XWalkView) findViewById(R.id.hwb))
							.load(preloadPages[0], null);
				} else if (!destroyed) {
					// run this recursively so we keep checking until destroyed
					preloadGGPages();
				}

			}
		};

		preloadTask.execute();
	}

	/**
	 * Sends tags only when the fragment's canSendTags allows it. UserEvent joins the ids as text,
	 * so user 42 and event 7 give "42_7", while Event carries 7 as an integer.
	 */
	private void checkAndSendTagsIfWeCan() {
		SendTagsFragment sendTagsFragment = getSendTagsFragment();
		if (sendTagsFragment.canSendTags()) {
			Map<String, Object> tagsMap = new HashMap<>();
			// compile the ids into a string
			tagsMap.put("UserEvent", "" + this.userID + "_" + this.eventID);
			tagsMap.put("Event", this.eventID);

			sendTagsFragment.submitTags(this, tagsMap);
		}
	}

	/**
	 * The fragment is retained and found by tag, so a recreated activity reuses the same instance;
	 * it is created and added only when the tag lookup finds nothing.
	 */
	private SendTagsFragment getSendTagsFragment() {
		FragmentManager fm = getSupportFragmentManager();
		SendTagsFragment sendTagsFragment = (SendTagsFragment) fm
				.findFragmentByTag(SEND_TAGS_STATUS_FRAGMENT_TAG);

		// If the Fragment is non-null, then it is currently being
		// retained across a configuration change.
		if (sendTagsFragment == null) {
			sendTagsFragment = new SendTagsFragment();
			sendTagsFragment.setRetainInstance(true);
			fm.beginTransaction().add(sendTagsFragment,
					SEND_TAGS_STATUS_FRAGMENT_TAG).commit();

		}

		return sendTagsFragment;
	}

	@Override
	public void onTaskStarts() {
	}

	@Override
	public void onTaskEnds() {
	}

	@Override
	public void onStatusChange(int updatedStatus) {
	}

	/**
	 * Reports one callback out of every notifyPerUpdates+1. With 2, the count goes 0→1, then 1→2,
	 * and the third call finds 2 not below 2, resets to 0 and reports. With 0, every call reports.
	 */
	@Override
	public void positionUpdated(Coordinate userPosition, int accuracy) {

		if (updateCount < notifyPerUpdates) {
			updateCount++;
		} else {
			updateCount = 0;
			GGPosition pos = new GGPosition();
			pos.x = userPosition.x;
			pos.y = userPosition.y;
			pos.z = userPosition.z;
			pos.accuracy = accuracy;
			// Posts the report to the server on its own thread, then passes the same values to the
			// page's updateUserPosition function through a javascript: URL.
			sendUpdateToGG(pos);

			// update web page location
			mainWebView.load("javascript:updateUserPosition(" + userPosition.x
					+ "," + userPosition.y + "," + userPosition.z + ","
					+ accuracy + ")", null);
		}

	}

	/**
	 * Uses the ids and updateURL stored by androidBridgeSetup, so reports made before setup carry
	 * zero ids and a null URL.
	 */
	public void sendUpdateToGG(GGPosition pos) {
		GGLocationNotification locNotification = new GGLocationNotification();
		locNotification.userID = this.userID;
		locNotification.eventID = this.eventID;
		locNotification.buildingID = this.buildingID;
		locNotification.position = pos;

		Gson gson = new Gson();
		String json = gson.toJson(locNotification);

		sendJson(json, this.updateURL);
	}

	/**
	 * Each call starts a new thread with its own client and a 10 second connection timeout, and
	 * posts the JSON as application/json. Exceptions are only printed, and the connection manager
	 * is shut down after each attempt, whether it succeeded or failed.
	 */
	protected void sendJson(final String json, final String url) {
		Thread t = new Thread() {

			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(
						client.getParams(), 10000);

				HttpResponse response;
				try {
					HttpPost post = new HttpPost(url);
					StringEntity se = new StringEntity(json);
					se.setContentType(new BasicHeader("Content-Type",
							"application/json"));
					post.setEntity(se);
					response = client.execute(post);

					/* Checking response */
					if (response != null) {
						response.getEntity().getContent();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				client.getConnectionManager().shutdown();
			}
		};

		t.start();
	}

	/**
	 * This and the following listener callbacks do nothing; among the location callbacks, only
	 * positionUpdated has any effect.
	 */
	@Override
	public void buildingLoaded(Building building) {
	}

	@Override
	public void onError(IndoorsException indoorsException) {
	}

	@Override
	public void changedFloor(int floor, String name) {
	}

	@Override
	public void enteredZones(List<Zone> zone) {
	}

	@Override
	public void leftBuilding(Building building) {
	}

	public void loadingBuilding(int progress) {
	}

	@Override
	public void loadingBuilding(LoadingBuildingStatus loadingBuildingStatus) {
	}

	@Override
	public void orientationUpdated(float orientation) {
	}

	/**
	 * Both actions are prefixed with the package name, so only this app's push broadcasts match.
	 * This is called from onResume and undone in onPause.
	 */
	public void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter(getPackageName()
				+ ".action.PUSH_MESSAGE_RECEIVE");

		registerReceiver(mReceiver, intentFilter);

		registerReceiver(mBroadcastReceiver,
				new IntentFilter(getPackageName() + "."
						+ "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}

	/**
	 * Each unregister is wrapped on its own, so if one receiver is not registered, the other is
	 * still removed and nothing is thrown.
	 */
	public void unregisterReceivers() {
		// Unregister receivers on pause
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			// pass.
		}

		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			// pass through
		}
	}

	/**
	 * Registration broadcasts go through checkMessage, which for these events only clears the
	 * extra.
	 */
	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			checkMessage(intent);
		}
	};

	/**
	 * Reads the notification JSON from the "pw_data_json_string" extra; l is used as the message
	 * body. An optional "u" extra is itself JSON carrying internalUrl, which the dialog's OK
	 * button loads.
	 */
	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(Intent intent) {
			// "pw_data_json_string" contains JSON payload of push notification.
			Gson gson = new Gson();
			PushNotificationForToast pushData = gson.fromJson(intent.getExtras().getString(
					"pw_data_json_string"), PushNotificationForToast.class);
			String message = "";
			if (pushData.l != null) {
				message = pushData.l;
			}
			String internalUrl = "";
			if (intent.getExtras().getString("u") != null) {
				PushWooshCustomData pushCustomData = gson.fromJson(intent
						.getExtras().getString("u"), PushWooshCustomData.class);
				internalUrl = pushCustomData.internalUrl;
			}
			showMessage(pushData.title, message, internalUrl);
		}
	};

	/**
	 * Handles a notification that opened the activity. The PUSH_RECEIVE_EVENT extra is JSON whose
	 * u field is another JSON string, so it is parsed twice to reach internalUrl, which is then
	 * loaded in the main view. If the second parse fails, the URL is dropped. Other event types
	 * are only cleared.
	 */
	private void checkMessage(Intent intent) {
		if (intent != null) {
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				// We are passing extra data in the "u" field and parsing it as
				// JSOn and loading this URL in the
				// web view.
				Gson gson = new Gson();
				String internalData = gson.fromJson(intent.getExtras()
						.getString("PUSH_RECEIVE_EVENT"),
						PushInternal.class).u;
				String internalUrl = "";
				try {
					internalUrl = gson.fromJson(internalData,
							PushWooshCustomData.class).internalUrl;
					mainWebView.load(internalUrl, null);
				} catch (Exception e) {
					// We're failing to process 'u' properly so just dropping
					// the url...
				}
			} else if (intent.hasExtra("REGISTER_EVENT")) {
			} else if (intent.hasExtra("UNREGISTER_EVENT")) {
			} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
			} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			}

			// Removes the extra from the activity's current intent, so a recreation does not
			// handle the same notification again.
			resetIntentValues();
		}
	}

	/**
	 * will check main activity intent and if it contains any PushWoosh data,
	 * will clear it so we don't handle this intent again
	 */
	private void resetIntentValues() {
		// The else-if chain removes only the first matching extra per call.
		Intent mainAppIntent = getIntent();

		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}

		setIntent(mainAppIntent);
	}

	private void showMessage(String title, String message,
			final String internalUrl) {
		// The dialog text below is the TextView's own string, with its links found through the
		// autolink mask.
		final SpannableString su = new SpannableString(message);
		TextView tv = new TextView(this);
		tv.setText(title + "  " + message);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// every link type
		tv.setAutoLinkMask(-1);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		Linkify.addLinks(su, Linkify.WEB_URLS);

		// Not cancelable, so the dialog closes only through OK, which loads internalUrl when one
		// is present.
		AlertDialog.Builder textDialog = new AlertDialog.Builder(this)
				.setTitle("The Event App").setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (internalUrl != null && !internalUrl.isEmpty()) {
							mainWebView.load(internalUrl, null);
						}
					}
				});

		textDialog.setView(tv);
		textDialog.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent first lets resetIntentValues, which reads getIntent, clear
		// extras on this new intent.
		setIntent(intent);
		checkMessage(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Receivers are active only while the activity is in the foreground; onPause removes them.
		registerReceivers();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (mainWebView != null) {
			// Lets the view finish activity requests it started, such as choosing a file.
			mainWebView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceivers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Does not cancel pending tasks; the polling loops stop at their next check.
		destroyed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the state of the WebView
		mainWebView.saveState(outState);
		outState.putBoolean("isLocatorBuilt", isLocatorBuilt);
		outState.putBoolean("pagesPreloaded", pagesPreloaded);
		outState.putBoolean("filesDownloaded", filesDownloaded);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// Restore the state of the WebView
		mainWebView.restoreState(inState);
	}

}

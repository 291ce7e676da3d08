/*
 * Drives MainActivity under Robolectric with its real layout, and plays the page's bridge calls,
 * push broadcasts, connectivity changes and user taps. A local HttpServer on a free port serves
 * event files whose body is "file " plus the path. It counts every request and drops the
 * connection for names ending in cut.txt. Helpers start the activity, read the main view's last
 * loaded URL, save instance state and run the main looper until a condition holds. The tests cover
 * the start URL and tokens, setup, position posting, push handling, link routing, cache mode and
 * event file downloads.
 */
package com.privilor.capitacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.arellomobile.android.push.PushManager;
import com.google.gson.Gson;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.shared.Coordinate;
import com.privilor.capitacs.ExternalResourceManagement.ExternalResourceInfo;
import com.privilor.capitacs.ExternalResourceManagement.ExternalResourceManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xwalk.core.XWalkPreferences;

/**
 * MainActivity with its real layout and the stand-ins; the test plays the host's part
 * (the page's JavaScript, the engine, the push service, the user).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The start URL before any token or device parameter is appended.
	 */
	static final String START = "https://m.eventapp.example/app/?v=android.2.1.3";

	HttpServer server;
	/**
	 * Bodies of position posts, filled only by the port-80 server in the posting test.
	 */
	final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
	/**
	 * Counts every request the file server receives, including the dropped ones.
	 */
	final AtomicInteger requests = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// Event files are written under external storage, so it is reported as mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = ("file " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			if (exchange.getRequestURI().getPath().endsWith("cut.txt")) {
				// the connection drops after part of the body
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body);
				exchange.getResponseBody().flush();
				// Throwing from the handler makes the server drop the connection in the middle of
				// the body.
				throw new IllegalStateException("connection dropped");
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Builds the lenient setup JSON the page would pass to androidBridgeSetup. notifyPerUpdates
	 * sets how often positions are posted. The second file asks for ../x.txt to check that names
	 * outside the event folder are refused.
	 */
	String setupJson(int notifyPerUpdates) {
		String files = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
		return "{apiKey:'key-1',userID:7,eventID:42,buildingID:9,eventURL:'http://127.0.0.1:8080/app/',"
				+ "updateURL:'/api/position',notifyPerUpdates:" + notifyPerUpdates
				+ ",pagesToCrawl:['http://127.0.0.1/p1','http://127.0.0.1/p2'],"
				+ "filesToDownload:[{Url:'" + files + "a.txt',FileName:'a.txt'},{Url:'" + files
				+ "x.txt',FileName:'../x.txt'}]}";
	}

	/**
	 * setup() takes the activity through create, start, resume and visible.
	 */
	static ActivityController<MainActivity> start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static String mainUrl(MainActivity activity) {
		// R.id.wb is the main view. Its shadow records the last URL loaded, including javascript:
		// calls.
		return shadowOf((WebView) activity.findViewById(R.id.wb)).getLastLoadedUrl();
	}

	/**
	 * Polls every 20 ms and runs pending main-looper tasks in between, so background results can
	 * reach the activity. Fails after 20 seconds.
	 */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static Map<String, Object> tags() {
		// Reads the tags the push manager holds, which is where sent tags end up.
		return PushManager.getInstance(RuntimeEnvironment.getApplication()).getTags();
	}

	static Bundle saved(ActivityController<MainActivity> controller) {
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		return state;
	}

	@Test
	public void startUrlCarriesTheKeptDeviceTokenAndTheSessionTokenThatThePageSaved() {
		MainActivity first = start(null).get();
		String device = first.getDeviceToken();
		// The first launch has no session token, so only the device parameter is appended.
		assertEquals(START + "&device=" + device, mainUrl(first));
		assertFalse(XWalkPreferences.getValue("remote-debugging"));
		assertFalse(XWalkPreferences.getValue("allow-universal-access-from-file"));
		assertEquals("", first.getSessionToken());

		// The session token is kept across launches. A new activity reuses it and puts token
		// before device, and the device token also stays the same.
		first.setSessionToken("s-1");
		MainActivity next = start(null).get();
		assertEquals(START + "&token=s-1&device=" + device, mainUrl(next));
		assertEquals("s-1", next.getSessionToken());
		assertEquals(device, next.getDeviceToken());
	}

	@Test
	public void setupBuildsTheLocatorOnceSendsTheTagsAndDownloadsTheFiles() throws Exception {
		ActivityController<MainActivity> controller = start(null);
		// Setup runs on a recreated activity, so the locator is built after recreation.
		controller.recreate();
		MainActivity activity = controller.get();
		activity.androidBridgeSetup(setupJson(0));
		IndoorsFactory locator = IndoorsFactory.getInstance();
		assertEquals("key-1", locator.apiKey);
		assertEquals(9, locator.buildingId);
		assertSame(activity, locator.listener);
		// A second setup with the same JSON keeps the same locator instance.
		activity.androidBridgeSetup(setupJson(0));
		assertSame(locator, IndoorsFactory.getInstance());

		// UserEvent joins userID and eventID with an underscore, so 7 and 42 give 7_42.
		waitUntil(() -> "7_42".equals(tags().get("UserEvent")));
		assertEquals(42, tags().get("Event"));

		File dir = new File(Environment.getExternalStorageDirectory(), "ggmobile/42");
		waitUntil(() -> new File(dir, "a.txt").exists());
		// ../x.txt would land beside the event folder, so it is refused.
		assertFalse(new File(dir.getParentFile(), "x.txt").exists());
	}

	@Test
	public void logOffSendsZeroIds() throws Exception {
		MainActivity activity = start(null).get();
		activity.androidBridgeSetup(setupJson(0));
		// Also waits until canSendTags is true, so the first send has finished before logOff sends
		// again.
		waitUntil(() -> "7_42".equals(tags().get("UserEvent")) && ((SendTagsFragment) activity
				.getSupportFragmentManager().findFragmentByTag("send_tags_status_fragment_tag")).canSendTags());
		activity.logOff();
		// Logging off resets both ids, so UserEvent becomes 0_0 and Event becomes 0.
		waitUntil(() -> "0_0".equals(tags().get("UserEvent")));
		assertEquals(0, tags().get("Event"));
	}

	@Test
	public void preloadWalksThePagesOnceAndSurvivesRecreation() throws Exception {
		ActivityController<MainActivity> controller = start(null);
		controller.get().androidBridgeSetup(setupJson(0));
		WebView hidden = controller.get().findViewById(R.id.hwb);
		// pagesPreloaded appears in saved state once the hidden view has walked every page; p2,
		// the last page, is the last one loaded.
		waitUntil(() -> saved(controller).getBoolean("pagesPreloaded"));
		assertEquals("http://127.0.0.1/p2", shadowOf(hidden).getLastLoadedUrl());
		IndoorsFactory locator = IndoorsFactory.getInstance();
		String startUrl = mainUrl(controller.get());
		// Puts the start URL into the main view's history so the restored current entry can be
		// checked after recreation.
		shadowOf((WebView) controller.get().findViewById(R.id.wb)).pushEntryToHistory(startUrl);

		controller.recreate();
		MainActivity recreated = controller.get();
		Bundle state = saved(controller);
		assertTrue(state.getBoolean("pagesPreloaded"));
		assertTrue(state.getBoolean("isLocatorBuilt"));
		assertTrue(state.getBoolean("filesDownloaded"));
		recreated.androidBridgeSetup(setupJson(0));
		// Gives a restarted preload time to appear. None does, because the restored flags say
		// pages, locator and files are all done.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf((WebView) recreated.findViewById(R.id.hwb)).getLastLoadedUrl());
		assertSame(locator, IndoorsFactory.getInstance());
		// The main view's history survives recreation.
		assertEquals(startUrl, ((WebView) recreated.findViewById(R.id.wb)).copyBackForwardList().getCurrentItem().getUrl());
	}

	@Test
	public void everySecondPositionIsPostedAndShownWhenNotifyPerUpdatesIsOne() throws Exception {
		// updateURL is a relative path, and the posts arrive on port 80 of the loopback host.
		HttpServer port80 = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		port80.createContext("/api/position", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				posts.add(exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		port80.start();
		try {
			MainActivity activity = start(null).get();
			activity.androidBridgeSetup(setupJson(1));
			String startUrl = mainUrl(activity);
			// With notifyPerUpdates 1 the first position is skipped; the second is both shown and
			// posted.
			IndoorsFactory.getInstance().listener.positionUpdated(new Coordinate(1, 2, 3), 4);
			assertEquals(startUrl, mainUrl(activity));
			IndoorsFactory.getInstance().listener.positionUpdated(new Coordinate(10, 20, 1), 5);
			// The page receives x, y, z and accuracy through a javascript: call.
			assertEquals("javascript:updateUserPosition(10,20,1,5)", mainUrl(activity));

			String post = posts.poll(10, TimeUnit.SECONDS);
			assertEquals("POST {\"userID\":7,\"eventID\":42,\"buildingID\":9,"
					+ "\"position\":{\"x\":10,\"y\":20,\"z\":1,\"accuracy\":5}}", post);
			// No further post arrives in the next half second.
			assertNull(posts.poll(500, TimeUnit.MILLISECONDS));
			// Waits until no thread of a class nested in MainActivity is left running, so none
			// outlives the test.
			waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getName().startsWith(MainActivity.class.getName())));
		} finally {
			port80.stop(0);
		}
	}

	@Test
	public void registersForPushAtStartAndReceivesTheRegistration() {
		MainActivity activity = start(null).get();
		// Starting the activity broadcasts the registration first, with an action prefixed by the
		// package name.
		Intent registered = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.privilor.capitacs.com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION",
				registered.getAction());
		assertNotNull(registered.getStringExtra("REGISTER_EVENT"));
		// The activity's own receiver is registered for that action.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(registered)
				.contains(activity.mBroadcastReceiver));
	}

	static Intent push(String title, String custom) {
		Intent push = new Intent("com.privilor.capitacs.action.PUSH_MESSAGE_RECEIVE");
		// Title and message go under pw_data_json_string, and optional custom JSON goes under u.
		push.putExtra("pw_data_json_string", "{\"title\":\"" + title + "\",\"l\":\"Doors open\"}");
		if (custom != null)
			push.putExtra("u", custom);
		return push;
	}

	static AlertDialog receive(Intent push) {
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the newest dialog, whether or not this push created it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void pushWhileRunningShowsADialogWhoseOkLoadsTheInternalUrl() {
		ActivityController<MainActivity> controller = start(null);
		MainActivity activity = controller.get();
		AlertDialog dialog = receive(push("Keynote", "{\"internalUrl\":\"http://127.0.0.1/news\"}"));
		// The dialog title is the app name, not the push title.
		assertEquals("The Event App", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.1/news", mainUrl(activity));

		// Without custom data, or with custom data that has no internalUrl, OK leaves the page
		// unchanged.
		for (String custom : new String[] { null, "{}" }) {
			receive(push("Lunch", custom)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals("http://127.0.0.1/news", mainUrl(activity));
		}

		controller.pause();
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// No dialog appears while the activity is paused, so the latest dialog is still the
		// earlier one.
		assertSame(last, receive(push("Paused", null)));
		controller.resume();
		// After resume, pushes show dialogs again.
		assertFalse(last == receive(push("Resumed", null)));
	}

	@Test
	public void pushThatOpenedTheAppLoadsItsUrlAndIsCleared() {
		// A push that opened the app arrives in the launch intent under PUSH_RECEIVE_EVENT, with
		// its custom JSON under u.
		Intent opened = new Intent().putExtra("PUSH_RECEIVE_EVENT",
				new Gson().toJson(Map.of("u", "{\"internalUrl\":\"http://127.0.0.1/a\"}")));
		ActivityController<MainActivity> controller = start(opened);
		assertEquals("http://127.0.0.1/a", mainUrl(controller.get()));
		// The extra is removed once it has been handled.
		assertFalse(controller.get().getIntent().hasExtra("PUSH_RECEIVE_EVENT"));

		// A push delivered while the app is running comes through onNewIntent and is handled the
		// same way.
		controller.newIntent(new Intent().putExtra("PUSH_RECEIVE_EVENT",
				new Gson().toJson(Map.of("u", "{\"internalUrl\":\"http://127.0.0.1/b\"}"))));
		assertEquals("http://127.0.0.1/b", mainUrl(controller.get()));
		assertFalse(controller.get().getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
	}

	@Test
	public void externalLinksOpenOutsideAndOthersLoadInPlace() {
		MainActivity activity = start(null).get();
		org.xwalk.core.XWalkView view = activity.findViewById(R.id.wb);
		String before = mainUrl(activity);
		// Social profile links, DownloadRedirect.ashx and external=true URLs each start an
		// ACTION_VIEW activity and leave the page as it was.
		for (String url : new String[] { "https://twitter.com/event", "https://www.linkedin.com/in/x",
				"https://host/DownloadRedirect.ashx?id=1", "https://host/page?external=true" }) {
			view.load(url, null);
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(url, opened.getDataString());
			assertEquals(before, mainUrl(activity));
		}
		// Any other URL loads in the view, and no activity is started.
		view.load("https://m.eventapp.example/app/agenda", null);
		assertEquals("https://m.eventapp.example/app/agenda", mainUrl(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cacheModeFollowsConnectivity() throws Exception {
		ActivityController<MainActivity> controller = start(null);
		WebView view = controller.get().findViewById(R.id.wb);
		ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the cache mode becomes 1 (LOAD_CACHE_ELSE_NETWORK), and with
		// Wi-Fi connected it returns to -1 (LOAD_DEFAULT). The change arrives asynchronously, so
		// the test polls.
		waitUntil(() -> view.getSettings().getCacheMode() == 1);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		waitUntil(() -> view.getSettings().getCacheMode() == -1);

		// After destroy, connectivity changes no longer reach the view, and the mode stays -1
		// through 2.5 seconds of looper runs.
		controller.pause().stop().destroy();
		shadowOf(cm).setActiveNetworkInfo(null);
		for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, view.getSettings().getCacheMode());
	}

	@Test
	public void eventFilesLandInTheEventFolderAndNamesOutsideItAreRefused() throws Exception {
		ExternalResourceInfo file = new Gson().fromJson(
				"{Url:'http://127.0.0.1:" + server.getAddress().getPort() + "/files/b.txt',FileName:'b.txt'}",
				ExternalResourceInfo.class);
		ExternalResourceInfo outside = new Gson().fromJson("{Url:'" + file.Url + "',FileName:'../b.txt'}",
				ExternalResourceInfo.class);
		ExternalResourceInfo cut = new Gson().fromJson("{Url:'" + file.Url.replace("b.txt", "cut.txt")
				+ "',FileName:'cut.txt'}", ExternalResourceInfo.class);
		ExternalResourceManager manager = new ExternalResourceManager(
				new ExternalResourceInfo[] { file, outside, cut }, 5);
		// Status stays null until all three entries are handled. Its text gives the byte count of
		// b.txt, the only file saved.
		waitUntil(() -> manager.Status != null);
		File saved = new File(Environment.getExternalStorageDirectory(), "ggmobile/5/b.txt");
		assertEquals("file /files/b.txt", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		assertEquals("Downloaded " + saved.length() + " bytes", manager.Status);
		assertFalse(new File(saved.getParentFile().getParentFile(), "b.txt").exists());
		// A transfer cut partway leaves no partial file behind.
		assertFalse(new File(saved.getParentFile(), "cut.txt").exists());
		// Three requests mean each entry was fetched once, the refused ../b.txt included.
		assertEquals(3, requests.get());
	}
}

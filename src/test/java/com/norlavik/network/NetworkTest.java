/*
 * Tests HttpConnectionProvider against an in-process HttpServer on the loopback interface, and
 * tests how StorageUtils handles the app folder. The server records each request as method, path,
 * X-Req header and body. It answers /status/N paths with code N and no body. Every other path gets
 * a fixed body and an Answer header, and /file/ paths also get a Content-Disposition file name.
 * Each test builds requests through request(), then checks the NetworkStatus returned, the
 * HttpResponse filled in and what the server received.
 */
package com.norlavik.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.norlavik.locator.HttpMethod;
import com.norlavik.locator.HttpRequest;
import com.norlavik.locator.HttpResponse;
import com.norlavik.locator.IProgressListener;
import com.norlavik.locator.NetworkStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HttpConnectionProvider against a server on 127.0.0.1, and StorageUtils. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HttpServer server;
	/**
	 * One entry per request the server handled, in arrival order. Its size shows whether a failed
	 * call ever reached the server.
	 */
	final List<String> received = new ArrayList<>();
	final HttpConnectionProvider provider = new HttpConnectionProvider(RuntimeEnvironment.getApplication());

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the operating system choose a free port; request() reads the chosen port
		// back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			try (InputStream in = exchange.getRequestBody()) {
				received.add(exchange.getRequestMethod() + " " + path + " "
						+ exchange.getRequestHeaders().getFirst("X-Req") + " "
						+ new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			if (path.startsWith("/status/")) {
				// substring(8) drops the "/status/" prefix, so /status/404 answers 404. A length
				// of -1 sends no body.
				exchange.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
			} else {
				if (path.startsWith("/file/"))
					exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + path.substring(6));
				exchange.getResponseHeaders().add("Answer", "yes");
				byte[] body = "map data".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	HttpRequest request(HttpMethod method, String path) {
		HttpRequest request = new HttpRequest();
		request.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		request.method = method;
		// Each request carries X-Req, so the server log also shows that custom headers go out.
		request.headers.set("X-Req", "r1");
		return request;
	}

	@Test
	public void getAnswersTheBodyAndHeaders() {
		HttpResponse response = new HttpResponse();
		assertEquals(NetworkStatus.NETWORK_OK, provider.httpRequest(request(HttpMethod.HTTP_GET, "/a"), response, null));
		assertEquals(200, response.code);
		assertEquals("map data", response.body);
		assertEquals("yes", response.headers.get("Answer"));
		// The trailing space is the empty body of the GET.
		assertEquals("GET /a r1 ", received.get(0));
	}

	@Test
	public void postSendsTheBodyOrTheUploadFileAndAMissingFileFailsBeforeSending() throws Exception {
		HttpRequest post = request(HttpMethod.HTTP_POST, "/p");
		post.body = "{\"a\":1}";
		assertEquals(NetworkStatus.NETWORK_OK, provider.httpRequest(post, new HttpResponse(), null));
		File upload = tmp.newFile("up.bin");
		Files.write(upload.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
		post.upload_file = upload.getPath();
		// Once upload_file is set, the file's contents are sent in place of body, as the second
		// logged entry shows.
		assertEquals(NetworkStatus.NETWORK_OK, provider.httpRequest(post, new HttpResponse(), null));
		assertEquals(List.of("POST /p r1 {\"a\":1}", "POST /p r1 file body"), received);

		post.upload_file = new File(tmp.getRoot(), "missing").getPath();
		// A missing upload file gives REQUEST_FAIL. The unchanged count of 2 shows the request
		// never reached the server.
		assertEquals(NetworkStatus.NETWORK_REQUEST_FAIL, provider.httpRequest(post, new HttpResponse(), null));
		assertEquals(2, received.size());
	}

	@Test
	public void downloadSavesUnderTheGivenNameOnceAndNeverOutsideTheFolder() throws Exception {
		File folder = new File(tmp.getRoot(), "maps/new");
		HttpRequest download = request(HttpMethod.HTTP_GET, "/file/map.zip");
		// maps/new does not exist yet, so the download has to create the folder before saving.
		download.download_path = folder.getPath();
		List<Integer> progress = new ArrayList<>();
		IProgressListener listener = new IProgressListener() {
			@Override
			public void onProgressUpdate(int done, int total) {
				// Converts each update to a percentage of total; the last update must reach 100.
				progress.add(done * 100 / total);
			}
		};
		HttpResponse response = new HttpResponse();
		assertEquals(NetworkStatus.NETWORK_OK, provider.httpRequest(download, response, listener));
		assertEquals("map.zip", response.download_file_name);
		assertEquals("map data", new String(Files.readAllBytes(new File(folder, "map.zip").toPath()), StandardCharsets.UTF_8));
		assertEquals(100, (int) progress.get(progress.size() - 1));

		// Downloading the same name again gives RESPONSE_FAIL instead of overwriting the saved
		// file.
		assertEquals(NetworkStatus.NETWORK_RESPONSE_FAIL, provider.httpRequest(download, new HttpResponse(), null));
		download.url = download.url.replace("map.zip", "..%2Fescaped.zip");
		// A name that climbs out of the folder fails, and nothing is written in the parent folder.
		assertEquals(NetworkStatus.NETWORK_RESPONSE_FAIL, provider.httpRequest(download, new HttpResponse(), null));
		assertFalse(new File(folder.getParentFile(), "escaped.zip").exists());

		download.url = download.url.replace("..%2Fescaped.zip", "%22quoted.zip%22");
		// Quotes around the offered file name are stripped, both in download_file_name and in the
		// saved file.
		assertEquals(NetworkStatus.NETWORK_OK, provider.httpRequest(download, response, null));
		assertEquals("quoted.zip", response.download_file_name);
		assertTrue(new File(folder, "quoted.zip").exists());
	}

	@Test
	public void statusFollowsTheResponseCodeAndTheHost() {
		// A 304 still counts as OK, while a 404 is a request failure.
		assertEquals(NetworkStatus.NETWORK_OK, provider.httpRequest(request(HttpMethod.HTTP_GET, "/status/304"), new HttpResponse(), null));
		assertEquals(NetworkStatus.NETWORK_REQUEST_FAIL, provider.httpRequest(request(HttpMethod.HTTP_GET, "/status/404"), new HttpResponse(), null));
		HttpRequest unknownHost = request(HttpMethod.HTTP_HEAD, "/");
		// The .invalid top-level name never resolves, so the provider reports NO_CONNECTION.
		unknownHost.url = "http://no-such-host.invalid/";
		assertEquals(NetworkStatus.NETWORK_NO_CONNECTION, provider.httpRequest(unknownHost, new HttpResponse(), null));
	}

	@Test
	public void connectivityFollowsTheActiveNetwork() {
		assertTrue(provider.checkInternetConnectivity());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, checkInternetConnectivity returns false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(provider.checkInternetConnectivity());
	}

	@Test
	public void appDirFollowsTheLastCallerAndIsCleared() throws Exception {
		// appDir is a static cache. Resetting it through reflection keeps a value left by another
		// test out of this one.
		Field appDirField = StorageUtils.class.getDeclaredField("appDir");
		appDirField.setAccessible(true);
		appDirField.set(null, null);
		// Called while nothing is cached; the test fails if this throws.
		StorageUtils.clearAppDir();

		// A null context gives the library folder under external storage. The application context
		// gives a subfolder named after the package, and that folder is the value left cached.
		File sdkDir = StorageUtils.getAppDir(null);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.norlavik.library"), sdkDir);
		File appDir = StorageUtils.getAppDir(RuntimeEnvironment.getApplication());
		assertEquals(new File(sdkDir, "com.privilor.capitacs"), appDir);

		assertTrue(new File(appDir, "maps").mkdirs());
		assertTrue(new File(appDir, "maps/m.zip").createNewFile());
		assertTrue(new File(sdkDir, "other").createNewFile());
		// Deletes the folder from the last getAppDir call, including maps/m.zip, while a sibling
		// file in the library folder stays.
		StorageUtils.clearAppDir();
		assertFalse(appDir.exists());
		assertTrue(new File(sdkDir, "other").exists());
	}
}

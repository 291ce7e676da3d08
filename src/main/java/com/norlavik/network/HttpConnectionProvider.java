/*
 * Runs the SDK's HTTP requests through HttpURLConnection and reports each outcome as a
 * NetworkStatus, and checks connectivity through the Android ConnectivityManager. httpRequest sets
 * the verb and stream flags with configureConnection, copies the request headers, and sends either
 * an upload file or the UTF-8 body. It then copies the status code and response headers into the
 * caller's HttpResponse. On a success code, the body is either streamed into a file in the
 * download directory, which isInsideDirectory checks and progress callbacks follow, or stored as a
 * string. Exceptions are mapped to status values, and the connection is disconnected in a finally
 * block.
 */
package com.norlavik.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.norlavik.locator.CppMapOfStringsAndStrings;
import com.norlavik.locator.HttpMethod;
import com.norlavik.locator.HttpRequest;
import com.norlavik.locator.HttpResponse;
import com.norlavik.locator.INetworkProvider;
import com.norlavik.locator.IProgressListener;
import com.norlavik.locator.NetworkStatus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides network access for the SDK. Implements the {@link INetworkProvider}
 */
public class HttpConnectionProvider extends INetworkProvider {

	private static final Logger logger = LoggerFactory.getLogger(new Object() {
		// Derives the logger name from the enclosing class.
	}.getClass().getEnclosingClass());
	/**
	 * Read only by checkInternetConnectivity, to reach the connectivity system service.
	 */
	private Context context;

	public HttpConnectionProvider(Context context) {
		this.context = context;
	}

	@Override
	public boolean checkInternetConnectivity() {
		// Gives true only when an active network exists and reports itself connected; any
		// exception, such as a missing service, is logged and gives false.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isConnected())
				return true;
		} catch (Exception e) {
			logger.debug("Checking connectivity failed: ", e);
		}
		return false;
	}

	@Override
	public NetworkStatus httpRequest(HttpRequest request, HttpResponse response, IProgressListener listener) {
		InputStream in = null;
		FileOutputStream fos = null;
		HttpURLConnection urlConnection = null;
		int responseCode;
		String key;

		logger.info("executing request: {}", request.getUrl());
		try {

			URL url = new URL(request.getUrl());
			urlConnection = (HttpURLConnection) url.openConnection();
			configureConnection(urlConnection, request.getMethod());
			CppMapOfStringsAndStrings headers = request.getHeaders();
			/* Set the connection header properties */
			for (Iterator<String> iterator = headers.iterator(); iterator.hasNext();) {
				key = iterator.next();
				// addRequestProperty adds to any value already set for the key rather than
				// replacing it.
				urlConnection.addRequestProperty(key, headers.get(key));
			}
			Closer io = Closer.create();
			String upload_path = request.getUpload_file();
			try {
				// An upload file takes precedence over the body; a named file that does not exist
				// fails the request before anything is sent. An empty body writes nothing.
				if (upload_path != null && !upload_path.equals("")) {
					File upload_file = new File(upload_path);
					if (upload_file.exists()) {
						Files.copy(upload_file, io.register(new BufferedOutputStream(urlConnection.getOutputStream())));
					} else {
						return NetworkStatus.NETWORK_REQUEST_FAIL;
					}
				} else {
					if (!request.getBody().isEmpty())
						ByteSource.wrap(request.getBody().getBytes(Charsets.UTF_8)).copyTo(
								io.register(new BufferedOutputStream(urlConnection.getOutputStream())));
				}
			} finally {
				// Closing flushes the buffered output, so the whole payload has been written
				// before getResponseCode below waits for the reply.
				io.close();
			}
			// Execute the connection and save the httpresponse in to local vars
			responseCode = urlConnection.getResponseCode();
			logger.debug("Response code: {}", responseCode);
			response.setCode(responseCode);
			CppMapOfStringsAndStrings headers_response = response.getHeaders();
			for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
				List<String> lst = entry.getValue();
				// HttpURLConnection reports the status line under a null key, which is skipped
				// here.
				if (Strings.isNullOrEmpty(entry.getKey()))
					continue;
				for (String val : lst) {
					// A header with several values calls set once per value, in the order the
					// connection lists them.
					headers_response.set(entry.getKey(), val);
				}
			}
			// Only 200, 201 and 202 read a body. A 304 also gives NETWORK_OK but reads nothing,
			// and any other code gives NETWORK_REQUEST_FAIL after the code and headers are already
			// stored in the response.
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_CREATED:
			case HttpURLConnection.HTTP_ACCEPTED:
				// Parse and process response
				String download_path = request.getDownload_path();
				try {
					if (download_path != null && !download_path.equals("")) {
						File download_dir = new File(download_path);
						if (!download_dir.exists()) {
							if (!download_dir.mkdirs()) {
								return NetworkStatus.NETWORK_REQUEST_FAIL;
							}
						}
						String savedAs = null;
						String contentDisp = urlConnection.getHeaderField("Content-Disposition");
						// Takes the text after the first "=" up to any next one, without quotes, so
						// "attachment; filename=map.zip" and "attachment; filename=\"map.zip\"" give
						// "map.zip". Without such a header, the current time in milliseconds becomes
						// the file name.
						if (contentDisp != null && contentDisp.indexOf("=") != -1) {
							savedAs = contentDisp.split("=")[1].replace("\"", "");
						} else {
							savedAs = String.valueOf(System.currentTimeMillis());
						}
						response.setDownload_file_name(savedAs);
						// A name such as "../x" from the header can point outside download_path,
						// so the canonical check below rejects it with NETWORK_RESPONSE_FAIL.
						File outputFile = new File(download_path + File.separator + savedAs);
						if (!isInsideDirectory(download_dir, outputFile)) {
							logger.error("File name {} does not resolve inside {}. Cannot save response.", savedAs,
									download_dir.getAbsolutePath());
							return NetworkStatus.NETWORK_RESPONSE_FAIL;
						}
						// createNewFile returns false when the file already exists, so an earlier
						// download is never overwritten.
						if (outputFile.createNewFile()) {
							// getContentLength returns -1 when the length is unknown; progress is
							// then not reported.
							int fileLength = urlConnection.getContentLength();
							in = io.register(urlConnection.getInputStream());

							fos = io.register(new FileOutputStream(outputFile.getAbsolutePath()));

							byte data[] = new byte[4096];
							int total = 0;
							int count;
							// Progress reports the running total. For a 10000-byte body read in
							// full 4096-byte chunks, the calls are (4096, 10000), (8192, 10000)
							// and (10000, 10000), though read may return fewer bytes per call.
							while ((count = in.read(data)) != -1) {
								total += count;
								// publishing the progress....
								if (fileLength > -1 && listener != null) {
									listener.onProgressUpdate(total, fileLength);
								}
								fos.write(data, 0, count);
							}
						} else {
							logger.error("File {} already exists. Cannot save response.", outputFile.getAbsolutePath());
							return NetworkStatus.NETWORK_RESPONSE_FAIL;
						}
					} else {
						/* content will be saved in the body */
						response.setBody(CharStreams.toString(io.register(new InputStreamReader(urlConnection.getInputStream()))));
					}
				} finally {
					// Closes the input and file streams registered above before the status is
					// returned.
					io.close();
				}
				return NetworkStatus.NETWORK_OK;
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				return NetworkStatus.NETWORK_OK;
			default:
				return NetworkStatus.NETWORK_REQUEST_FAIL;
			}
		} catch (FileNotFoundException e) {
			// These more specific IOException subclasses must be caught before the general
			// IOException handler below, or they would map to NETWORK_NO_CONNECTION. Throwable
			// also catches the IllegalArgumentException from configureConnection.
			logger.error("Error posting file at ", e);
			return NetworkStatus.NETWORK_REQUEST_FAIL;
		} catch (ProtocolException e) {
			logger.error("Error setting requestmethod: ", e);
			return NetworkStatus.NETWORK_REQUEST_FAIL;
		} catch (MalformedURLException e) {
			logger.error("Malformed URL: ", e);
			return NetworkStatus.NETWORK_REQUEST_FAIL;
		} catch (UnknownHostException e) {
			logger.warn("Could not execute request due to missing internet connection:");
			logger.warn(e.getMessage());
			return NetworkStatus.NETWORK_NO_CONNECTION;
		} catch (IOException e) {
			logger.error("Error while reading/writing from/to stream: ", e);
			return NetworkStatus.NETWORK_NO_CONNECTION;
		} catch (Throwable e) {
			logger.error("unknown error while reading/writing from/to stream: ", e);
			return NetworkStatus.NETWORK_REQUEST_FAIL;
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator keeps "/dl" from
	 * matching "/dl2/x", and the directory itself does not count as inside.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	private void configureConnection(HttpURLConnection connection, HttpMethod method) throws ProtocolException {
		// setRequestMethod throws ProtocolException for a verb HttpURLConnection does not support,
		// such as "NO_METHOD", before the switch runs.
		connection.setRequestMethod(toMethodString(method));
		// PUT and POST enable output so a body can be written; GET and HEAD disable it. All four
		// enable input so the response can be read.
		switch (method) {
		case HTTP_PUT:
			connection.setDoOutput(true);
			connection.setDoInput(true);
			break;
		case HTTP_POST:
			connection.setDoOutput(true);
			connection.setDoInput(true);
			break;
		case HTTP_GET:
			connection.setDoOutput(false);
			connection.setDoInput(true);
			break;
		case HTTP_HEAD:
			connection.setDoOutput(false);
			connection.setDoInput(true);
			break;
		default:
			throw new IllegalArgumentException("unknown method: " + method.toString());
		}
	}

	/**
	 * Maps the four supported enum values to HTTP verbs; any other value gives "NO_METHOD".
	 */
	private String toMethodString(HttpMethod method) {
		switch (method) {
		case HTTP_PUT:
			return "PUT";
		case HTTP_POST:
			return "POST";
		case HTTP_GET:
			return "GET";
		case HTTP_HEAD:
			return "HEAD";
		default:
			return "NO_METHOD";
		}
	}
}

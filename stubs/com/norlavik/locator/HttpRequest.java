// Stand-in for the positioning engine's locator types (not to be had here): a request that the engine makes.
package com.norlavik.locator;

public class HttpRequest {
	public String url;
	public HttpMethod method = HttpMethod.HTTP_GET;
	public final CppMapOfStringsAndStrings headers = new CppMapOfStringsAndStrings();
	public String body = "";
	public String upload_file;
	public String download_path;

	public String getUrl() {
		return url;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public CppMapOfStringsAndStrings getHeaders() {
		return headers;
	}

	public String getBody() {
		return body;
	}

	public String getUpload_file() {
		return upload_file;
	}

	public String getDownload_path() {
		return download_path;
	}
}

// Stand-in for the positioning engine's locator types (not to be had here): the answer to a request.
package com.norlavik.locator;

public class HttpResponse {
	public int code;
	public final CppMapOfStringsAndStrings headers = new CppMapOfStringsAndStrings();
	public String body;
	public String download_file_name;

	public void setCode(int code) {
		this.code = code;
	}

	public CppMapOfStringsAndStrings getHeaders() {
		return headers;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setDownload_file_name(String name) {
		download_file_name = name;
	}
}

// Stand-in for the positioning engine's locator types (not to be had here): an HTTP method.
package com.norlavik.locator;

public enum HttpMethod {
	HTTP_GET, HTTP_POST, HTTP_PUT, HTTP_HEAD
}

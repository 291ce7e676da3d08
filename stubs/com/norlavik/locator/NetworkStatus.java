// Stand-in for the positioning engine's locator types (not to be had here): how a request ended.
package com.norlavik.locator;

public enum NetworkStatus {
	NETWORK_OK, NETWORK_REQUEST_FAIL, NETWORK_RESPONSE_FAIL, NETWORK_NO_CONNECTION
}

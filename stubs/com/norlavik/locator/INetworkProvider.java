// Stand-in for the positioning engine's locator types (not to be had here): the network access that the
// engine asks for.
package com.norlavik.locator;

public abstract class INetworkProvider {
	public abstract boolean checkInternetConnectivity();

	public abstract NetworkStatus httpRequest(HttpRequest request, HttpResponse response, IProgressListener listener);
}

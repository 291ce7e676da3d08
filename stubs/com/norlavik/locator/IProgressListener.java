// Stand-in for the positioning engine's locator types (not to be had here): a download's progress.
package com.norlavik.locator;

public abstract class IProgressListener {
	public abstract void onProgressUpdate(int done, int total);
}

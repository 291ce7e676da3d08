/*
 * Callbacks through which a tag send reports its start, its result status and its end.
 */
package com.privilor.capitacs;

/**
 * Tells the activity how sending the push tags goes.
 */
public interface SendTagsCallBack {
	void onTaskStarts();

	void onTaskEnds();

	void onStatusChange(int updatedStatus);
}

/*
 * Sends push tags on a background AsyncTask and reports start, status and end to whichever
 * activity is attached. The callback is taken again on every attach and on every submit, and it is
 * cleared on detach. The sending flag stays set from submitTags until the result returns on the
 * main thread, so callers can check canSendTags before starting another send.
 */
package com.privilor.capitacs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.arellomobile.android.push.PushManager;

import java.util.Map;

/**
 * Retained fragment without a view that sends the push tags in the background, so a send
 * survives a configuration change and reports to the current activity.
 */
public class SendTagsFragment extends Fragment {
	public static final int STATUS_SENT = 0;
	public static final int STATUS_FAILED = 1;

	private SendTagsCallBack callBack;
	/**
	 * Set in submitTags and cleared only in onPostExecute; canSendTags reports its inverse.
	 */
	private boolean sending = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callBack = (SendTagsCallBack) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callBack = null;
	}

	public boolean canSendTags() {
		return !sending;
	}

	public void submitTags(final Context context, final Map<String, Object> tags) {
		// Casts the caller, so context must implement SendTagsCallBack.
		callBack = (SendTagsCallBack) context;
		sending = true;
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				callBack.onTaskStarts();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					PushManager.getInstance(context).sendTags(tags);
					return STATUS_SENT;
				} catch (Exception e) {
					return STATUS_FAILED;
				}
			}

			@Override
			protected void onPostExecute(Integer status) {
				sending = false;
				// callBack is null while no activity is attached, for example during recreation.
				// The status is then dropped, although sending has already been cleared.
				if (callBack != null) {
					callBack.onStatusChange(status);
					callBack.onTaskEnds();
				}
			}
		}.execute();
	}
}

// Stand-in for the Google Analytics v2 SDK's Tracker (com.google.analytics.tracking.android).
// Here sendView logs the view and keeps it in a static list that tests read with getSentViews().
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

	private static final List<String> sentViews = new ArrayList<String>();

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public void sendView(String appScreen) {
		synchronized (sentViews) {
			sentViews.add(appScreen);
		}
		Log.i("GoogleAnalytics", "sendView " + appScreen + " (" + trackingId + ")");
	}

	/** Every view sent so far by any tracker, oldest first. */
	public static List<String> getSentViews() {
		synchronized (sentViews) {
			return new ArrayList<String>(sentViews);
		}
	}

	public static void clearSentViews() {
		synchronized (sentViews) {
			sentViews.clear();
		}
	}
}

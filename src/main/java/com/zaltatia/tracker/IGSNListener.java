/*
 * A single callback, called with each install source string.
 */
package com.zaltatia.tracker;

/**
 * The game hands this in through GSNTracker.setListener to hear of each install source.
 */
public interface IGSNListener {
	void onInstallReferrer(String source);
}

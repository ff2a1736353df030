package com.velvilix.referralstore.utils;

/**
 * Told how a request of DMNReferralStoreUtils ended; called on the request's thread.
 */
public interface HttpCallback {

	/**
	 * If the request's thread is not the main thread, views must be reached through a post.
	 */
	void onSuccess(String response);

	void onFailure(String error);
}

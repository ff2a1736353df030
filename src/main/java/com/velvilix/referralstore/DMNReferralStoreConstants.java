package com.velvilix.referralstore;

/**
 * A static final constant is copied into the code that reads it, so changing it needs a full
 * rebuild.
 */
public class DMNReferralStoreConstants {

	/**
	 * When on, the store fetches its config from the config server and loads the boot URL.
	 */
	public static final boolean ENABLE_GCS_JSON_CALL = true;
}

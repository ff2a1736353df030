package com.zalmevia.ampslib;

/**
 * Told by DMOAssetManager how reading the server's asset list ended.
 */
public interface DMOAssetManagerDelegateProtocol {

	/**
	 * Takes a Throwable, so errors as well as exceptions can be passed.
	 */
	void assetManagerServerListDidFailWithError(Throwable error);

	void assetManagerServerListDidFinishLoading();
}

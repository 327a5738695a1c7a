package com.quavalio.powerapp.other_okdgg2012.loading;

/**
 * Told whether the shop's config has loaded.
 */
public interface LoadCallback {
	void onLoaded(boolean success);
}

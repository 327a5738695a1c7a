package com.quavalio.powerapp.other_okdgg2012.loading;

/**
 * Whether the main page has finished loading, and when it last did.
 */
public class LoadingState {

	private static final LoadingState instance = new LoadingState();

	private boolean loaded;
	private long loadedAt;

	public static LoadingState getInstance() {
		return instance;
	}

	/** Marks now as the time of the last finished page. */
	public void refresh() {
		loadedAt = System.currentTimeMillis();
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
}

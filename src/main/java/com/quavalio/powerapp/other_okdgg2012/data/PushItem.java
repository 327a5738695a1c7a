/*
 * A mutable holder for one push in the history list, filled by setters from a stored row. Besides
 * the stored fields it carries checked, the selection state used in edit mode.
 */
package com.quavalio.powerapp.other_okdgg2012.data;

/**
 * A stored push as the history list shows it.
 */
public class PushItem {

	private int id;
	/**
	 * The stored read flag; the adapter treats only "Y" as read.
	 */
	private String checkYn;
	private String benefit;
	private String key;
	private String keyPrefix;
	private String loadUrl;
	private String message;
	private String regDate;
	private String title;
	private String imageUrl;
	private String shareUrl;
	/**
	 * Selection held only in memory: it is never written to the database, unlike checkYn.
	 */
	private boolean checked;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/** "Y" once the push has been opened. */
	public String getCheckYn() {
		return checkYn;
	}

	public void setCheckYn(String checkYn) {
		this.checkYn = checkYn;
	}

	public String getBenefit() {
		return benefit;
	}

	public void setBenefit(String benefit) {
		this.benefit = benefit;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setKeyPrefix(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}

	public String getLoadUrl() {
		return loadUrl;
	}

	public void setLoadUrl(String loadUrl) {
		this.loadUrl = loadUrl;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRegDate() {
		return regDate;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	/** Selected in edit mode. */
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}

package com.quavalio.powerapp.other_okdgg2012.data;

/**
 * The newest push (key, page, text) with the stored login.
 */
public class ShopInfo {
	public String sid;
	public String linkUrl;
	public String message;
	public String id;
	public String password;
}

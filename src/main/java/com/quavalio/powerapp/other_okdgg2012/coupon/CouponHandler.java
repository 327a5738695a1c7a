/*
 * Base for per-platform coupon handlers. Subclasses build the page scripts and judge results,
 * while this class maps the shop type read from AppManager to the URL paths each platform uses.
 * shopType is captured once when a handler is created, so every path method answers for that type.
 * BIZHOST yields null from the coupon path methods, and types not named fall back to default
 * paths.
 */
package com.quavalio.powerapp.other_okdgg2012.coupon;

import com.quavalio.powerapp.other_okdgg2012.util.AppManager;
import com.quavalio.powerapp.other_okdgg2012.util.AppManager.AppType;

public abstract class CouponHandler {
	/**
	 * UNKNOWN is what handlers return when a page confirms neither outcome.
	 */
	public enum CheckResult {
		SUCCESS,
		FAIL,
		UNKNOWN
	}
	
	private final String couponPagePath = "myshop/coupon/coupon.html";
	private final String mypageCouponPath = "mypage/coupon.php";
	private final String couponListPath = "myp/couponlist.php";
	private final String couponRegisterQuery = "?navi=user@user_coupon_register";
	private final String couponSerialPath = "exec/front/myshop/couponSerial";
	private final String couponListPathAlt = "myp/couponlist.php";
	private final String exePath = "exe.php";
	private final String joinResultPath = "member/join_result.html?member_id";
	private final String joinEndPath = "mem/join.php?mode=endjoin";
	
	/**
	 * Read at construction, so a later change in AppManager does not reach an existing handler.
	 */
	private AppType shopType = AppManager.getInstance().getAppType();
	
	public abstract CheckResult checkResult(String url, String html);
	public abstract String loginCheckScript();
	public abstract String couponScript(String serialNumber);
	
	public String getCouponPath() {
		if (shopType == AppType.CAFE24 || shopType == AppType.NEW_CAFE24) {
			return couponPagePath;
		} else if (shopType == AppType.GODOMALL || shopType == AppType.NEW_GODOMALL) {
			return couponListPath;
		} else if (shopType == AppType.NHN_NEW_GODOMALL) {
			return mypageCouponPath;
		} else if (shopType == AppType.BIZHOST) {
			return null;
		}
		
		return couponRegisterQuery;
	}
	
	public boolean isCouponPage(String urlString) {
		// Returns false rather than throwing when the key is null, which happens for BIZHOST.
		String key = getCouponKey();
		
		return (key != null && urlString.contains(key));
	}
	
	// Do not use this if shopType is Bizhost. Coupon operation isn't supported on this platform
	protected String getCouponKey() {
		if (shopType == AppType.CAFE24 || shopType == AppType.NEW_CAFE24) {
			return couponSerialPath;
		} else if (shopType == AppType.GODOMALL || shopType == AppType.NEW_GODOMALL) {
			return couponListPathAlt;
		} else if (shopType == AppType.NHN_NEW_GODOMALL) {
			return mypageCouponPath;
		} else if (shopType == AppType.BIZHOST) {
			return null;
		}

		return exePath;
	}
	
	/**
	 * Only the Cafe24 and Godomall type groups have a join path; every other type gets null.
	 */
	public String getJoinPath() {
		String path = null;

		if (shopType == AppType.CAFE24 || shopType == AppType.NEW_CAFE24) {
			path = joinResultPath;
		} else if (shopType == AppType.GODOMALL || shopType == AppType.NEW_GODOMALL) {
			path = joinEndPath;
		}
		
		return path;
	}
}

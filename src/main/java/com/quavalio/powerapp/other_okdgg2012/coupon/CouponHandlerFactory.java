/*
 * Picks the coupon handler subclass for the shop type held by AppManager. It returns null when no
 * type is set or the type is BIZHOST, so callers must check for null. Both Godomall type groups
 * and NHN_NEW_GODOMALL share GodomallCouponHandler, and unlisted types get DefaultCouponHandler.
 */
package com.quavalio.powerapp.other_okdgg2012.coupon;

import com.quavalio.powerapp.other_okdgg2012.util.AppManager;
import com.quavalio.powerapp.other_okdgg2012.util.AppManager.AppType;

public class CouponHandlerFactory {
	
	public static CouponHandler create() {
		CouponHandler handler = null;
		AppType appType = AppManager.getInstance().getAppType();

		if (appType != null) {
			if ((appType == AppType.CAFE24) || (appType == AppType.NEW_CAFE24)) {
				handler = new Cafe24CouponHandler();
			} else if (appType == AppType.NHN_NEW_GODOMALL) {
				handler = new GodomallCouponHandler();
			} else if ((appType == AppType.GODOMALL) || (appType == AppType.NEW_GODOMALL)) {
				handler = new GodomallCouponHandler();
			} else if (appType == AppType.WHOIS) {
				handler = new WhoisCouponHandler();
			} else if (appType == AppType.BIZHOST) {
				// no coupon handler for Bizhost
			} else {
				handler = new DefaultCouponHandler();
			}
		}
		
		return handler;
	}
}

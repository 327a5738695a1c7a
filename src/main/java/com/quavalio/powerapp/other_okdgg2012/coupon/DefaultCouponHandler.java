/*
 * Builds page scripts for shops of unlisted types. The serial is split on hyphens into four form
 * fields, and the page's own __sys_coupon_register function submits it. checkResult always answers
 * UNKNOWN, so success is never read from the page here.
 */
package com.quavalio.powerapp.other_okdgg2012.coupon;

import java.util.Arrays;

public class DefaultCouponHandler extends CouponHandler {

	/**
	 * Unlike the Cafe24 version, null becomes an empty string, which is what fills the padded
	 * serial parts.
	 */
	private static String escapeJs(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '"' || c == '\'') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '%' || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Needs at least four entries; each goes, in order, to the input named _obj_coupon_no1 to
	 * _obj_coupon_no4, which is hidden before it is filled.
	 */
	private String fillCouponFields(String[] couponDigits) {
		String jScript;
		
		jScript = "javascript:inputarr = document.getElementsByTagName(\"input\");";
		jScript += String
				.format("javascript:for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].name; if(inputtype==\"_obj_coupon_no1\")"
						+ "{inputarr[i].style.visibility='hidden'; inputarr[i].value=\"%s\";}else if(inputtype==\"_obj_coupon_no2\")"
						+ "{inputarr[i].style.visibility='hidden'; inputarr[i].value=\"%s\";}else if(inputtype==\"_obj_coupon_no3\")"
						+ "{inputarr[i].style.visibility='hidden'; inputarr[i].value=\"%s\";}else if(inputtype==\"_obj_coupon_no4\")"
						+ "{inputarr[i].style.visibility='hidden'; inputarr[i].value=\"%s\";}}",
						escapeJs(couponDigits[0]), escapeJs(couponDigits[1]), escapeJs(couponDigits[2]),
						escapeJs(couponDigits[3]));

		jScript += "__sys_coupon_register();";
		return jScript;
	}
	
	@Override
	public CheckResult checkResult(String url, String pageSource) {
		return CheckResult.UNKNOWN;
	}
		
	@Override
	public String loginCheckScript() {
		String jScript;
		
		jScript = "javascript:inputarr = document.getElementsByTagName(\"button\");";
		jScript += "isLogin = \"\";";
		jScript +=  "for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].value; if(inputtype==\"Redeem Gift Card\"){isLogin=\"success\";break;}}"
					+ "if(isLogin==\"success\"){window.Android.isLogin(\"success\");}else{window.Android.isLogin(\"fail\");}";
		
		return jScript;
	}

	@Override
	public String couponScript(String serialNumber) {
		// Example: ABCD-EFGH splits into two parts, and copyOf pads them to ABCD, EFGH, null,
		// null, so the last two fields get empty values; parts past the fourth are dropped.
		return fillCouponFields(Arrays.copyOf(serialNumber.split("-"), 4));
	}

}

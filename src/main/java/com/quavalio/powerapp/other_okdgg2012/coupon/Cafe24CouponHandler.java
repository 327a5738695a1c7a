/*
 * Produces the JavaScript a page runs to detect the coupon entry form and to submit a serial
 * number, and judges the outcome from the loaded URL and page text. loginCheckScript reports back
 * through window.Android.isLogin, couponScript fills and submits the form, and checkResult reads
 * the page that follows.
 */
package com.quavalio.powerapp.other_okdgg2012.coupon;

import com.quavalio.powerapp.other_okdgg2012.util.AppUtil;
import com.quavalio.powerapp.other_okdgg2012.util.AppUtil.LogLevel;

public class Cafe24CouponHandler extends CouponHandler {

	private final String authMessage = "쿠폰 시리얼번호가 인증되었습니다.";
	
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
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
	
	@Override
	public CheckResult checkResult(String url, String pageSource) {
		// Both tests must hold: the URL must contain the key CouponHandler picks for the shop
		// type, and the page must show authMessage.
		if (url.contains(getCouponKey()) && pageSource.contains(authMessage)) {
			return CheckResult.SUCCESS;
		}
		return CheckResult.FAIL;
	}

	@Override
	public String loginCheckScript() {
		String jScript;
		
		jScript = "javascript:inputarr = document.getElementsByTagName(\"input\");";
		jScript += "isLogin = \"\";";
		jScript += "for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].id; if(inputtype=='coupon_code'){isLogin=\"success\";break;}}"
				+ "if(isLogin==\"success\"){window.Android.isLogin(\"success\");}else{window.Android.isLogin(\"fail\");}";

		return jScript;
	}

	@Override
	public String couponScript(String serialNumber) {
		String jScript;

		jScript = "javascript:inputarr = document.getElementsByTagName(\"input\");";
		jScript += String
				.format("javascript:for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].id; if(inputtype=='coupon_code'){inputarr[i].style.visibility='hidden'; inputarr[i].value=\"%s\";}}",
						escapeJs(serialNumber));
		jScript += "btnArr = document.getElementsByTagName(\"button\");";
		jScript += "for(var i = 0; i < btnArr.length; i++){btnValue = btnArr[i].firstChild.nodeValue;if(btnValue==\"쿠폰번호인증\"){btnArr[i].click();}}";
		AppUtil.log(LogLevel.ERROR, "script is " + jScript);
		
		return jScript;
	}
}

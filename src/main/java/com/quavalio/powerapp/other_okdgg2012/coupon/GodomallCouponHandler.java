/*
 * Drives the Godomall coupon form. The script clicks the regist-coupon button, hides the
 * coupon_number[] inputs, fills the first four of them in document order and clicks
 * confirm-coupon. loginCheckScript treats the presence of the regist-coupon button as logged in,
 * and checkResult reads the page after submission.
 */
package com.quavalio.powerapp.other_okdgg2012.coupon;

import java.util.Arrays;
import java.util.Vector;

public class GodomallCouponHandler extends CouponHandler {
	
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
	 * Indexes 0 to 3 are read, so the array must hold at least four entries; null entries become
	 * empty field values through escapeJs.
	 */
	private String fillCouponFields(String couponDigits[]) {
		String jScript;
		
		// 등록 버튼 클릭
		jScript = "btnArr = document.getElementsByTagName(\"button\");";
		jScript += "for(var i = 0; i < btnArr.length; i++){btnValue = btnArr[i].id;if(btnValue=='regist-coupon'){btnArr[i].click();}}";

		// input 쿠폰번호 히든 처리
		jScript += "inputarr = document.getElementsByTagName(\"input\");";
		// Each matching input also gets the id coupon_input_ plus its index in the input list.
		jScript += "for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].name; if(inputtype=='coupon_number[]'){inputarr[i].id = \"coupon_input_\"+i;inputarr[i].style.visibility='hidden';}}";

		// 번호값 붙여넣기
		jScript += "couponField = document.getElementsByName(\"coupon_number[]\");";
		// Each line addresses couponField by a fixed index, so the page needs at least four
		// coupon_number[] fields.
		Vector<String> couponCodeList = new Vector<String>();
		for (int i = 0; i < 4; i++) {
			couponCodeList.addElement(String.format("couponField[" + i + "].value = \"%s\";", escapeJs(couponDigits[i])));
		}
		for (int i = 0; i < couponCodeList.size(); i++) {
			jScript += couponCodeList.elementAt(i);
		}

		// 클릭
		jScript += "btnArr = document.getElementsByTagName(\"button\");";
		jScript += "javascript:for(var i = 0; i < btnArr.length; i++){btnValue = btnArr[i].id;if(btnValue=='confirm-coupon'){btnArr[i].click();}}";
		
		return jScript;
	}
	
	@Override
	public CheckResult checkResult(String url, String pageSource) {
		// The first marker is tested first, so a page on the coupon URL holding both markers gives
		// UNKNOWN, not SUCCESS.
		if (url.contains(getCouponKey()) && pageSource.contains("로그인")) {
			return CheckResult.UNKNOWN;
		} else if (url.contains(getCouponKey()) && pageSource.contains("쿠폰번호가 인증 되었습니다.")) {
			return CheckResult.SUCCESS;
		}
		
		return CheckResult.FAIL;
	}

	@Override
	public String loginCheckScript() {
		String jScript;
		
		jScript = "javascript:inputarr = document.getElementsByTagName(\"button\");";
		jScript += "isLogin = \"\";";
		jScript +=  "for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].id; if(inputtype=='regist-coupon'){isLogin=\"success\";break;}}"
					+ "if(isLogin==\"success\"){window.Android.isLogin(\"success\");}else{window.Android.isLogin(\"fail\");}";
		
		return jScript;
	}

	@Override
	public String couponScript(String serialNumber) {
		String jScript = null;
		
		// Without a hyphen no script is built and null is returned, so callers must handle null.
		if (serialNumber.contains("-")) {
			jScript = fillCouponFields(Arrays.copyOf(serialNumber.split("-"), 4));
		}

		return jScript;
	}
}

/*
 * Builds a WeChat Pay native order for a payment and turns the reply into an HTML snippet that
 * draws a QR code. getInvokerParamsWithSign collects the order fields, filters them, joins them
 * into a link string and signs that with MD5 using the bridge's charset. getHtmlInvoker posts the
 * signed map as XML to the request URL, checks both failure codes, and embeds the returned
 * code_url in a jQuery qrcode script. The filtering, joining, signing, attribute and URL helpers
 * come from WechatOfficialPayBridge.
 */
package com.yn.bbc.server.payment.manager.pay.wechat;

import com.yn.bbc.server.common.utils.HttpClientUtils;
import com.yn.bbc.server.payment.entity.Payment;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 微信商家二维码支付桥
 */
@Component("wechatScanPayBridge")
public class WechatScanPayBridge extends WechatOfficialPayBridge {
	@Override
	public String getPayWay() {
		return "微信商家二维码支付";
	}

	@Override
	public Map<String, String> getBridgeAttrKeyAndDesc() {
		// These two keys are the only settings this bridge declares;
		// PayBridgeConfigServiceImpl.init rebuilds the stored attributes from this map, and
		// getAttribute reads their values back when an order is built.
		Map<String, String> map = new HashMap<String, String>();
		map.put("appid", "微信分配的公众账号ID（企业号corpid即为此appId）");
		map.put("mch_id", "微信支付分配的商户号");
		return map;
	}
	
	@Override
	protected Map<String, Object> getInvokerParamsWithSign(Payment payment) {
		Map<String, Object> tempParams = new HashMap<String, Object>();
		tempParams.put("appid", getAttribute("appid"));
		tempParams.put("mch_id", getAttribute("mch_id"));
		tempParams.put("device_info", "WEB");
		// Nonce of 32 random letters and digits, lowercased, so each request is signed over a
		// different string.
		tempParams.put("nonce_str", RandomStringUtils.randomAlphanumeric(32).toLowerCase());
		tempParams.put("body", payment.getDescription());
		tempParams.put("out_trade_no", payment.getSn());
		tempParams.put("fee_type", "CNY");
		// Amount is sent in fen as a whole number: a money of 12.345 rounds half-up to 12.35, then
		// moving the point two places gives 1235.
		tempParams.put("total_fee", payment.getMoney().setScale(2, RoundingMode.HALF_UP).movePointRight(2).toString());
		tempParams.put("spbill_create_ip", payment.getPayerIp());
		tempParams.put("notify_url", payment.getNotifyUrl());
		tempParams.put("trade_type", "NATIVE");
		// The payment serial number doubles as the product id, as well as out_trade_no.
		tempParams.put("product_id", payment.getSn());
		tempParams.put("sign_type", "MD5");
		Map<String, Object> params = getFilteredParams(tempParams);
		String paramsString = getLinkString(params);
		String signValue = signByMd5(paramsString, getCharset());
		// The sign is added only after signing, so it is never part of the string it signs.
		params.put("sign", signValue);
		return params;
	}
	
	@Override
	public String getHtmlInvoker(Map<String, Object> paramsWithSign) {
		Map<String, Object> result = HttpClientUtils.postXmlForXml(getRequestUrl(), paramsWithSign);
		// String.valueOf turns a missing key into the text "null", so an absent code passes this
		// check instead of throwing.
		if (StringUtils.equals(String.valueOf(result.get("return_code")), "FAIL")) {
			throw new RuntimeException(String.valueOf(result.get("return_msg")));
		}
		// return_code is checked first; result_code is only reached when return_code is not FAIL,
		// and its error text comes from err_code_des.
		if (StringUtils.equals(String.valueOf(result.get("result_code")), "FAIL")) {
			throw new RuntimeException(String.valueOf(result.get("err_code_des")));
		}
		String codeUrl = null == result.get("code_url") ? null : result.get("code_url").toString();
		// Both a missing and an empty code_url end here, so no snippet is ever built without a URL
		// to encode.
		if(StringUtils.isEmpty(codeUrl)) {
			throw new RuntimeException("code_url is empty! Contact admin!");
		}
		StringBuilder builder = new StringBuilder();
		builder.append("<script type=\"text/javascript\" src=\"jquery.js\"></script>")
				.append("<script type=\"text/javascript\" src=\"jquery.qrcode.min.js\"></script>")
				.append("<div id=\"wechatpay_code\"></div> ")
				.append("<script>$(\"#wechatpay_code\").qrcode({")
				.append(" render: \"canvas\",")
				.append(" typeNumber: -1,")
				.append(" correctLevel: 3,")
				.append(" background: \"#ffffff\",")
				.append(" foreground: \"#000000\",")
				.append(" width: 200,")
				.append(" height: 200,")
				.append(" text: \"").append(StringEscapeUtils.escapeEcmaScript(codeUrl)).append("\"});")
				.append("</script>");
		return builder.toString();
	}

}

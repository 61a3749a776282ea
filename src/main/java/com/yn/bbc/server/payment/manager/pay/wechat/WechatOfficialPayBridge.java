/*
 * Runs WeChat in-app (JSAPI) payments from a browser page. getInvokerParamsWithSign first calls
 * the unified-order API server-side to get a prepay_id, then builds and signs the camel-cased
 * parameter set the WeChat JS bridge needs. getHtmlInvoker writes those values into a page that
 * starts the payment, and verifySuccessNotify checks WeChat's asynchronous notice. The static
 * signTheWechatWay holds the WeChat MD5 signing scheme and is also used by WechatCodePayBridge, so
 * changing it changes both bridges.
 */
package com.yn.bbc.server.payment.manager.pay.wechat;

import com.yn.bbc.server.common.utils.HttpClientUtils;
import com.yn.bbc.server.payment.api.dto.PayNoticeVerificationResult;
import com.yn.bbc.server.payment.entity.Payment;
import com.yn.bbc.server.payment.manager.pay.HtmlPayBridge;
import com.yn.bbc.server.payment.manager.pay.PayBridge;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("wechatOfficialPayBridge")
public class WechatOfficialPayBridge extends HtmlPayBridge {

    @Override
    public String getPayWay() {
        return "微信公众号支付";
    }

    @Override
    public String getRequestUrl() {
        return "https://api.mch.weixin.qq.com/pay/unifiedorder";
    }

    @Override
    public Map<String, String> getBridgeAttrKeyAndDesc() {
        Map<String, String> map = new HashMap<>();
        map.put("appid", "微信分配的公众账号ID（企业号corpid即为此appId）");
        map.put("mch_id", "微信支付分配的商户号");
        map.put("secret", "AppSecret 应用密钥");
        return map;
    }

    /**
     * 功能 获取请求参数map
     */
    @Override
    protected Map<String, Object> getInvokerParamsWithSign(Payment payment) {
        //参数map
        Map<String, Object> tempParams = new HashMap<>();
        tempParams.put("appid", this.getAttribute("appid"));
        tempParams.put("mch_id", this.getAttribute("mch_id"));
        tempParams.put("device_info", "WEB");
        // A lower-cased 32-character nonce; another one is drawn for the browser parameters below.
        tempParams.put("nonce_str", RandomStringUtils.randomAlphanumeric(32).toLowerCase());
        tempParams.put("body", payment.getRelatedSubject());
        tempParams.put("out_trade_no", payment.getSn());
        tempParams.put("fee_type", "CNY");
        // Unified order needs the amount in fen: 12.35 becomes "1235" here, since
        // movePointRight(2) takes the scale from 2 to 0.
        tempParams.put("total_fee", payment.getMoney().setScale(2, RoundingMode.HALF_UP).movePointRight(2).toString());
        tempParams.put("spbill_create_ip", payment.getPayerIp());
        tempParams.put("notify_url", payment.getNotifyUrl());
        tempParams.put("trade_type", "JSAPI");
        // trade_type JSAPI needs the buyer's openid, taken from the payment.
        tempParams.put("openid", payment.getOpenid());
        tempParams.put("sign_type", "MD5");
        // The sign covers the filtered map, sign_type included, and is put in only after the text
        // is built.
        tempParams = getFilteredParams(tempParams);
        String tempParamsString = getLinkString(tempParams);
        String tempSignValue = signByMd5(tempParamsString, this.getCharset()).toUpperCase();
        tempParams.put("sign", tempSignValue);
        Map<String, Object> resultMap = HttpClientUtils.postXmlForXml(getRequestUrl(), tempParams);
        // Without a prepay_id there is nothing to pay, so the method throws with WeChat's
        // return_msg and err_code_des instead of returning parameters.
        if (null == resultMap.get("prepay_id")) {
            throw new RuntimeException(resultMap.get("return_msg") + ":" + resultMap.get("err_code_des"));
        }
        //参数map
        Map<String, Object> params = new HashMap<>();
        params.put("appId", this.getAttribute("appid"));
        // timeStamp is whole seconds, truncated, e.g. 1999 ms gives "1".
        params.put("timeStamp", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
        params.put("nonceStr", RandomStringUtils.randomAlphanumeric(32).toLowerCase());
        // The package field wraps the prepay_id from the unified-order reply, which ties the
        // browser call to that order.
        params.put("package", "prepay_id=" + resultMap.get("prepay_id"));
        params.put("signType", "MD5");

        params = getFilteredParams(params);
        String paramsString = getLinkString(params);
        String signValue = signByMd5(paramsString, this.getCharset());
        // paySign is added after signing and under its own name, so it is not part of the signed
        // text.
        params.put("paySign", signValue);
        return params;
    }

    /**
     * 功能 用于HttpServlet返回微信支付的接口请求
     */
    @Override
    public String getHtmlInvoker(Map<String, Object> paramsWithSign) {
        StringBuilder builder = new StringBuilder(256);
        // Values are written straight into a JavaScript object literal, and the keys read here
        // must match the names set in getInvokerParamsWithSign.
        builder.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>")
                .append("</body>")
                .append("<script type='text/javascript'>function onBridgeReady(){")
                .append("WeixinJSBridge.invoke(").append("'getBrandWCPayRequest', {")
                .append("\"appId\":").append("\"").append(paramsWithSign.get("appId")).append("\",")
                .append("\"timeStamp\":").append("\"").append(paramsWithSign.get("timeStamp")).append("\",")
                .append("\"nonceStr\":").append("\"").append(paramsWithSign.get("nonceStr")).append("\",")
                .append("\"package\":").append("\"").append(paramsWithSign.get("package")).append("\",")
                .append("\"signType\":").append("\"").append(paramsWithSign.get("signType")).append("\",")
                .append("\"paySign\":").append("\"").append(paramsWithSign.get("paySign")).append("\"},")
                .append("function(res){")
                .append("for(var i in res){console.log(res[i])}")
                .append("if(res.err_msg == \"get_brand_wcpay_request:ok\" ) {")
                .append("")
                .append("}")
                .append("});}")
                .append("if (typeof WeixinJSBridge == \"undefined\"){")
                .append("if( document.addEventListener ){")
                .append("document.addEventListener('WeixinJSBridgeReady', onBridgeReady, false);")
                .append("}else if (document.attachEvent){")
                .append("document.attachEvent('WeixinJSBridgeReady', onBridgeReady);")
                .append("document.attachEvent('onWeixinJSBridgeReady', onBridgeReady);")
                .append("}")
                .append("}else{")
                .append("onBridgeReady();").append("}</script>")
                .append("</html>");
        return builder.toString();
    }


    /**
     * 功能 签名算法
     */
    @Override
    protected String signByMd5(Map<String, Object> params) {
        return signTheWechatWay(this, params);
    }

    /**
     * WeChat Pay's sign of the params with the bridge's merchant key, for every WeChat bridge.
     */
    static String signTheWechatWay(PayBridge bridge, Map<String, Object> params) {
        // Filters the map with "sign" passed to getFilteredParams, joins it through getLinkString,
        // appends "&key=" and the merchant MD5 key when one is configured, and returns the
        // upper-case hex MD5 of that text in the bridge's charset.
        params = bridge.getFilteredParams(params, "sign");
        String text = bridge.getLinkString(params);
        String key = bridge.getConfig().getMd5Key();
        if (StringUtils.isNotEmpty(key)) {
            text = text + "&key=" + key;
        }
        return DigestUtils.md5Hex(bridge.getContentBytes(text, bridge.getCharset())).toUpperCase();
    }

    /**
     * 功能 签名算法
     */
    @Override
    protected String signByMd5(String text, final String input_charset) {
        // Same key suffix and upper-case hex as signTheWechatWay, but over text the caller has
        // already joined, encoded in the charset the caller passes.
        String key = this.getConfig().getMd5Key();
        if (StringUtils.isNotEmpty(key)) {
            text = text + "&key=" + key;
        }
        return DigestUtils.md5Hex(getContentBytes(text, input_charset)).toUpperCase();
    }


    /**
     * 功能 微信支付回调验证
     */
    @Override
    public PayNoticeVerificationResult verifySuccessNotify(Payment payment, Map<String, Object> params) {
        String return_code = null == params.get("return_code") ? null : params.get("return_code").toString();
        String result_code = null == params.get("result_code") ? null : params.get("result_code").toString();
        String appid = null == params.get("appid") ? null : params.get("appid").toString();
        String mch_id = null == params.get("mch_id") ? null : params.get("mch_id").toString();
        String total_fee = null == params.get("total_fee") ? null : params.get("total_fee").toString();
        String out_trade_no = null == params.get("out_trade_no") ? null : params.get("out_trade_no").toString();
        String sign = null == params.get("sign") ? null : params.get("sign").toString();

        // Same acceptance rule as the payment-code bridge: both codes SUCCESS, the configured
        // appid and mch_id, this sn, a matching sign, and total_fee in integer fen, e.g. 12.30
        // must arrive as "1230".
        if (!StringUtils.equals(return_code, "SUCCESS")
                || !StringUtils.equals(result_code, "SUCCESS")
                || !StringUtils.equals(appid, this.getAttribute("appid"))
                || !StringUtils.equals(mch_id, this.getAttribute("mch_id"))
                || !StringUtils.equals(total_fee,
                String.valueOf(payment.getMoney().setScale(2, RoundingMode.HALF_UP).movePointRight(2).intValue()))
                || !StringUtils.equals(out_trade_no, payment.getSn())
                || !StringUtils
                .equals(sign, signByMd5(params))) {
            // The reply body is the XML acknowledgment WeChat expects.
            return new PayNoticeVerificationResult(Boolean.FALSE,
                    "<xml><return_code><![CDATA[FAIL]]></return_code></xml>");
        } else {
            return new PayNoticeVerificationResult(Boolean.TRUE,
                    "<xml><return_code><![CDATA[SUCCESS]]></return_code></xml>");
        }
    }

}

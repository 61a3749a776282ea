/*
 * Builds and verifies Alipay WAP direct-pay transactions. getInvokerParamsWithSign assembles the
 * gateway parameters from a Payment and the configured partner and seller_id attributes and signs
 * them with MD5. getHtmlInvoker then turns that signed map into a page that sends itself to the
 * gateway, so the two are used in that order. When Alipay calls back, verifySuccessNotify checks
 * the notice locally and then asks the gateway to confirm it; its text ("success" or "fail") is
 * the reply to Alipay.
 */
package com.yn.bbc.server.payment.manager.pay.ali;

import com.yn.bbc.server.common.utils.HttpClientUtils;
import com.yn.bbc.server.common.utils.LogUtils;
import com.yn.bbc.server.payment.api.dto.PayNoticeVerificationResult;
import com.yn.bbc.server.payment.entity.Payment;
import com.yn.bbc.server.payment.manager.pay.HtmlPayBridge;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("alipayWapDirectPaymentPlugin")
public class AlipayWapDirectPayBridge extends HtmlPayBridge {

    @Override
    public String getPayWay() {
        return "支付宝Wap网关支付";
    }

    @Override
    public String getRequestUrl() {
        return "https://mapi.alipay.com/gateway.do";
    }

    /**
     * The two keys an operator must configure, with help text; both are read back through
     * getAttribute when requests are built and notices verified.
     */
    @Override
    public Map<String, String> getBridgeAttrKeyAndDesc() {
        Map<String, String> map = new HashMap<>();
        map.put("partner", "合作者身份ID,以2088开头的16位纯数字组成。");
        map.put("seller_id", "卖家支付宝用户号, 当签约账号就是收款账号时，请务必使用参数seller_id，即seller_id的值与partner的值相同。");
        return map;
    }

    /**
     * 功能 获取请求参数map
     */
    @Override
    protected Map<String, Object> getInvokerParamsWithSign(Payment payment) {
        //参数map
        Map<String, Object> tempParams = new HashMap<>();
        tempParams.put("service", "alipay.wap.create.direct.pay.by.user");
        tempParams.put("partner", this.getAttribute("partner"));
        tempParams.put("seller_id", this.getAttribute("seller_id"));
        tempParams.put("_input_charset", this.getCharset());
        tempParams.put("payment_type", "1");
        tempParams.put("notify_url", payment.getNotifyUrl());
        tempParams.put("return_url", payment.getReturnUrl());
        tempParams.put("out_trade_no", payment.getSn());
        // 商品描述，没有描述时使用默认名称
        tempParams.put("subject", StringUtils.isEmpty(payment.getDescription()) ? "消费者扫码商品" : payment.getDescription());
        // The amount goes out in yuan with exactly two decimals, e.g. 12.345 rounds HALF_UP to
        // "12.35" and 12.3 becomes "12.30"; verifySuccessNotify formats it the same way, so the
        // two must stay in step.
        tempParams.put("total_fee", payment.getMoney().setScale(2, RoundingMode.HALF_UP).toString());
        tempParams.put("show_url", payment.getRelatedUrl());
        tempParams.put("body", payment.getDescription());
        tempParams.put("app_pay", "Y");
        // Signing runs over the filtered map, and sign and sign_type are added only afterwards so
        // neither is part of the signed text.
        Map<String, Object> params = getFilteredParams(tempParams);
        String paramsString = getLinkString(params);
        String signValue = signByMd5(paramsString, this.getCharset());
        params.put("sign", signValue);
        params.put("sign_type", "MD5");
        return params;
    }

    /**
     * 功能 用于HttpServlet返回支付宝的接口请求
     */
    @Override
    public String getHtmlInvoker(Map<String, Object> paramsWithSign) {
        // Each parameter becomes a hidden input of a GET form, with a null value written as an
        // empty string and values HTML-escaped so quotes or angle brackets in a description cannot
        // break the markup.
        StringBuilder submitHtml = new StringBuilder(256);
        submitHtml
                .append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><form id=\"alipaysubmit\" name=\"alipaysubmit\" action=\"")
                .append(getRequestUrl()).append("?_input_charset=").append(this.getCharset()).append("\" method=\"")
                .append("get").append("\">");
        for (String key : paramsWithSign.keySet()) {
            String value = (null == paramsWithSign.get(key)) ? "" : paramsWithSign.get(key).toString();
            submitHtml.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                    .append(StringEscapeUtils.escapeHtml4(value))
                    .append("\"/>");
        }
        submitHtml.append("<input type=\"submit\" value=\"submit\" style=\"display:none;\"></form></body>");
        // The script submits the form as soon as the page loads, so the buyer reaches the gateway
        // without clicking.
        submitHtml.append("<script>document.forms['alipaysubmit'].submit();</script></html>");
        return submitHtml.toString();
    }


    /**
     * 功能 支付宝回调验证
     */
    @Override
    public PayNoticeVerificationResult verifySuccessNotify(Payment payment, Map<String, Object> params) {
        String notify_id = null == params.get("notify_id") ? null : params.get("notify_id").toString();
        String out_trade_no = null == params.get("out_trade_no") ? null : params.get("out_trade_no").toString();
        String total_fee = null == params.get("total_fee") ? null : params.get("total_fee").toString();
        String seller_id = null == params.get("seller_id") ? null : params.get("seller_id").toString();
        String status = null == params.get("trade_status") ? null : params.get("trade_status").toString();
        String sign = null == params.get("sign") ? null : params.get("sign").toString();
        // Local checks: a notify_id is present, out_trade_no is this payment's sn, total_fee is
        // the same two-decimal string, seller_id is the configured one, the status is
        // TRADE_FINISHED or TRADE_SUCCESS, and sign matches a fresh MD5 of the filtered params;
        // any mismatch returns "fail" before any network call.
        if (StringUtils.isEmpty(notify_id)
                || !StringUtils.equals(out_trade_no, payment.getSn())
                || !StringUtils.equals(total_fee, payment.getMoney().setScale(2, RoundingMode.HALF_UP).toString())
                || !StringUtils.equals(seller_id, this.getAttribute("seller_id"))
                || !StringUtils
                .equalsAny(status, "TRADE_FINISHED", "TRADE_SUCCESS")
                || !StringUtils.equals(sign, signByMd5(getFilteredParams(params)))) {
            return new PayNoticeVerificationResult(Boolean.FALSE, "fail");
        }
        // The gateway is then asked via notify_verify whether it issued this notify_id; only the
        // exact reply "true" is accepted, and anything else is logged as fatal.
        Map<String, Object> paramsToRequest = new HashMap<>();
        paramsToRequest.put("service", "notify_verify");
        paramsToRequest.put("partner", this.getAttribute("partner"));
        paramsToRequest.put("notify_id", notify_id);
        String result = HttpClientUtils.postForm(getRequestUrl(), paramsToRequest);

        if (!StringUtils.equals("true", result)) {
            LogUtils.fatal("严重警告!支付宝秘钥可能已泄露!支付宝回调验证异常:" + result);
            return new PayNoticeVerificationResult(Boolean.FALSE, "fail");
        } else {
            return new PayNoticeVerificationResult(Boolean.TRUE, "success");
        }
    }


}

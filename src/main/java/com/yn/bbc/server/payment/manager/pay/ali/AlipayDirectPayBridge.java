/*
 * Starts Alipay gateway payments by building an MD5-signed create_direct_pay_by_user parameter map
 * and rendering a signed map as an HTML form that submits itself to the gateway. It also checks
 * Alipay's payment notifications: verifySuccessNotify compares the notified fields with the
 * Payment, recomputes the signature, then asks the gateway to confirm the notify_id.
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

@Component("alipayDirectPayBridge")
public class AlipayDirectPayBridge extends HtmlPayBridge {

    @Override
    public String getPayWay() {
        return "支付宝网关支付";
    }

    @Override
    public String getRequestUrl() {
        return "https://mapi.alipay.com/gateway.do";
    }

    @Override
    public Map<String, String> getBridgeAttrKeyAndDesc() {
        // partner and seller_id are read back with getAttribute both when signing requests and
        // when checking notifications.
        Map<String, String> map = new HashMap<>();
        map.put("partner", "合作者身份ID,以2088开头的16位纯数字组成。");
        map.put("seller_id", "卖家支付宝用户号, 当签约账号就是收款账号时，请务必使用参数seller_id，即seller_id的值与partner的值相同。");
        return map;
    }

    @Override
    protected Map<String, Object> getInvokerParamsWithSign(Payment payment) {

        Map<String, Object> tempParams = new HashMap<>();
        tempParams.put("service", "create_direct_pay_by_user");
        tempParams.put("partner", getAttribute("partner"));
        tempParams.put("seller_id", getAttribute("seller_id"));
        tempParams.put("_input_charset", getCharset());
        tempParams.put("payment_type", "1");
        tempParams.put("notify_url", payment.getNotifyUrl());
        tempParams.put("return_url", payment.getReturnUrl());
        tempParams.put("out_trade_no", payment.getSn());
        // The text need description is sent as the subject when the payment has no description,
        // while body carries the description even when it is empty.
        tempParams.put("subject", StringUtils.isEmpty(payment.getDescription()) ? "need description" : payment.getDescription());
        tempParams.put("total_fee", payment.getMoney().setScale(2, RoundingMode.HALF_UP).toString());
        tempParams.put("show_url", payment.getRelatedUrl());
        tempParams.put("body", payment.getDescription());

        Map<String, Object> params = getFilteredParams(tempParams);
        String paramsString = getLinkString(params);
        // The signature covers only the filtered parameters, since sign and sign_type are added
        // after it is computed.
        String signValue = signByMd5(paramsString, getCharset());
        params.put("sign", signValue);
        params.put("sign_type", "MD5");
        return params;
    }

    @Override
    public String getHtmlInvoker(Map<String, Object> paramsWithSign) {
        StringBuilder submitHtml = new StringBuilder(256);
        // The form is sent with GET, and _input_charset is also put on the action URL.
        submitHtml.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><form id=\"alipaysubmit\" name=\"alipaysubmit\" action=\"").append(getRequestUrl()).append("?_input_charset=").append(getCharset()).append("\" method=\"").append("get").append("\">");
        for (String key : paramsWithSign.keySet()) {
            // Null values become empty fields and each value is HTML-escaped, so a quote in a
            // description is written as &quot; and cannot close the attribute.
            String value = null == paramsWithSign.get(key) ? "" : paramsWithSign.get(key).toString();
            submitHtml.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(StringEscapeUtils.escapeHtml4(value)).append("\"/>");
        }
        submitHtml.append("<input type=\"submit\" value=\"submit\" style=\"display:none;\"></form></body>");
        // The script submits the form as soon as the page loads, so the browser goes straight to
        // the gateway and the hidden button is never shown.
        submitHtml.append("<script>document.forms['alipaysubmit'].submit();</script></html>");

        return submitHtml.toString();
    }


    @Override
    public PayNoticeVerificationResult verifySuccessNotify(Payment payment, Map<String, Object> params) {
        /**
         * 支付宝POST过来反馈信息
         */

        String partner = null == params.get("partner") ? null : params.get("partner").toString();
        // Each field is read as text, or null when absent, so a missing field fails the checks
        // below rather than throwing.
        String sellerId = null == params.get("seller_id") ? null : params.get("seller_id").toString();
        String sn = null == params.get("out_trade_no") ? null : params.get("out_trade_no").toString();
        String money = null == params.get("total_fee") ? null : params.get("total_fee").toString();
        String status = null == params.get("trade_status") ? null : params.get("trade_status").toString();
        String notifyId = null == params.get("notify_id") ? null : params.get("notify_id").toString();

        // The notify_id must be present, partner, seller_id and out_trade_no must match, total_fee
        // must equal the text of payment.getMoney() exactly, and the status must be TRADE_FINISHED
        // or TRADE_SUCCESS.
        if (StringUtils.isEmpty(notifyId)
                || !StringUtils.equals(getAttribute("partner"), partner)
                || !StringUtils.equals(getAttribute("seller_id"), sellerId)
                || !StringUtils.equals(payment.getSn(), sn)
                || !StringUtils.equals(payment.getMoney().toString(), money)
                || !StringUtils.equalsAny(status, "TRADE_FINISHED", "TRADE_SUCCESS")) {
            return new PayNoticeVerificationResult(Boolean.FALSE, "fail");
        }

        String signToCheck = null == params.get("sign") ? null : params.get("sign").toString();

        // The signature is recomputed from the whole notification map and must equal the sign
        // Alipay sent.
        String sign = this.signByMd5(params);
        if (!StringUtils.equals(sign, signToCheck)) {
            return new PayNoticeVerificationResult(Boolean.FALSE, "fail");
        }

        /**
         * 再次使用支付宝服务器网络验证
         */
        Map<String, Object> paramsToRequest = new HashMap<>();
        // The notify_verify call asks the gateway whether it issued this notify_id; only the exact
        // reply true passes, and anything else is logged as fatal.
        paramsToRequest.put("service", "notify_verify");
        paramsToRequest.put("partner", partner);
        paramsToRequest.put("notify_id", notifyId);

        //请求验证
        String result = HttpClientUtils.postForm(getRequestUrl(), paramsToRequest);
        if (!StringUtils.equals("true", result)) {
            LogUtils.fatal("严重警告!支付宝秘钥可能已泄露!支付宝回调验证异常:" + result);
            return new PayNoticeVerificationResult(Boolean.FALSE, "fail");
        }

        // "success" is the reply text Alipay expects from the notify receiver.
        return new PayNoticeVerificationResult(Boolean.TRUE, "success");
    }
}

/*
 * Takes WeChat payment-code (micropay) payments, where the buyer's code is scanned and the result
 * is settled within the call. codePay signs a micropay request, posts it as XML, and reuses
 * verifySuccessNotify to judge the XML reply. If WeChat says the buyer is still paying or reports
 * a system or bank error, it polls the order-query interface by sn until a final trade_state or a
 * time limit. Request and check are both signed through the shared signTheWechatWay helper, so the
 * configured appid, mch_id and merchant key must match WeChat's.
 */
package com.yn.bbc.server.payment.manager.pay.wechat;

import com.yn.bbc.server.common.utils.HttpClientUtils;
import com.yn.bbc.server.common.utils.LogUtils;
import com.yn.bbc.server.payment.api.dto.InstantPayResultDTO;
import com.yn.bbc.server.payment.api.dto.PayNoticeVerificationResult;
import com.yn.bbc.server.payment.entity.Payment;
import com.yn.bbc.server.payment.manager.pay.CodePayBridge;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 功能 微信刷卡支付
 * 配置参数:appid/mch_id
 */
@Component
public class WechatCodePayBridge extends CodePayBridge {

    @Override
    public String getPayWay() {
        return "微信付款码支付";
    }

    /**
     * Returns null because codePay posts to the micropay and order-query URLs written inline.
     */
    @Override
    public String getRequestUrl() {
        return null;
    }

    @Override
    public Map<String, String> getBridgeAttrKeyAndDesc() {
        Map<String, String> map = new HashMap<>();
        map.put("appid", "微信分配的公众账号ID（企业号corpid即为此appId）");
        map.put("mch_id", "微信支付分配的商户号");
        return map;
    }

    @Override
    public PayNoticeVerificationResult verifySuccessNotify(Payment payment, Map<String, Object> params) {
        String return_code = null == params.get("return_code") ? null : params.get("return_code").toString();
        String result_code = null == params.get("result_code") ? null : params.get("result_code").toString();
        String appid = null == params.get("appid") ? null : params.get("appid").toString();
        String mch_id = null == params.get("mch_id") ? null : params.get("mch_id").toString();
        String total_fee = null == params.get("total_fee") ? null : params.get("total_fee").toString();
        String out_trade_no = null == params.get("out_trade_no") ? null : params.get("out_trade_no").toString();
        String sign = null == params.get("sign") ? null : params.get("sign").toString();
        System.out.println(sign);
        System.out.println(signByMd5(params));
        // Counts as paid only when return_code and result_code are both SUCCESS, appid and mch_id
        // match the configured ones, out_trade_no is this payment's sn, the sign matches, and
        // total_fee is the amount in fen as an integer string, e.g. 0.5 scales to 0.50 and then to
        // "50".
        if (!StringUtils.equals(return_code, "SUCCESS")
                || !StringUtils.equals(result_code, "SUCCESS")
                || !StringUtils.equals(appid, this.getAttribute("appid"))
                || !StringUtils.equals(mch_id, this.getAttribute("mch_id"))
                || !StringUtils.equals(total_fee,
                String.valueOf(payment.getMoney().setScale(2, RoundingMode.HALF_UP).movePointRight(2).intValue()))
                || !StringUtils.equals(out_trade_no, payment.getSn())
                || !StringUtils
                .equals(sign, signByMd5(params))) {
            // The result text is the XML acknowledgment WeChat expects, FAIL or SUCCESS.
            return new PayNoticeVerificationResult(Boolean.FALSE,
                    "<xml><return_code><![CDATA[FAIL]]></return_code></xml>");
        } else {
            return new PayNoticeVerificationResult(Boolean.TRUE,
                    "<xml><return_code><![CDATA[SUCCESS]]></return_code></xml>");
        }
    }

    @Override
    protected String signByMd5(Map<String, Object> params) {
        return WechatOfficialPayBridge.signTheWechatWay(this, params);
    }

    @Override
    public InstantPayResultDTO codePay(Payment payment, String code) {
        String errorMsg = null;
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("appid", getAttribute("appid"));
            params.put("mch_id", getAttribute("mch_id"));
            // A fresh 16-character nonce per request; sign is computed last, over every other
            // field including sign_type.
            params.put("nonce_str", RandomStringUtils.randomAlphanumeric(16));
            params.put("body", "消费者被扫商品");
            params.put("out_trade_no", payment.getSn());
            // total_fee is an Integer in fen here, e.g. 19.999 rounds to 20.00 and becomes 2000.
            params.put("total_fee", payment.getMoney().setScale(2, RoundingMode.HALF_UP).movePointRight(2).intValue());
            params.put("spbill_create_ip", payment.getOperatorIp());
            params.put("auth_code", code);
            params.put("sign_type", "MD5");
            params.put("sign", signByMd5(params));
            String codepayUrl = "https://api.mch.weixin.qq.com/pay/micropay";
            Map<String, Object> codepayReturnParams = HttpClientUtils.postXmlForXml(codepayUrl, params);
            // The micropay reply carries the same fields as a payment notice, so the notice check
            // decides whether the payment already completed.
            Boolean succ = verifySuccessNotify(payment, codepayReturnParams).getSucc();

            if (succ) {
                return new InstantPayResultDTO("200", "", Boolean.TRUE);
            } else {
                String errCode = null == codepayReturnParams.get("err_code") ? "" : codepayReturnParams.get("err_code").toString();
                //err_code为USERPAYING,SYSTEMERROR,BANKERROR时轮询查询订单状态，其余直接返回失败
                if (!StringUtils.equalsAny(errCode, "USERPAYING", "SYSTEMERROR", "BANKERROR")) {
                    return new InstantPayResultDTO(errCode, codepayReturnParams.get("return_msg") + errCode
                            + ":" + codepayReturnParams.get("err_code_des"), Boolean.FALSE);
                }
                // A USERPAYING answer carries no transaction_id, so the order is queried by its sn.
                Map<String, Object> queryParams = new HashMap<>();
                queryParams.put("appid", this.getAttribute("appid"));
                queryParams.put("mch_id", this.getAttribute("mch_id"));
                queryParams.put("out_trade_no", payment.getSn());
                queryParams.put("nonce_str", RandomStringUtils.randomAlphanumeric(16));
                queryParams.put("sign_type", "MD5");
                queryParams.put("sign", signByMd5(queryParams));
                // One 5-second wait happens before the deadline is set; each loop pass then waits
                // another 5 seconds before querying, so with fast replies about eleven queries fit
                // in the 55 seconds.
                Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                String queryUrl = "https://api.mch.weixin.qq.com/pay/orderquery";
                //轮询上限55秒
                Long limitTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(55);
                while (limitTime > System.currentTimeMillis()) {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                    Map<String, Object> queryReturnParams = HttpClientUtils.postXmlForXml(queryUrl, queryParams);
                    //SUCCESS—支付成功
                    //REFUND—转入退款
                    //NOTPAY—未支付
                    //CLOSED—已关闭
                    //REVOKED—已撤销（刷卡支付）
                    //USERPAYING--用户支付中
                    //PAYERROR--支付失败(其他原因，如银行返回失败)
                    String tradeState = String.valueOf(queryReturnParams.get("trade_state"));
                    if (StringUtils.equals(tradeState, "SUCCESS")) {
                        return new InstantPayResultDTO("200", "", Boolean.TRUE);
                    } else if (StringUtils.equalsAny(tradeState, "REFUND", "CLOSED", "REVOKED", "PAYERROR", "NOTPAY")) {
                        return new InstantPayResultDTO("500", tradeState, Boolean.FALSE);
                    }
                    //如果都不是，就继续轮询接口
                }
            }
        } catch (Exception e) {
            LogUtils.error(e);
            errorMsg = e.getMessage();
        }
        // Reached when the deadline passes with no final state, leaving errorMsg null, or after
        // any step throws, whose message then becomes the error.
        return new InstantPayResultDTO("500", errorMsg, Boolean.FALSE);
    }

}

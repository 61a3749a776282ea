/*
 * Takes payment from a customer's scanned Alipay payment code through the Alipay open API and
 * turns the outcome into an InstantPayResultDTO. codePay builds the pay request and hands it to
 * payRequest, which by response code reports at once, resends the payment, or polls the trade; a
 * trade still waiting for the buyer after polling is cancelled. These private helpers return null
 * on success and an error message otherwise. All calls go through getAlipayClient, which caches
 * one SDK client and rebuilds it when the account attributes change.
 */
package com.yn.bbc.server.payment.manager.pay.ali;

import com.alibaba.fastjson.JSON;
import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.request.AlipayTradeCancelRequest;
import com.alipay.api.request.AlipayTradePayRequest;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.response.AlipayTradeCancelResponse;
import com.alipay.api.response.AlipayTradePayResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.yn.bbc.server.common.utils.LogUtils;
import com.yn.bbc.server.payment.api.dto.InstantPayResultDTO;
import com.yn.bbc.server.payment.api.dto.PayNoticeVerificationResult;
import com.yn.bbc.server.payment.entity.Payment;
import com.yn.bbc.server.payment.manager.pay.CodePayBridge;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * <p>AlipayCodePayBridge
 * <p>
 * 支付宝付款码支付
 *
 */
@Component
public class AlipayCodePayBridge extends CodePayBridge {

    /**
     * Built lazily by getAlipayClient; volatile so a client built under the lock is seen by
     * threads that read it without locking.
     */
    private volatile AlipayClient alipayClient;

    @Override
    public String getPayWay() {
        return "支付宝付款码支付";
    }

    @Override
    public String getRequestUrl() {
        return "https://openapi.alipay.com/gateway.do";
    }

    /**
     * @return 返回支付账户所需的参数，参数名称及其意义的集合
     */
    @Override
    public Map<String, String> getBridgeAttrKeyAndDesc() {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", "支付宝分配给开发者的应用ID");
        map.put("app_private_key", "RSA私钥，用于对商户请求报文加签");
        map.put("alipay_pulic_key", "RSA公钥，用于验签支付宝应答");
        return map;
    }

    @Override
    public PayNoticeVerificationResult verifySuccessNotify(Payment payment, Map<String, Object> params) {
        return null;
    }

    @Override
    public InstantPayResultDTO codePay(Payment payment, String code) {

        // The result starts as a success with status 200 and is switched to status 500, succ false
        // and a message when payRequest returns text or anything throws.
        InstantPayResultDTO resultDTO = new InstantPayResultDTO("200", "", Boolean.TRUE);

        try {

            Map<String, String> params = new HashMap<>();
            params.put("out_trade_no", payment.getSn());
            params.put("scene", "bar_code");
            params.put("auth_code", code);
            params.put("subject", payment.getRelatedSubject());
            // The amount is rounded half up to two decimals, so 12.345 is sent as 12.35 and 7 as
            // 7.00.
            params.put("total_amount", payment.getMoney().setScale(2, RoundingMode.HALF_UP).toString());
            params.put("timeout_express", "1m");
            AlipayTradePayRequest request = new AlipayTradePayRequest();
            request.setBizContent(JSON.toJSONString(params));

            String errorMsg = payRequest(request, 0);
            if (StringUtils.isNotEmpty(errorMsg)) {
                resultDTO.setStatus("500");
                resultDTO.setSucc(Boolean.FALSE);
                resultDTO.setMsg(errorMsg);
            }

        } catch (Exception e) {
            // SDK failures and interrupted sleeps end up here and are reported as a 500 result
            // carrying the exception message.
            LogUtils.error(e);
            resultDTO.setStatus("500");
            resultDTO.setSucc(Boolean.FALSE);
            resultDTO.setMsg(e.getMessage());
        }

        return resultDTO;
    }

    /**
     * Maps the pay reply: 10000 returns null, 40004 returns Alipay's message and sub-message,
     * 10003 waits 5 seconds and polls, 20000 checks the trade first, and any other code is logged
     * and returned as an unknown error.
     */
    private String payRequest(AlipayTradePayRequest request, Integer requestCount) throws AlipayApiException, InterruptedException {

        AlipayTradePayResponse response = getAlipayClient().execute(request);

        String payStatusCode = response.getCode();

        if (StringUtils.equals("10000", payStatusCode)) {
            //支付成功
            return null;
        } else if (StringUtils.equals("40004", payStatusCode)) {
            //支付失败
            return "Alipay exception:" + response.getMsg() + ":" + response.getSubMsg();
        }

        /**
         * 支付遇到不能明确支付状态的情况时方便查询支付交易
         */
        AlipayTradeQueryRequest queryRequest = new AlipayTradeQueryRequest();
        // The query goes by out_trade_no, as a pay response in an unclear state may carry no trade_no.
        queryRequest.setBizContent("{\"out_trade_no\":\"" + JSON.parseObject(request.getBizContent()).getString("out_trade_no") + "\"}");

        // Both 10003 and 20000 end in the same polling loop with a one-minute budget, so the
        // outcome is settled by the trade status and not by this reply.
        if (StringUtils.equals("10003", payStatusCode)) {
            Thread.sleep(TimeUnit.SECONDS.toMillis(5L));
            return queryTradeStatusRequestTillFinishedOrTimeout(queryRequest, 0, 0, TimeUnit.MINUTES.toMillis(1L));
        } else if (StringUtils.equals("20000", payStatusCode)) {
            AlipayTradeQueryResponse queryResponse = getAlipayClient().execute(queryRequest);
            // A trade Alipay does not yet know is paid again after 3 seconds; with requestCount
            // going from 0 to 6, at most seven pay calls are made before polling.
            if (StringUtils.equals("ACQ.TRADE_NOT_EXIST", queryResponse.getSubCode()) && requestCount < 6) {
                Thread.sleep(TimeUnit.SECONDS.toMillis(3L));
                return payRequest(request, requestCount + 1);
            }
            LogUtils.error("支付宝条码支付接口异常:" + response.getBody());
            return queryTradeStatusRequestTillFinishedOrTimeout(queryRequest, 0, 0, TimeUnit.MINUTES.toMillis(1L));
        }
        LogUtils.error("支付宝条码支付未知状态:" + response.getBody());
        return "Unknow exception:" + response.getBody();
    }

    /**
     * Polls every 5 seconds, recursing with the budget reduced by the time this round took, sleep
     * included. count tracks rounds spent waiting for the buyer; errorCount tracks consecutive
     * 20000 replies to the query itself.
     */
    private String queryTradeStatusRequestTillFinishedOrTimeout(AlipayTradeQueryRequest queryRequest, Integer count, Integer errorCount, Long time) throws AlipayApiException, InterruptedException {
        long start = System.currentTimeMillis();

        AlipayTradeQueryResponse queryResponse = getAlipayClient().execute(queryRequest);
        // Any code other than 20000 is read as a reply carrying a trade status, and errorCount is
        // reset so only an unbroken run of 20000 replies counts toward its limit.
        if (!StringUtils.equals("20000", queryResponse.getCode())) {
            errorCount = 0;
            //WAIT_BUYER_PAY（交易创建，等待买家付款）、TRADE_CLOSED（未付款交易超时关闭，或支付完成后全额退款）、TRADE_SUCCESS（交易支付成功）、TRADE_FINISHED（交易结束，不可退款）
            String tradeStatus = queryResponse.getTradeStatus();
            if (StringUtils.equals("WAIT_BUYER_PAY", tradeStatus)) {
                //查询交易已经足够了获取支付失败，则开始撤销交易操作
                if (count > 12 || time < 0L) {

                    // Reached once count passes 12 or the budget goes negative; each round takes
                    // off at least the 5000 ms sleep, so 60000 ms lasts about twelve rounds. The
                    // cancel uses the trade_no from this query reply.
                    AlipayTradeCancelRequest request = new AlipayTradeCancelRequest();
                    request.setBizContent("{\"trade_no\":\"" + queryResponse.getTradeNo() + "\"}");
                    if (StringUtils.isEmpty(cancelRequestTillSuccessOrTimeout(request, 1, TimeUnit.SECONDS.toMillis(10L)))) {
                        return "The order has been cancelled";
                    }
                    LogUtils.error("支付宝条码支付撤销接口异常，交易撤销失败，请人工处理:" + queryResponse.getTradeNo());
                    return "Fail to cancel trade:" + queryResponse.getTradeNo();
                }
                Thread.sleep(TimeUnit.SECONDS.toMillis(5L));
                long cost = System.currentTimeMillis() - start;
                return queryTradeStatusRequestTillFinishedOrTimeout(queryRequest, count + 1, errorCount, time - cost);
            } else if (StringUtils.equalsAny(tradeStatus, "TRADE_SUCCESS", "TRADE_FINISHED")) {
                //支付成功
                return null;
            }
            return "Unknow exception";
        } else if (errorCount > 10 || time < 0L) {
            // Gives up once errorCount passes 10, that is on the twelfth 20000 reply in a row, or
            // when the budget is negative.
            LogUtils.error("支付宝条码支付查询接口异常:" + queryResponse.getBody());
            return "Fail to query alipay api:" + queryResponse.getBody();
        }
        Thread.sleep(TimeUnit.SECONDS.toMillis(5L));
        long cost = System.currentTimeMillis() - start;
        return queryTradeStatusRequestTillFinishedOrTimeout(queryRequest, count, errorCount + 1, time - cost);
    }

    /**
     * Repeats the cancel at once, with no pause, until a reply has code 10000 and retry flag N;
     * starting at requestCount 1 it makes at most eleven calls, fewer if the 10 second budget runs
     * out.
     */
    private String cancelRequestTillSuccessOrTimeout(AlipayTradeCancelRequest request, Integer requestCount, Long time) throws AlipayApiException {
        long start = System.currentTimeMillis();
        AlipayTradeCancelResponse response = getAlipayClient().execute(request);
        if (StringUtils.equals("10000", response.getCode()) && StringUtils.equals("N", response.getRetryFlag())) {
            return null;
        }
        if (requestCount <= 10 && time >= 0L) {
            long cost = System.currentTimeMillis() - start;
            return cancelRequestTillSuccessOrTimeout(request, requestCount + 1, time - cost);
        }
        LogUtils.error("支付宝条码支付撤销接口异常，交易撤销失败，请人工处理:" + response.getTradeNo());
        return "fail to cancel trade:" + response.getTradeNo();
    }

    /**
     * Attribute values the current client was built from; empty until the first build, so
     * isAlipayClientParamsChanged reports no change before then.
     */
    private Map<String, String> alipayClientParams = new HashMap<>();

    private Boolean isAlipayClientParamsChanged() {
        for (String key : alipayClientParams.keySet()) {
            if (!StringUtils.equals(alipayClientParams.get(key), getAttribute(key))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * The unlocked test avoids locking in the common case, and the repeat under the class-wide
     * lock, shared by all instances, makes threads that saw a stale client build it only once.
     */
    public AlipayClient getAlipayClient() {
        if (null == alipayClient || isAlipayClientParamsChanged()) {
            synchronized (AlipayCodePayBridge.class) {
                if (null == alipayClient || isAlipayClientParamsChanged()) {
                    alipayClientParams.put("app_id", getAttribute("app_id"));
                    alipayClientParams.put("app_private_key", getAttribute("app_private_key"));
                    alipayClientParams.put("alipay_pulic_key", getAttribute("alipay_pulic_key"));
                    alipayClient = new DefaultAlipayClient(getRequestUrl()
                            , alipayClientParams.get("app_id")
                            , alipayClientParams.get("app_private_key")
                            , "json"
                            , getCharset()
                            , alipayClientParams.get("alipay_pulic_key")
                            , "RSA2");
                }
            }
        }
        return alipayClient;

    }


}

package com.yn.bbc.server.payment.manager.pay;

import com.yn.bbc.server.payment.entity.Payment;

import java.util.Map;

/**
 * A bridge whose payment starts from a page that the shop hands to the buyer's browser.
 */
public abstract class HtmlPayBridge extends PayBridge {

    protected abstract Map<String, Object> getInvokerParamsWithSign(Payment payment);

    public abstract String getHtmlInvoker(Map<String, Object> paramsWithSign);

    /**
     * Signs first and then renders, so the page carries exactly the params that were signed.
     */
    public String getHtmlInvoker(Payment payment) {
        return getHtmlInvoker(getInvokerParamsWithSign(payment));
    }
}

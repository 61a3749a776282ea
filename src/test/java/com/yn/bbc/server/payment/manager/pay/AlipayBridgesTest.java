/*
 * Drives the Alipay bridges through PayService against the PayGatewayStub that
 * PayTestData.gateway() returns. The code-pay bridge calls the openapi gateway and checks its
 * RSA2-signed answers. The PC and WAP page bridges render an MD5-signed form, which the test
 * submits itself. Each test enables a bridge, prepares funds or merchant keys at the stub, creates
 * and pays or renders a payment, and judges the outcome by the stored Payment status.
 */
package com.yn.bbc.server.payment.manager.pay;

import static com.yn.bbc.server.payment.PayTestData.createPayment;
import static com.yn.bbc.server.payment.PayTestData.enable;
import static com.yn.bbc.server.payment.PayTestData.gateway;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yn.bbc.server.common.utils.SpringUtils;
import com.yn.bbc.server.payment.api.dto.InstantPayResultDTO;
import com.yn.bbc.server.payment.api.dto.PayNoticeVerificationResult;
import com.yn.bbc.server.payment.api.dto.PaymentStatusEnum;
import com.yn.bbc.server.payment.api.service.PayService;
import com.yn.bbc.server.payment.dao.PaymentRepository;
import com.yn.bbc.server.payment.entity.Payment;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import stub.PayGatewayStub;

@SpringBootTest
class AlipayBridgesTest {

    /**
     * The same number serves as partner and seller_id, and the stub looks up the MD5 key by it, so
     * all three must stay equal.
     */
    private static final String PARTNER = "2088000000000001";

    @Resource
    PayService payService;

    @Resource
    PaymentRepository paymentRepository;

    /**
     * Returns the id rather than the result, so callers judge the outcome by the stored status.
     * The check here only requires that succ is true exactly when the status is "200", showing the
     * message if not.
     */
    private Long payByCode(String money, String code) {
        Long paymentId = createPayment("alipayCodePayBridge", money, null).getId();
        InstantPayResultDTO result = payService.payByCode(paymentId, code);
        assertEquals(result.getSucc(), "200".equals(result.getStatus()), result.getMsg());
        return paymentId;
    }

    @Test
    void codePayPaysFromAFundedCodeOnly() throws Exception {
        // Any fresh 2048-bit key does as app_private_key, since the stub never checks request
        // signatures. What must match is alipay_pulic_key, which verifies the stub's signed
        // answers.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        enable("alipayCodePayBridge", null, "app_id", "2021000000000001",
                "app_private_key", Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()),
                "alipay_pulic_key", gateway().alipayPublicKey());
        gateway().fund("alipay-100", "100", false);
        gateway().fund("alipay-confirm", "20", true);
        gateway().fund("alipay-busy", "10", false);

        assertEquals(PaymentStatusEnum.succ, paymentRepository.findOne(payByCode("60.00", "alipay-100")).getStatus());
        // A second 60 exceeds the 40 left on the code, so the stub answers 40004 and takes
        // nothing.
        Long tooMuch = payByCode("60.00", "alipay-100");
        assertEquals(PaymentStatusEnum.failed, paymentRepository.findOne(tooMuch).getStatus());
        assertEquals("Alipay exception:Business Failed:not enough money on the pay code", payService.payByCode(tooMuch, "alipay-100").getMsg());
        assertEquals(PaymentStatusEnum.failed, paymentRepository.findOne(payByCode("1.00", "alipay-unknown")).getStatus());
        // a service error answer carries no trade_no; the query by the payment's sn finds it paid
        gateway().answerServiceError("alipay-busy");
        // The stub takes the 10 yuan and stores the trade before replacing the answer with 20000.
        // It also drops the code from its error set, so only this one call errs.
        assertEquals(PaymentStatusEnum.succ, paymentRepository.findOne(payByCode("10.00", "alipay-busy")).getStatus());

        PayGatewayStub gateway = gateway();
        // Until this confirm runs two seconds later, the stub answers the pay with 10003 and
        // WAIT_BUYER_PAY. A succ status therefore means the bridge asked the stub again after the
        // confirm.
        CompletableFuture.runAsync(() -> gateway.confirm("alipay-confirm"), CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS));
        assertEquals(PaymentStatusEnum.succ, paymentRepository.findOne(payByCode("20.00", "alipay-confirm")).getStatus());
    }

    /** Submits the page's form as the browser does and returns the params sent back to return_url. */
    private Map<String, Object> submitPayPage(String html) throws Exception {
        // Takes the action only up to the first quote or '?', dropping the "?_input_charset=utf-8"
        // that the test below expects in the page.
        Matcher action = Pattern.compile("action=\"([^\"?]*)").matcher(html);
        assertTrue(action.find());
        StringJoiner query = new StringJoiner("&");
        Matcher input = Pattern.compile("type=\"hidden\" name=\"(.*?)\" value=\"(.*?)\"").matcher(html);
        while (input.find()) {
            query.add(input.group(1) + "=" + URLEncoder.encode(StringEscapeUtils.unescapeHtml4(input.group(2)), StandardCharsets.UTF_8));
        }
        // The fields go as a GET query, which the stub merges with any body. The default
        // HttpClient follows no redirect, so the 302 itself is seen.
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(action.group(1) + "?" + query)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(302, reply.statusCode(), reply.body());
        String location = reply.headers().firstValue("Location").get();
        assertTrue(location.startsWith("https://shop.test/pay/return?"));
        Map<String, Object> params = new HashMap<>();
        // Splitting on '=' works because the stub URL-encodes each value. A field with an empty
        // value would leave no second part and throw.
        for (String pair : URI.create(location).getRawQuery().split("&")) {
            params.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    @Test
    void pcAndWapPagesPayAtTheGatewayAndTheirReturnPassesTheNoticeCheck() throws Exception {
        gateway().merchantKey(PARTNER, "alipay-md5-key");
        for (String bridgeName : new String[] {"alipayDirectPayBridge", "alipayWapDirectPaymentPlugin"}) {
            enable(bridgeName, "alipay-md5-key", "partner", PARTNER, "seller_id", PARTNER);
            Long paymentId = createPayment(bridgeName, "30.00", null).getId();
            String html = payService.getHtmlInvoker(paymentId);
            assertTrue(html.contains("action=\"https://mapi.alipay.com/gateway.do?_input_charset=utf-8\""), html);
            Payment payment = paymentRepository.findOne(paymentId);
            // Rendering the page does not pay: the payment is still ready.
            assertEquals(PaymentStatusEnum.ready, payment.getStatus());
            Map<String, Object> params = submitPayPage(html);
            PayBridge bridge = SpringUtils.getApplicationContext().getBean(bridgeName, PayBridge.class);

            PayNoticeVerificationResult result = bridge.verifySuccessNotify(payment, params);
            assertTrue(result.getSucc());
            assertEquals("success", result.getMsg());

            // Only the amount changes, to 0.01 against the payment's 30.00. It is re-signed with
            // the bridge's own key, so the amount alone must make it fail.
            Map<String, Object> otherFee = new HashMap<>(params);
            otherFee.put("total_fee", "0.01");
            otherFee.put("sign", bridge.signByMd5(otherFee));
            assertEquals("fail", bridge.verifySuccessNotify(payment, otherFee).getMsg());
            // This notice is well signed, but its notify_id was never issued. The stub's
            // notify_verify therefore answers "false" for it, and the check fails.
            Map<String, Object> unissued = new HashMap<>(params);
            unissued.put("notify_id", "never-issued");
            unissued.put("sign", bridge.signByMd5(unissued));
            assertFalse(bridge.verifySuccessNotify(payment, unissued).getSucc());
        }
    }
}

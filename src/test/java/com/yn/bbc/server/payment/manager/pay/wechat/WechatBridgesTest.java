/*
 * Drives the WeChat bridges through PayService against PayGatewayStub: paying by code over
 * micropay, plus the official-account and native QR pages. The stub records each page's unified
 * order, then pays it with wechatPayOrder to produce a notice that the bridge must verify. The
 * merchant key is registered at the stub before each test, and the last test calls
 * WechatCodePayResultListener directly.
 */
package com.yn.bbc.server.payment.manager.pay.wechat;

import static com.yn.bbc.server.payment.PayTestData.createPayment;
import static com.yn.bbc.server.payment.PayTestData.enable;
import static com.yn.bbc.server.payment.PayTestData.gateway;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tencent.protocol.pay_protocol.ScanPayResData;
import com.yn.bbc.server.common.utils.SpringUtils;
import com.yn.bbc.server.payment.api.dto.InstantPayResultDTO;
import com.yn.bbc.server.payment.api.dto.PaymentDTO;
import com.yn.bbc.server.payment.api.dto.PaymentStatusEnum;
import com.yn.bbc.server.payment.api.service.PayService;
import com.yn.bbc.server.payment.dao.PaymentRepository;
import com.yn.bbc.server.payment.entity.Payment;
import com.yn.bbc.server.payment.manager.pay.PayBridge;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import stub.PayGatewayStub;

@SpringBootTest
class WechatBridgesTest {

    private static final String APPID = "wx0000000000000001";

    private static final String MCH_ID = "1900000109";

    /**
     * Serves both as the bridges' key and as the stub's merchant key. If the two differ, the stub
     * answers every call with a FAIL sign error.
     */
    private static final String KEY = "wechat-merchant-md5-key";

    @Resource
    PayService payService;

    @Resource
    PaymentRepository paymentRepository;

    @BeforeEach
    void merchant() throws Exception {
        gateway().merchantKey(MCH_ID, KEY);
    }

    /**
     * Checks the stored status against the expected one, showing the result message on a mismatch.
     * It returns the result so callers can check its status code.
     */
    private InstantPayResultDTO payByCode(String money, String code, PaymentStatusEnum expected) {
        Long paymentId = createPayment("wechatCodePayBridge", money, null).getId();
        InstantPayResultDTO result = payService.payByCode(paymentId, code);
        assertEquals(expected, paymentRepository.findOne(paymentId).getStatus(), result.getMsg());
        return result;
    }

    @Test
    void codePayPaysFromAFundedCodeOnly() throws Exception {
        enable("wechatCodePayBridge", KEY, "appid", APPID, "mch_id", MCH_ID);
        PayGatewayStub gateway = gateway();
        gateway.fund("wechat-100", "100", false);
        gateway.fund("wechat-confirm", "20", true);

        assertEquals("200", payByCode("60.00", "wechat-100", PaymentStatusEnum.succ).getStatus());
        // The second 60 exceeds the 40 left, and the code is known, so the stub's err_code is
        // NOTENOUGH, which comes back as the status.
        assertEquals("NOTENOUGH", payByCode("60.00", "wechat-100", PaymentStatusEnum.failed).getStatus());
        // A code with no fund at the stub gets AUTH_CODE_INVALID.
        assertEquals("AUTH_CODE_INVALID", payByCode("1.00", "wechat-unknown", PaymentStatusEnum.failed).getStatus());

        // Until the confirm two seconds later, micropay answers USERPAYING. The expected succ can
        // only come from an order query made after the confirm, once the trade is PAID.
        CompletableFuture.runAsync(() -> gateway.confirm("wechat-confirm"), CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS));
        payByCode("20.00", "wechat-confirm", PaymentStatusEnum.succ);
    }

    /** Pays the page's order at the stand-in and checks the notice it sends, as is and with another total_fee. */
    private void checkNotices(String bridgeName, PaymentDTO paymentDTO) throws Exception {
        Payment payment = paymentRepository.findOne(paymentDTO.getId());
        PayBridge bridge = SpringUtils.getApplicationContext().getBean(bridgeName, PayBridge.class);
        // The stub finds the trade that the page's unified order stored under the payment's sn, so
        // the page must be rendered first.
        Map<String, Object> notice = gateway().wechatPayOrder(payment.getSn(), APPID, MCH_ID);
        assertTrue(bridge.verifySuccessNotify(payment, notice).getSucc());
        // total_fee is in fen: the stub sent 1235 for 12.35, and "1" is 0.01 yuan. The sign is
        // left as it was, so the notice is refused.
        notice.put("total_fee", "1");
        assertFalse(bridge.verifySuccessNotify(payment, notice).getSucc());
    }

    @Test
    void officialAccountPageCarriesTheStandInsPrepayIdAndAWechatPaySign() throws Exception {
        enable("wechatOfficialPayBridge", KEY, "appid", APPID, "mch_id", MCH_ID, "secret", "app-secret");
        PaymentDTO payment = createPayment("wechatOfficialPayBridge", "12.35", null);
        String html = payService.getHtmlInvoker(payment.getId());

        // The TreeMap sorts the fields by name, the order the sign string below is built in.
        Map<String, String> fields = new TreeMap<>();
        // Picks every "name":"value" pair in the page, so the page must hold no other such pairs.
        Matcher field = Pattern.compile("\"(\\w+)\":\"([^\"]*)\"").matcher(html);
        while (field.find()) {
            fields.put(field.group(1), field.group(2));
        }
        assertTrue(fields.get("package").matches("prepay_id=wx\\d+"), html);
        // paySign is removed because it is not part of the string it signs.
        String paySign = fields.remove("paySign");
        String signed = fields.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        // The expected sign is the upper-case MD5 hex of the sorted pairs joined by &, with
        // &key=KEY appended.
        assertEquals(DigestUtils.md5Hex(signed + "&key=" + KEY).toUpperCase(), paySign);
        checkNotices("wechatOfficialPayBridge", payment);
    }

    @Test
    void nativeQrPageCarriesTheStandInsCodeUrl() throws Exception {
        enable("wechatScanPayBridge", KEY, "appid", APPID, "mch_id", MCH_ID);
        PaymentDTO payment = createPayment("wechatScanPayBridge", "8.00", null);
        // The page is unescaped as a script string first, since the code_url may be escaped inside
        // it. The (?s) flag lets .* cross line breaks.
        assertTrue(StringEscapeUtils.unescapeEcmaScript(payService.getHtmlInvoker(payment.getId())).matches("(?s).*text: \"weixin://wxpay/bizpayurl\\?pr=\\d+\".*"));
        checkNotices("wechatScanPayBridge", payment);
    }

    @Test
    void resultListenerLeavesTheMessageOfEachCallback() {
        ScanPayResData data = new ScanPayResData();
        data.setErr_code("SYSTEMERROR");
        data.setErr_code_des("系统超时");
        WechatCodePayResultListener listener = new WechatCodePayResultListener();
        listener.onSuccess(data);
        assertNull(listener.getErrorMsg());
        listener.onFailByReturnCodeError(data);
        assertEquals("Invalid params!Check the params!", listener.getErrorMsg());
        // Clearing the message shows that onFailByReturnCodeFail sets the text itself rather than
        // leaving the earlier one in place.
        listener.setErrorMsg(null);
        listener.onFailByReturnCodeFail(data);
        assertEquals("Invalid params!Check the params!", listener.getErrorMsg());
        listener.onFailBySignInvalid(data);
        assertEquals("Invalid Sign! Contact with admin!", listener.getErrorMsg());
        listener.onFailByAuthCodeExpire(data);
        assertEquals("The pay code has expired, try again please.", listener.getErrorMsg());
        listener.onFailByAuthCodeInvalid(data);
        assertEquals("The pay code is invalid,please get a new one.", listener.getErrorMsg());
        listener.onFailByMoneyNotEnough(data);
        assertEquals("There is not enough money in the account", listener.getErrorMsg());
        listener.onFail(data);
        // Only the fallback onFail puts err_code and err_code_des into the message.
        assertEquals("Unknown exception->code:SYSTEMERROR;msg:系统超时", listener.getErrorMsg());
    }
}

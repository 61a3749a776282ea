/*
 * Tests PayService with the two bridges that pay from the payer's own Account, balancePayBridge
 * and creditPayBridge, and tests its lists of enabled pay ways per channel. Accounts are saved
 * directly through AccountRepository with a BCrypt hash of PAY_PASSWORD. Payments come from
 * PayTestData.createPayment, and their outcome is read back from PaymentRepository.
 */
package com.yn.bbc.server.payment.service;

import static com.yn.bbc.server.payment.PayTestData.createPayment;
import static com.yn.bbc.server.payment.PayTestData.enable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yn.bbc.server.common.api.exception.BusinessException;
import com.yn.bbc.server.payment.api.dto.InstantPayResultDTO;
import com.yn.bbc.server.payment.api.dto.PayWayDTO;
import com.yn.bbc.server.payment.api.dto.PaymentDTO;
import com.yn.bbc.server.payment.api.dto.PaymentStatusEnum;
import com.yn.bbc.server.payment.api.service.PayService;
import com.yn.bbc.server.payment.dao.AccountRepository;
import com.yn.bbc.server.payment.dao.PayBridgeConfigRepository;
import com.yn.bbc.server.payment.dao.PaymentRepository;
import com.yn.bbc.server.payment.entity.Account;
import com.yn.bbc.server.payment.entity.PayBridgeConfig;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

@SpringBootTest
class PayServiceTest {

    private static final String PAY_PASSWORD = "135790";

    @Resource
    PayService payService;

    @Resource
    PaymentRepository paymentRepository;

    @Resource
    AccountRepository accountRepository;

    @Resource
    PayBridgeConfigRepository payBridgeConfigRepository;

    @BeforeEach
    void enableInternalPay() {
        // Some tests switch bridges off, so both are switched on again before each test.
        enable("balancePayBridge", null);
        enable("creditPayBridge", null);
    }

    /**
     * The payerId is also the key under which findById finds the account later, as with 21 and 22
     * below.
     */
    private Account account(long payerId, String balance, String credit) {
        Account account = new Account();
        account.setPayerId(payerId);
        account.setBalance(new BigDecimal(balance));
        account.setCredit(new BigDecimal(credit));
        account.setPayPassword(new BCryptPasswordEncoder().encode(PAY_PASSWORD));
        return accountRepository.save(account);
    }

    private void disable(String bridgeName) {
        PayBridgeConfig config = payBridgeConfigRepository.findByBridgeName(bridgeName);
        config.setEnabled(Boolean.FALSE);
        payBridgeConfigRepository.save(config);
    }

    private PaymentStatusEnum statusOf(PaymentDTO payment) {
        return paymentRepository.findOne(payment.getId()).getStatus();
    }

    /**
     * Keeps the service's order, which the assertions compare.
     */
    private List<String> names(List<PayWayDTO> payWays) {
        return payWays.stream().map(PayWayDTO::getBridgeName).collect(Collectors.toList());
    }

    @Test
    void listsTheEnabledPayWaysOfEachChannel() {
        // With every bridge off except three, each channel should list only its own bridge among
        // them, plus creditPayBridge last. The WAP list has no Alipay entry because only the PC
        // bridge is on.
        List<PayBridgeConfig> configs = payBridgeConfigRepository.findAll();
        configs.forEach(config -> config.setEnabled(Boolean.FALSE));
        payBridgeConfigRepository.saveAll(configs);
        enable("alipayDirectPayBridge", null);
        enable("wechatOfficialPayBridge", null);
        enable("creditPayBridge", null);
        PayBridgeConfig credit = payBridgeConfigRepository.findByBridgeName("creditPayBridge");
        credit.setIcon("credit.png");
        credit.setDescription("先用后付");
        payBridgeConfigRepository.save(credit);

        assertEquals(List.of("creditPayBridge"), names(payService.listEnabledPayWayInApp()));
        assertEquals(List.of("wechatOfficialPayBridge", "creditPayBridge"), names(payService.listEnabledPayWayInWeChat()));
        assertEquals(List.of("alipayDirectPayBridge", "creditPayBridge"), names(payService.listEnabledPayWayInPc()));
        assertEquals(List.of("creditPayBridge"), names(payService.listEnabledPayWayInWap()));
        PayWayDTO payWay = payService.listEnabledPayWayInApp().get(0);
        // The name is not set in this test, unlike the icon and description, which come from the
        // config just saved.
        assertEquals("信用支付", payWay.getName());
        assertEquals("credit.png", payWay.getIcon());
        assertEquals("先用后付", payWay.getDescription());
    }

    @Test
    void createsAReadyPaymentOnlyThroughAnEnabledBridge() {
        PaymentDTO payment = createPayment("creditPayBridge", "12.50", 7L);
        assertEquals(PaymentStatusEnum.ready, statusOf(payment));
        // compareTo ignores scale, so 12.5 and 12.50 count as equal.
        assertEquals(0, new BigDecimal("12.50").compareTo(paymentRepository.findOne(payment.getId()).getMoney()));

        assertThrows(BusinessException.class, () -> createPayment("noSuchBridge", "1", 7L));
        // A disabled bridge is refused just as an unknown one is.
        disable("alipayWapDirectPaymentPlugin");
        assertThrows(BusinessException.class, () -> createPayment("alipayWapDirectPaymentPlugin", "1", 7L));
    }

    @Test
    void paysByCreditAndByBalanceFromThePayersAccount() {
        account(21L, "100.00", "50.00");
        // Paying 30 from the 50 credit leaves 20.00.
        InstantPayResultDTO result = payService.payByCredit(createPayment("creditPayBridge", "30.00", 21L).getId(), PAY_PASSWORD);
        assertTrue(result.getSucc());
        PaymentDTO byBalance = createPayment("balancePayBridge", "99.99", 21L);
        // Paying 99.99 from the 100.00 balance leaves 0.01.
        assertTrue(payService.payByBalance(byBalance.getId(), PAY_PASSWORD).getSucc());

        assertEquals(PaymentStatusEnum.succ, statusOf(byBalance));
        Account account = accountRepository.findById(21L).get();
        // assertEquals on BigDecimal also compares scale, so these amounts must be stored with two
        // decimals.
        assertEquals(new BigDecimal("0.01"), account.getBalance());
        assertEquals(new BigDecimal("20.00"), account.getCredit());
    }

    @Test
    void failsWithTooLittleAndRefusesAPaymentThatCannotBePaid() {
        account(22L, "10.00", "5.00");
        PaymentDTO payment = createPayment("creditPayBridge", "8.00", 22L);
        // 8.00 exceeds the 5.00 credit, so the payment fails.
        InstantPayResultDTO result = payService.payByCredit(payment.getId(), PAY_PASSWORD);
        assertFalse(result.getSucc());
        assertEquals("信用额度不足", result.getMsg());
        assertEquals(PaymentStatusEnum.failed, statusOf(payment));
        // A wrong password and a missing one get the same message, checked on the failed payment.
        for (String wrong : new String[] {"000000", null}) {
            assertEquals("支付密码错误", payService.payByBalance(payment.getId(), wrong).getMsg());
        }
        // Payer 404 has no account.
        assertEquals("账户不存在", payService.payByCredit(createPayment("creditPayBridge", "1", 404L).getId(), PAY_PASSWORD).getMsg());

        // a failed payment may be paid again, a paid one not
        assertTrue(payService.payByBalance(payment.getId(), PAY_PASSWORD).getSucc());
        // 10.00 less 8.00 leaves 2.00. The credit is still 5.00 because the failed credit attempt
        // took nothing.
        assertEquals(new BigDecimal("2.00"), accountRepository.findById(22L).get().getBalance());
        assertEquals(new BigDecimal("5.00"), accountRepository.findById(22L).get().getCredit());
        assertThrows(BusinessException.class, () -> payService.payByBalance(payment.getId(), PAY_PASSWORD));
        // An id with no payment is refused as well.
        assertThrows(BusinessException.class, () -> payService.payByCredit(-1L, PAY_PASSWORD));

        PaymentDTO later = createPayment("creditPayBridge", "1", 22L);
        // The payment was created while the bridge was on. Paying after the bridge is turned off
        // throws, and the payment stays ready rather than failed.
        disable("creditPayBridge");
        assertThrows(BusinessException.class, () -> payService.payByCredit(later.getId(), PAY_PASSWORD));
        assertEquals(PaymentStatusEnum.ready, statusOf(later));
    }
}

/*
 * Test helpers that set up state through the application's own beans. gateway starts one gateway
 * server and reuses it for all tests. enable registers every bridge, then switches one on and
 * stores its key and setting values. createPayment builds a complete CreatePaymentDTO and passes
 * it to PayService.createPayment.
 */
package com.yn.bbc.server.payment;

import com.yn.bbc.server.common.utils.SpringUtils;
import com.yn.bbc.server.payment.api.dto.CreatePaymentDTO;
import com.yn.bbc.server.payment.api.dto.PaymentDTO;
import com.yn.bbc.server.payment.api.service.PayBridgeConfigService;
import com.yn.bbc.server.payment.api.service.PayService;
import com.yn.bbc.server.payment.dao.PayBridgeConfigRepository;
import com.yn.bbc.server.payment.entity.PayBridgeConfig;

import java.math.BigDecimal;

import stub.PayGatewayStub;

/**
 * Bridge settings and payments for the tests, made as an operator and a caller make them.
 */
public class PayTestData {

    private static PayGatewayStub gateway;

    /** The gateway stand-in on port 443, started once for all tests. */
    public static synchronized PayGatewayStub gateway() throws Exception {
        // Synchronized lazy start, so tests running in parallel share one server and do not try to
        // bind port 443 twice.
        if (null == gateway) {
            gateway = PayGatewayStub.start(443);
        }
        return gateway;
    }

    /**
     * Registers the bridges as the start does, then enables one with its key and settings.
     */
    public static void enable(String bridgeName, String md5Key, String... attrKeysAndValues) {
        // init must run first: without the row, findByBridgeName returns null, and without the
        // listed keys, attrs.get returns null; either case throws below.
        SpringUtils.getBean(PayBridgeConfigService.class).init();
        PayBridgeConfigRepository repository = SpringUtils.getBean(PayBridgeConfigRepository.class);
        PayBridgeConfig config = repository.findByBridgeName(bridgeName);
        config.setEnabled(Boolean.TRUE);
        config.setMd5Key(md5Key);
        // Arguments come in key, value pairs, e.g. ("partner", "2088000000000001"); an odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < attrKeysAndValues.length; i += 2) {
            // Only keys the bridge lists can be set; an unlisted key finds no entry and throws
            // NullPointerException.
            config.getAttrs().get(attrKeysAndValues[i]).setValue(attrKeysAndValues[i + 1]);
        }
        repository.save(config);
    }

    public static PaymentDTO createPayment(String bridgeName, String money, Long payerId) {
        CreatePaymentDTO create = new CreatePaymentDTO();
        // nanoTime keeps serials apart between payments created in one run.
        create.setSn("SN" + System.nanoTime());
        // Built from text so the amount is exact, e.g. "0.01" stays 0.01.
        create.setMoney(new BigDecimal(money));
        create.setPayBridge(bridgeName);
        create.setPayerId(payerId);
        create.setDescription("测试订单");
        create.setRelatedSubject("测试商品");
        create.setNotifyUrl("https://shop.test/pay/notify");
        create.setReturnUrl("https://shop.test/pay/return");
        create.setOperatorIp("127.0.0.1");
        create.setPayerIp("127.0.0.1");
        create.setOpenid("o-test-openid");
        return SpringUtils.getBean(PayService.class).createPayment(create);
    }
}

/*
 * Checks start-up registration and log routing in a full Spring context. The first test wipes the
 * bridge settings, runs init, and expects one disabled row per PayBridge bean. It then sets a
 * value, adds a key the bridge no longer lists, and runs init again, expecting the value kept and
 * the extra key dropped. The second test attaches an in-memory appender to the root logger and
 * checks the logger name and message of the first event LogUtils.warn records.
 */
package com.yn.bbc.server.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.yn.bbc.server.common.utils.LogUtils;
import com.yn.bbc.server.common.utils.SpringUtils;
import com.yn.bbc.server.payment.api.service.PayBridgeConfigService;
import com.yn.bbc.server.payment.dao.PayBridgeConfigRepository;
import com.yn.bbc.server.payment.entity.PayBridgeConfig;
import com.yn.bbc.server.payment.entity.PayBridgeConfigAttr;
import com.yn.bbc.server.payment.manager.pay.PayBridge;

import java.util.Set;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class PaymentApplicationTest {

    @Resource
    PayBridgeConfigService payBridgeConfigService;

    @Resource
    PayBridgeConfigRepository payBridgeConfigRepository;

    @Test
    void startRegistersEveryBridgeAndKeepsTheValuesSet() {
        // Starts from an empty table, so the count below reflects only what init creates.
        payBridgeConfigRepository.deleteAll();
        payBridgeConfigService.init();
        // One row per PayBridge bean, whatever the bridge type.
        assertEquals(SpringUtils.getApplicationContext().getBeansOfType(PayBridge.class).size(), payBridgeConfigRepository.count());
        PayBridgeConfig config = payBridgeConfigRepository.findByBridgeName("alipayDirectPayBridge");
        assertEquals("支付宝网关支付", config.getName());
        // assertFalse fails on null as well, so init must store false rather than leave enabled
        // unset.
        assertFalse(config.getEnabled());
        assertEquals("合作者身份ID,以2088开头的16位纯数字组成。", config.getAttrs().get("partner").getDesc());

        config.getAttrs().get("partner").setValue("2088000000000001");
        // A key the bridge does not return from getBridgeAttrKeyAndDesc, so the next init is
        // expected to remove it.
        config.getAttrs().put("no_longer_listed", new PayBridgeConfigAttr("x", "old"));
        payBridgeConfigRepository.save(config);
        // A second run over existing rows must merge rather than recreate them.
        payBridgeConfigService.init();

        config = payBridgeConfigRepository.findByBridgeName("alipayDirectPayBridge");
        // After the merge only the listed keys remain.
        assertEquals(Set.of("partner", "seller_id"), config.getAttrs().keySet());
        // The value set before the second init survives it.
        assertEquals("2088000000000001", config.getAttrs().get("partner").getValue());
    }

    @Test
    void logUtilsLogsUnderTheCallingClass() {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // An appender records nothing until started.
        appender.start();
        ((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).addAppender(appender);
        LogUtils.warn("from the test");
        // The event must carry the caller's class name as its logger, not LogUtils's own.
        assertEquals(getClass().getName(), appender.list.get(0).getLoggerName());
        assertEquals("from the test", appender.list.get(0).getMessage());
    }
}

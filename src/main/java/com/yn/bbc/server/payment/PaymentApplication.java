package com.yn.bbc.server.payment;

import com.yn.bbc.server.payment.api.service.PayBridgeConfigService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the payment module and stores the settings of every pay bridge it has.
 */
@SpringBootApplication(scanBasePackages = "com.yn.bbc.server")
public class PaymentApplication {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(PaymentApplication.class, args);
        // Runs after the context has fully started, so every bridge bean exists when its settings
        // are stored.
        context.getBean(PayBridgeConfigService.class).init();
    }
}

package com.yn.bbc.server.payment.manager.pay.internal;

import com.yn.bbc.server.payment.api.dto.InstantPayResultDTO;
import com.yn.bbc.server.payment.api.dto.PayNoticeVerificationResult;
import com.yn.bbc.server.payment.dao.AccountRepository;
import com.yn.bbc.server.payment.entity.Account;
import com.yn.bbc.server.payment.entity.Payment;
import com.yn.bbc.server.payment.manager.pay.PayBridge;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Resource;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Pays from the payer's own account in the shop; the balance and credit bridges differ only in
 * which amount of the account they spend. No settings and no gateway notices.
 */
public abstract class AccountPayBridge extends PayBridge {

    @Resource
    AccountRepository accountRepository;

    @Override
    public String getRequestUrl() {
        return null;
    }

    @Override
    public Map<String, String> getBridgeAttrKeyAndDesc() {
        // An empty map, so the stored config for these bridges has no attrs.
        return new HashMap<>();
    }

    @Override
    public PayNoticeVerificationResult verifySuccessNotify(Payment payment, Map<String, Object> params) {
        // Nothing notifies these bridges, since the payment completes within pay.
        return null;
    }

    /**
     * Takes the payment's money from the amount that getter reads; with no account, a pay password
     * that does not match the account's, or too little, nothing changes and the result says why.
     */
    protected InstantPayResultDTO pay(Payment payment, String payPassword, Function<Account, BigDecimal> getter, BiConsumer<Account, BigDecimal> setter, String notEnoughMsg) {
        // A null payer id goes straight to the no-account result without reaching findById, which
        // refuses a null id.
        Account account = Optional.ofNullable(payment.getPayerId()).flatMap(accountRepository::findById).orElse(null);
        if (null == account) {
            return new InstantPayResultDTO("500", "账户不存在", Boolean.FALSE);
        }
        // A null password is refused before matching. The checks run in this order, so a wrong
        // password is reported even when the amount would also fall short.
        if (null == payPassword || !new BCryptPasswordEncoder().matches(payPassword, account.getPayPassword())) {
            return new InstantPayResultDTO("500", "支付密码错误", Boolean.FALSE);
        }
        // Example: with 50.00 left, paying 60 is refused. With exactly 60.00 it is allowed and
        // leaves 0.00.
        if (getter.apply(account).compareTo(payment.getMoney()) < 0) {
            return new InstantPayResultDTO("500", notEnoughMsg, Boolean.FALSE);
        }
        setter.accept(account, getter.apply(account).subtract(payment.getMoney()));
        // Only the account is saved. The Payment's status is not changed here, so marking it paid
        // is left to the caller.
        accountRepository.save(account);
        return new InstantPayResultDTO("200", "", Boolean.TRUE);
    }
}

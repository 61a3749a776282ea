/*
 * Lists the pay ways enabled for each client channel, creates payments, and carries them out
 * through bridge beans. A list method names bridge classes whose @Component value is used as the
 * config lookup key. Paying always starts with findPayablePayment; the HTML path only renders an
 * invoker, while the code, credit and balance paths go through pay, which records the status.
 */
package com.yn.bbc.server.payment.service;

import com.yn.bbc.server.common.api.exception.BusinessException;
import com.yn.bbc.server.common.utils.SpringUtils;
import com.yn.bbc.server.payment.api.dto.CreatePaymentDTO;
import com.yn.bbc.server.payment.api.dto.InstantPayResultDTO;
import com.yn.bbc.server.payment.api.dto.PayWayDTO;
import com.yn.bbc.server.payment.api.dto.PaymentDTO;
import com.yn.bbc.server.payment.api.dto.PaymentStatusEnum;
import com.yn.bbc.server.payment.api.service.PayService;
import com.yn.bbc.server.payment.dao.PayBridgeConfigRepository;
import com.yn.bbc.server.payment.dao.PaymentRepository;
import com.yn.bbc.server.payment.entity.PayBridgeConfig;
import com.yn.bbc.server.payment.entity.Payment;
import com.yn.bbc.server.payment.manager.pay.CodePayBridge;
import com.yn.bbc.server.payment.manager.pay.HtmlPayBridge;
import com.yn.bbc.server.payment.manager.pay.ali.AlipayDirectPayBridge;
import com.yn.bbc.server.payment.manager.pay.ali.AlipayWapDirectPayBridge;
import com.yn.bbc.server.payment.manager.pay.internal.BalancePayBridge;
import com.yn.bbc.server.payment.manager.pay.internal.CreditPayBridge;
import com.yn.bbc.server.payment.manager.pay.wechat.WechatOfficialPayBridge;
import com.yn.bbc.server.payment.manager.pay.wechat.WechatScanPayBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service("payService")
public class PayServiceImpl implements PayService {

	@Resource
	PaymentRepository paymentRepository;
	
	@Resource
	PayBridgeConfigRepository payBridgeConfigRepository;
	
	@Override
	public List<PayWayDTO> listEnabledPayWayInApp() {
		// In-app clients are offered only balance and credit, and each of them only when its
		// config is enabled.
		return listEnabledPayWays(BalancePayBridge.class,CreditPayBridge.class);
	}

	private List<PayWayDTO> listEnabledPayWays(Class<?>... payWays) {
		ArrayList<PayWayDTO> enabledPayWays = new ArrayList<PayWayDTO>();
		for(Class<?> bridgeClass : payWays) {
			// Each class passed must carry a @Component annotation whose value matches the
			// config's bridgeName, as WechatScanPayBridge does with "wechatScanPayBridge".
			PayBridgeConfig config = payBridgeConfigRepository.findByBridgeName(bridgeClass.getAnnotation(Component.class).value());
			// Missing or disabled configs are skipped, and the result keeps the order of the
			// classes passed in.
			if(null != config && config.getEnabled()) {
				enabledPayWays.add(new PayWayDTO(config.getBridgeName(),config.getName(),config.getIcon(),config.getLogo(),config.getDescription()));
			}
		}
		return enabledPayWays;
	}

	@Override
	public List<PayWayDTO> listEnabledPayWayInWeChat() {
		return listEnabledPayWays(WechatOfficialPayBridge.class,BalancePayBridge.class,CreditPayBridge.class);
	}

	@Override
	public List<PayWayDTO> listEnabledPayWayInPc() {
		return listEnabledPayWays(AlipayDirectPayBridge.class,WechatScanPayBridge.class,BalancePayBridge.class,CreditPayBridge.class);
	}

	@Override
	public List<PayWayDTO> listEnabledPayWayInWap() {
		return listEnabledPayWays(AlipayWapDirectPayBridge.class,BalancePayBridge.class,CreditPayBridge.class);
	}

	@Override
	public PaymentDTO createPayment(CreatePaymentDTO createPaymentDTO) {
		PayBridgeConfig config = payBridgeConfigRepository.findByBridgeName(createPaymentDTO.getPayBridge());
		// The bridge is checked before anything is saved, so no payment row exists for an unknown
		// or disabled pay way.
		if(null == config || !config.getEnabled()) {
			throw new BusinessException("不存在或被禁用的支付方式");
		}
		Payment payment = new Payment();
		// Only same-named properties are copied; the saved entity is then copied back so the
		// returned DTO carries what was stored.
		BeanUtils.copyProperties(createPaymentDTO, payment);
		payment = paymentRepository.save(payment);
		PaymentDTO paymentDTO = new PaymentDTO();
		BeanUtils.copyProperties(payment, paymentDTO);
		return paymentDTO;
	}

	@Override
	public String getHtmlInvoker(Long paymentId) {
		Payment payment = findPayablePayment(paymentId);
		// The bean is fetched by the payment's stored bridge name and must be an HtmlPayBridge,
		// otherwise Spring's getBean throws. This path does not change the payment's status.
		return SpringUtils.getApplicationContext().getBean(payment.getPayBridge(), HtmlPayBridge.class).getHtmlInvoker(payment);
	}

	@Override
	public InstantPayResultDTO payByCode(Long paymentId, String code) {
		Payment payment = findPayablePayment(paymentId);
		CodePayBridge bridge = SpringUtils.getApplicationContext().getBean(payment.getPayBridge(), CodePayBridge.class);
		// The code is captured by the lambda so pay can run the bridge after it has stored the
		// progress status.
		return pay(payment, p -> bridge.codePay(p, code));
	}

	@Override
	public InstantPayResultDTO payByCredit(Long paymentId, String payPassword) {
		Payment payment = findPayablePayment(paymentId);
		// The bridge is chosen by type here, not by the payment's stored bridge name, so that name
		// is only looked at by the enabled check in findPayablePayment.
		CreditPayBridge bridge = SpringUtils.getBean(CreditPayBridge.class);
		return pay(payment, p -> bridge.creditPay(p, payPassword));
	}

	@Override
	public InstantPayResultDTO payByBalance(Long paymentId, String payPassword) {
		Payment payment = findPayablePayment(paymentId);
		BalancePayBridge bridge = SpringUtils.getBean(BalancePayBridge.class);
		return pay(payment, p -> bridge.balancePay(p, payPassword));
	}

	/**
	 * The payment, refused unless it exists, is ready or failed, and its bridge is enabled.
	 */
	private Payment findPayablePayment(Long paymentId) {
		Payment payment = paymentRepository.findOne(paymentId);
		if(null == payment) {
			throw new BusinessException("支付单不存在");
		}
		// Only ready or failed payments pass, so a failed payment can be retried, while one in
		// progress or already succeeded is refused.
		if(!(PaymentStatusEnum.ready.equals(payment.getStatus()) || PaymentStatusEnum.failed.equals(payment.getStatus()))) {
			throw new BusinessException("支付单为不可支付状态");
		}
		PayBridgeConfig config = payBridgeConfigRepository.findByBridgeName(payment.getPayBridge());
		if(null == config || !config.getEnabled()) {
			throw new BusinessException("不存在或被禁用的支付方式");
		}
		return payment;
	}

	/**
	 * Marks the payment in progress, pays it through the bridge, and stores succ or failed; failed
	 * also when the bridge throws, so the payment may be paid again.
	 */
	private InstantPayResultDTO pay(Payment payment, Function<Payment, InstantPayResultDTO> bridgePay) {
		payment.setStatus(PaymentStatusEnum.progress);
		// Progress is stored before the bridge runs, so findPayablePayment refuses this payment
		// while it stays in that state.
		payment = paymentRepository.save(payment);
		InstantPayResultDTO instantPayResultDTO;
		try {
			instantPayResultDTO = bridgePay.apply(payment);
		} catch (RuntimeException e) {
			payment.setStatus(PaymentStatusEnum.failed);
			paymentRepository.save(payment);
			// The caller still gets the bridge's own exception once the failed status is saved.
			throw e;
		}
		if(instantPayResultDTO.getSucc()) {
			payment.setStatus(PaymentStatusEnum.succ);
		} else {
			payment.setStatus(PaymentStatusEnum.failed);
		}
		paymentRepository.save(payment);
		return instantPayResultDTO;
	}

}

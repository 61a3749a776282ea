/*
 * Brings the stored bridge configs in line with every PayBridge bean in the Spring context, in one
 * transaction. Each bean name is looked up as a bridgeName; a missing config is created disabled
 * and named by the bridge's getPayWay. The config's attributes are then rebuilt from the keys the
 * bridge now declares, so keys it no longer declares are dropped.
 */
package com.yn.bbc.server.payment.service;

import com.yn.bbc.server.common.utils.SpringUtils;
import com.yn.bbc.server.payment.api.service.PayBridgeConfigService;
import com.yn.bbc.server.payment.dao.PayBridgeConfigRepository;
import com.yn.bbc.server.payment.entity.PayBridgeConfig;
import com.yn.bbc.server.payment.entity.PayBridgeConfigAttr;
import com.yn.bbc.server.payment.manager.pay.PayBridge;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.transaction.Transactional;

import org.springframework.stereotype.Service;

@Service("payBridgeConfigService")
public class PayBridgeConfigServiceImpl implements PayBridgeConfigService {

	@Resource
	PayBridgeConfigRepository payBridgeConfigRepository;
	
	
	@Override
	@Transactional
	public void init() {
		Map<String,PayBridge> payBridgeMap = SpringUtils.getApplicationContext().getBeansOfType(PayBridge.class);
		for (String name : payBridgeMap.keySet()) {
			PayBridgeConfig payBridgeConfig = payBridgeConfigRepository.findByBridgeName(name);
			// New bridges start disabled, so PayServiceImpl does not list or accept them until
			// someone enables them.
			if(null == payBridgeConfig) {
				payBridgeConfig = new PayBridgeConfig();
				payBridgeConfig.setBridgeName(name);
				payBridgeConfig.setEnabled(Boolean.FALSE);
				payBridgeConfig.setName(payBridgeMap.get(name).getPayWay());
				payBridgeConfig = payBridgeConfigRepository.save(payBridgeConfig);
			}
			Map<String, String> bridgeAttrAndDescMap = payBridgeMap.get(name).getBridgeAttrKeyAndDesc();
			Map<String,PayBridgeConfigAttr> oldConfigMap = payBridgeConfig.getAttrs();
			HashMap<String, PayBridgeConfigAttr> newConfigMap = new HashMap<String, PayBridgeConfigAttr>();
			for (String key:bridgeAttrAndDescMap.keySet()) {
				PayBridgeConfigAttr oldAttr = null == oldConfigMap ? null : oldConfigMap.get(key);
				// A stored value survives only under the same key, while its description is always
				// refreshed from the bridge's current text.
				newConfigMap.put(key, new PayBridgeConfigAttr(null == oldAttr ? null : oldAttr.getValue(), bridgeAttrAndDescMap.get(key)));
			}
			payBridgeConfig.setAttrs(newConfigMap);
			payBridgeConfigRepository.save(payBridgeConfig);
		}
	}

}

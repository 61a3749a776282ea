package com.yn.bbc.server.payment.manager.pay;

import com.yn.bbc.server.common.utils.SpringUtils;
import com.yn.bbc.server.payment.api.dto.PayNoticeVerificationResult;
import com.yn.bbc.server.payment.dao.PayBridgeConfigRepository;
import com.yn.bbc.server.payment.entity.PayBridgeConfig;
import com.yn.bbc.server.payment.entity.PayBridgeConfigAttr;
import com.yn.bbc.server.payment.entity.Payment;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.BeanNameAware;

/**
 * A way to pay. Each bridge is a Spring bean; its settings are the PayBridgeConfig stored under its
 * bean name.
 */
public abstract class PayBridge implements BeanNameAware {

    /**
     * Spring sets this through setBeanName before the bean is used. It is the key of this bridge's
     * PayBridgeConfig.
     */
    private String beanName;

    public abstract String getPayWay();

    public abstract String getRequestUrl();

    /**
     * @return the keys of the settings this bridge needs, with what each means
     */
    public abstract Map<String, String> getBridgeAttrKeyAndDesc();

    public abstract PayNoticeVerificationResult verifySuccessNotify(Payment payment, Map<String, Object> params);

    @Override
    public void setBeanName(String name) {
        this.beanName = name;
    }

    public PayBridgeConfig getConfig() {
        // Read from the repository on every call, so a changed setting takes effect at once, and
        // each call is a query.
        return SpringUtils.getBean(PayBridgeConfigRepository.class).findByBridgeName(beanName);
    }

    public String getAttribute(String key) {
        PayBridgeConfigAttr attr = getConfig().getAttrs().get(key);
        // A key the config does not hold gives null, and so does a setting stored with no value.
        return null == attr ? null : attr.getValue();
    }

    public String getCharset() {
        // The charset that signByMd5 encodes the text in before hashing.
        return "utf-8";
    }

    /**
     * A copy of the params without empty values and without the named keys.
     */
    public Map<String, Object> getFilteredParams(Map<String, Object> params, String... keys) {
        Map<String, Object> filtered = new HashMap<>();
        params.forEach((key, value) -> {
            if (null != value && StringUtils.isNotEmpty(value.toString()) && !ArrayUtils.contains(keys, key)) {
                filtered.put(key, value);
            }
        });
        return filtered;
    }

    /**
     * key=value pairs sorted by key and joined by &amp;, the text that the gateways sign.
     */
    public String getLinkString(Map<String, Object> params) {
        // Example: {b=2, a=1, c=x} gives "a=1&b=2&c=x". Values are not URL-encoded.
        return new TreeMap<>(params).entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
    }

    public byte[] getContentBytes(String text, String charset) {
        return text.getBytes(Charset.forName(charset));
    }

    /**
     * Alipay's MD5 sign: the hex MD5 of the text followed by the merchant key.
     */
    protected String signByMd5(String text, String charset) {
        // The key is appended directly, with no &. For example, "a=1&b=2" with key K hashes
        // "a=1&b=2K".
        return DigestUtils.md5Hex(getContentBytes(text + getConfig().getMd5Key(), charset));
    }

    protected String signByMd5(Map<String, Object> params) {
        // sign and sign_type are left out because a sign cannot cover itself. Empty values are
        // dropped too.
        return signByMd5(getLinkString(getFilteredParams(params, "sign", "sign_type")), getCharset());
    }
}

/*
 * Stand-in for the payment gateways that this machine cannot reach: Alipay's openapi gateway
 * (alipay.trade.pay / query / cancel, answers signed RSA2 with the stand-in's own key pair),
 * Alipay's mapi gateway (the PC and WAP pay forms, and notify_verify) and WeChat Pay's
 * /pay/micropay, /pay/orderquery and /pay/unifiedorder. One HTTPS server for all three hosts,
 * with the certificate in stubs/gateway.p12; a JVM started with -Djdk.net.hosts.file=stubs/hosts
 * and that file as its trust store reaches it under the gateways' own URLs. Every answer comes
 * from the request and the stand-in's own trades: a pay code pays only what fund() put on it.
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PayGatewayStub {

    /** A trade: paid by a pay code (code set) or ordered to be paid on a page (code null). */
    static final class Trade {
        final String tradeNo = String.valueOf(System.nanoTime());
        final String outTradeNo;
        final BigDecimal amount;
        final String code;
        volatile String status = "WAIT"; // WAIT, PAID or CLOSED

        Trade(String outTradeNo, BigDecimal amount, String code) {
            this.outTradeNo = outTradeNo;
            this.amount = amount;
            this.code = code;
        }
    }

    private final HttpsServer server;
    private final KeyPair alipayKeys;
    private final Map<String, BigDecimal> funds = new ConcurrentHashMap<>();
    private final Set<String> codesNeedingConfirmation = ConcurrentHashMap.newKeySet();
    private final Set<String> codesAnsweringServiceError = ConcurrentHashMap.newKeySet();
    private final Map<String, Trade> trades = new ConcurrentHashMap<>();
    private final Map<String, String> merchantKeys = new ConcurrentHashMap<>();
    private final Map<String, String> notifyIds = new ConcurrentHashMap<>();

    private PayGatewayStub(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        alipayKeys = generator.generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/gateway.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static PayGatewayStub start(int port) throws Exception {
        return new PayGatewayStub(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The key that checks the openapi answers: what alipay_pulic_key holds. */
    public String alipayPublicKey() {
        return Base64.getEncoder().encodeToString(alipayKeys.getPublic().getEncoded());
    }

    /** The MD5 key of an Alipay partner or a WeChat merchant (mch_id). */
    public void merchantKey(String merchant, String key) {
        merchantKeys.put(merchant, key);
    }

    /** Puts money (yuan) on a pay code; a code needing confirmation waits for confirm(). */
    public void fund(String code, String amount, boolean needsConfirmation) {
        funds.put(code, new BigDecimal(amount));
        if (needsConfirmation) {
            codesNeedingConfirmation.add(code);
        }
    }

    /** Alipay's next pay call on the code is carried out but answered with a 20000 service error. */
    public void answerServiceError(String code) {
        codesAnsweringServiceError.add(code);
    }

    /** The buyer confirms on the phone: the waiting trades of the code are paid. */
    public synchronized void confirm(String code) {
        codesNeedingConfirmation.remove(code);
        trades.values().stream().filter(t -> code.equals(t.code) && "WAIT".equals(t.status)).forEach(t -> {
            funds.merge(code, t.amount.negate(), BigDecimal::add);
            t.status = "PAID";
        });
    }

    /** The buyer pays a WeChat unified order; returns the notice sent to its notify_url. */
    public Map<String, Object> wechatPayOrder(String outTradeNo, String appid, String mchId) {
        // Nothing is posted here: this stub only returns the notice to the caller, whereas WeChat
        // Pay posts it to the order's notify_url.
        Trade trade = find(null, outTradeNo);
        trade.status = "PAID";
        Map<String, String> notice = new TreeMap<>();
        notice.put("return_code", "SUCCESS");
        notice.put("result_code", "SUCCESS");
        notice.put("appid", appid);
        notice.put("mch_id", mchId);
        notice.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        notice.put("out_trade_no", outTradeNo);
        notice.put("total_fee", trade.amount.movePointRight(2).toBigInteger().toString());
        notice.put("transaction_id", trade.tradeNo);
        notice.put("sign", wechatSign(notice, merchantKeys.get(mchId)));
        return new HashMap<>(notice);
    }

    /** Pays a trade by its code: null when paid or waiting for the buyer, else why not. */
    private synchronized String payByCode(Trade trade) {
        BigDecimal fund = funds.get(trade.code);
        if (null == fund) {
            return "unknown pay code";
        }
        if (fund.compareTo(trade.amount) < 0) {
            return "not enough money on the pay code";
        }
        trades.put(trade.tradeNo, trade);
        if (!codesNeedingConfirmation.contains(trade.code)) {
            funds.put(trade.code, fund.subtract(trade.amount));
            trade.status = "PAID";
        }
        return null;
    }

    private Trade find(String tradeNo, String outTradeNo) {
        return null != tradeNo ? trades.get(tradeNo) : trades.values().stream()
                .filter(t -> t.outTradeNo.equals(outTradeNo)).findFirst().orElse(null);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("api.mch.weixin.qq.com")) {
                reply(exchange, 200, "text/xml", wechat(path, body));
                return;
            }
            Map<String, String> params = decodeForm(exchange.getRequestURI().getRawQuery());
            if (!body.startsWith("<")) {
                params.putAll(decodeForm(body));
            }
            if (host.equals("openapi.alipay.com")) {
                reply(exchange, 200, "application/json", alipayOpenApi(params));
            } else if (!"notify_verify".equals(params.get("service"))) {
                alipayPayForm(exchange, params);
            } else {
                String partner = notifyIds.get(String.valueOf(params.get("notify_id")));
                reply(exchange, 200, "text/plain", String.valueOf(null != partner && partner.equals(params.get("partner"))));
            }
        } catch (Exception e) {
            try {
                reply(exchange, 500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
                // the connection is gone
            }
        }
    }

    /**
     * Alipay's openapi gateway refuses a request whose RSA2 sign does not match the app's public
     * key. This stub reads neither app_id nor sign, so any app key passes.
     */
    private String alipayOpenApi(Map<String, String> params) throws Exception {
        String method = params.get("method");
        JSONObject biz = JSON.parseObject(params.get("biz_content"));
        Map<String, Object> answer = new LinkedHashMap<>();
        Trade trade;
        String failure;
        if ("alipay.trade.pay".equals(method)) {
            trade = new Trade(biz.getString("out_trade_no"), new BigDecimal(biz.getString("total_amount")), biz.getString("auth_code"));
            failure = payByCode(trade);
        } else {
            trade = find(biz.getString("trade_no"), biz.getString("out_trade_no"));
            failure = null == trade ? "trade does not exist" : null;
        }
        if (null != failure) {
            answer.put("code", "40004");
            answer.put("msg", "Business Failed");
            answer.put("sub_code", "ACQ.PAYMENT_FAIL");
            answer.put("sub_msg", failure);
        } else {
            if ("alipay.trade.cancel".equals(method)) {
                answer.put("retry_flag", "N");
                answer.put("action", "PAID".equals(trade.status) ? "refund" : "close");
                if ("PAID".equals(trade.status) && null != trade.code) {
                    funds.merge(trade.code, trade.amount, BigDecimal::add);
                }
                trade.status = "CLOSED";
            }
            boolean waiting = "alipay.trade.pay".equals(method) && "WAIT".equals(trade.status);
            answer.put("code", waiting ? "10003" : "10000");
            answer.put("msg", waiting ? "order success pay inprocess" : "Success");
            answer.put("trade_no", trade.tradeNo);
            answer.put("out_trade_no", trade.outTradeNo);
            answer.put("total_amount", trade.amount.toPlainString());
            answer.put("trade_status", Map.of("WAIT", "WAIT_BUYER_PAY", "PAID", "TRADE_SUCCESS", "CLOSED", "TRADE_CLOSED").get(trade.status));
        }
        if ("alipay.trade.pay".equals(method) && codesAnsweringServiceError.remove(trade.code)) {
            answer.clear();
            answer.put("code", "20000");
            answer.put("msg", "Service Currently Unavailable");
        }
        String content = JSON.toJSONString(answer);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(alipayKeys.getPrivate());
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(signature.sign());
        return "{\"" + method.replace('.', '_') + "_response\":" + content + ",\"sign\":\"" + sign + "\"}";
    }

    /** The PC or WAP pay form: the buyer pays, and is sent to return_url with the signed result. */
    private void alipayPayForm(HttpExchange exchange, Map<String, String> form) throws Exception {
        String key = merchantKeys.get(String.valueOf(form.get("partner")));
        if (null == key || !alipaySign(form, key).equals(form.get("sign"))) {
            reply(exchange, 200, "text/plain", "ILLEGAL_SIGN");
            return;
        }
        // This stub pays the form at once and answers with a 302 to return_url. It never posts to
        // notify_url, which Alipay also does after a payment.
        Trade trade = new Trade(form.get("out_trade_no"), new BigDecimal(form.get("total_fee")), null);
        trade.status = "PAID";
        trades.put(trade.tradeNo, trade);
        String notifyId = UUID.randomUUID().toString().replace("-", "");
        notifyIds.put(notifyId, form.get("partner"));
        Map<String, String> result = new TreeMap<>();
        result.put("out_trade_no", trade.outTradeNo);
        result.put("trade_no", trade.tradeNo);
        result.put("total_fee", form.get("total_fee"));
        result.put("trade_status", "TRADE_SUCCESS");
        result.put("seller_id", form.get("seller_id"));
        result.put("partner", form.get("partner"));
        result.put("notify_id", notifyId);
        result.put("sign", alipaySign(result, key));
        result.put("sign_type", "MD5");
        String query = result.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        exchange.getResponseHeaders().set("Location", form.get("return_url") + "?" + query);
        reply(exchange, 302, "text/plain", "");
    }

    private String wechat(String path, String body) {
        Map<String, String> request = new TreeMap<>();
        Matcher field = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</\\1>", Pattern.DOTALL).matcher(body.replaceFirst("^\\s*<xml>", ""));
        while (field.find()) {
            request.put(field.group(1), field.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&"));
        }
        String key = merchantKeys.get(String.valueOf(request.get("mch_id")));
        Map<String, String> answer = new TreeMap<>();
        if (null == key || !wechatSign(request, key).equals(request.get("sign"))) {
            answer.put("return_code", "FAIL");
            answer.put("return_msg", "签名错误");
            return xml(answer);
        }
        answer.put("return_code", "SUCCESS");
        answer.put("return_msg", "OK");
        answer.put("appid", request.get("appid"));
        answer.put("mch_id", request.get("mch_id"));
        answer.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        answer.put("result_code", "SUCCESS");
        Trade trade = path.endsWith("/orderquery") ? find(request.get("transaction_id"), request.get("out_trade_no"))
                : new Trade(request.get("out_trade_no"), new BigDecimal(new BigInteger(request.get("total_fee")), 2), request.get("auth_code"));
        String failure = path.endsWith("/micropay") ? payByCode(trade) : null;
        // WeChat Pay requires body, notify_url and spbill_create_ip for a unified order, and
        // openid for JSAPI. This stub checks none of them and uses only out_trade_no, total_fee
        // and trade_type.
        if (path.endsWith("/unifiedorder")) {
            trades.put(trade.tradeNo, trade);
            answer.put("trade_type", request.get("trade_type"));
            answer.put("prepay_id", "wx" + trade.tradeNo);
            if ("NATIVE".equals(request.get("trade_type"))) {
                answer.put("code_url", "weixin://wxpay/bizpayurl?pr=" + trade.tradeNo);
            }
        } else if (null != failure) {
            answer.put("result_code", "FAIL");
            answer.put("err_code", funds.containsKey(trade.code) ? "NOTENOUGH" : "AUTH_CODE_INVALID");
            answer.put("err_code_des", failure);
        } else if (null == trade) {
            answer.put("result_code", "FAIL");
            answer.put("err_code", "ORDERNOTEXIST");
        } else if (path.endsWith("/micropay") && "WAIT".equals(trade.status)) {
            answer.put("result_code", "FAIL");
            answer.put("err_code", "USERPAYING");
            answer.put("err_code_des", "需要用户输入支付密码");
        } else {
            answer.put("out_trade_no", trade.outTradeNo);
            answer.put("total_fee", trade.amount.movePointRight(2).toBigInteger().toString());
            if ("PAID".equals(trade.status)) {
                answer.put("transaction_id", trade.tradeNo);
            }
            answer.put("trade_state", Map.of("WAIT", null == trade.code ? "NOTPAY" : "USERPAYING", "PAID", "SUCCESS", "CLOSED", "REVOKED").get(trade.status));
        }
        answer.put("sign", wechatSign(answer, key));
        return xml(answer);
    }

    /** The non-empty fields but the unsigned ones, sorted, as key=value joined by &. */
    private static String linkString(Map<String, String> params, String... unsigned) {
        return new TreeMap<>(params).entrySet().stream()
                .filter(e -> null != e.getValue() && !e.getValue().isEmpty() && !Set.of(unsigned).contains(e.getKey()))
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    }

    /** Alipay's MD5 sign: the fields but sign and sign_type, then the key. */
    private static String alipaySign(Map<String, String> params, String key) {
        return md5(linkString(params, "sign", "sign_type") + key);
    }

    /** WeChat's MD5 sign: the fields but sign, then &key= and the key, upper-case hex. */
    private static String wechatSign(Map<String, String> params, String key) {
        return md5(linkString(params, "sign") + "&key=" + key).toUpperCase();
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xml(Map<String, String> fields) {
        return fields.entrySet().stream().map(e -> "<" + e.getKey() + "><![CDATA[" + e.getValue() + "]]></" + e.getKey() + ">")
                .collect(Collectors.joining("", "<xml>", "</xml>"));
    }

    private static Map<String, String> decodeForm(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : null == form || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * For a try by hand, on port 443 (root): prints the Alipay public key, then reads commands:
     * "key MERCHANT MD5KEY", "fund CODE YUAN [confirm]", "confirm CODE", "error CODE" (answerServiceError).
     */
    public static void main(String[] args) throws Exception {
        PayGatewayStub stub = start(443);
        System.out.println("alipay_pulic_key: " + stub.alipayPublicKey());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); null != line; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("key")) {
                stub.merchantKey(words[1], words[2]);
            } else if (words[0].equals("fund")) {
                stub.fund(words[1], words[2], words.length > 3);
            } else if (words[0].equals("confirm")) {
                stub.confirm(words[1]);
            } else if (words[0].equals("error")) {
                stub.answerServiceError(words[1]);
            }
        }
    }
}

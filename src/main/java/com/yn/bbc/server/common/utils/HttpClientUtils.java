/*
 * Sends POST requests with a UTF-8 body through one shared HttpClient. postForm encodes a map as a
 * form and returns the raw reply text. postXmlForXml wraps the map in a flat XML document and
 * turns the top-level elements of the reply into a map. Both build their body in the map's
 * iteration order and pass it to post, which returns the body whatever the HTTP status.
 */
package com.yn.bbc.server.common.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Posts to the payment gateways: a form for Alipay, an {@code <xml>} document for WeChat Pay.
 */
public class HttpClientUtils {

    /**
     * One client serves every call; it has default settings, and no request sets a timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Posts the params as a UTF-8 form and returns the reply body.
     */
    public static String postForm(String url, Map<String, Object> params) {
        StringJoiner form = new StringJoiner("&");
        // Keys and values are percent-encoded and a null value is sent as empty, so {a="x y",
        // b=null} becomes "a=x+y&b=".
        params.forEach((key, value) -> form.add(URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(null == value ? "" : value.toString(), StandardCharsets.UTF_8)));
        return post(url, "application/x-www-form-urlencoded;charset=utf-8", form.toString());
    }

    /**
     * Posts the params as WeChat's {@code <xml><key>value</key>...</xml>} and returns the fields of
     * the reply document.
     */
    public static Map<String, Object> postXmlForXml(String url, Map<String, Object> params) {
        StringBuilder xml = new StringBuilder("<xml>");
        // Values are XML-escaped and a null value gives an empty element, e.g. {total_fee=1} gives
        // <xml><total_fee>1</total_fee></xml>; keys are written as they stand.
        params.forEach((key, value) -> xml.append('<').append(key).append('>')
                .append(StringEscapeUtils.escapeXml10(null == value ? "" : value.toString())).append("</").append(key).append('>'));
        String reply = post(url, "text/xml;charset=utf-8", xml.append("</xml>").toString());
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature on, a reply that holds a DOCTYPE declaration fails to parse and
            // ends in the IllegalStateException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Node root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(reply))).getDocumentElement();
            Map<String, Object> fields = new HashMap<>();
            // Only direct child elements of the root are read, each as its whole text content;
            // when a name appears twice the last value wins, and text or comment nodes between
            // elements are skipped.
            for (Node node = root.getFirstChild(); null != node; node = node.getNextSibling()) {
                if (Node.ELEMENT_NODE == node.getNodeType()) {
                    fields.put(node.getNodeName(), node.getTextContent());
                }
            }
            return fields;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // The reply text is put into the message, so an empty or non-XML reply can be seen in
            // the error.
            throw new IllegalStateException("Unreadable reply from " + url + ": " + reply, e);
        }
    }

    private static String post(String url, String contentType, String body) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before throwing, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}

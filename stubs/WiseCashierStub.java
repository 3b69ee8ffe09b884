// A stand-in for the WiseCashier API server, for the tests and the example; not the real service.
// Start it from the project root: java stubs/WiseCashierStub.java
// It serves HTTPS on 127.0.0.1:443 with stubs/stub.p12, whose certificate names testapi.wisecashier.com
// and api.wisecashier.com; clients reach it through -Djdk.net.hosts.file=stubs/hosts. It checks each
// request's Signature with stubs/merchant_public.pem and keeps WeChat and Alipay orders in memory.

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import javax.net.ssl.*;

public class WiseCashierStub {
    static final Set<String> PAYMENTS = Set.of("/order/js_pay", "/order/scan_pay", "/order/scanned_pay",
            "/alipay/scanned_pay", "/alipay/wap_pay");
    static final Map<String, String> RATES = Map.of("USD", "7.1234", "EUR", "7.6543", "HKD", "0.9123");
    static final Map<String, Map<String, String>> WECHAT = new LinkedHashMap<>(), ALIPAY = new LinkedHashMap<>();
    static PublicKey merchantKey;

    public static void main(String[] args) throws Exception {
        String pem = Files.readString(Path.of("stubs/merchant_public.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        merchantKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/stub.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", WiseCashierStub::handle);
        server.start();
        System.out.println("WiseCashier stand-in listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (Exception e) {
            send(exchange, 500, error(e.toString()));
        }
    }

    static void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        // A GET's query and a POST's form body both arrive URL-encoded
        String raw = post ? new String(exchange.getRequestBody().readAllBytes(), UTF_8) : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new TreeMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            String value = keyValue.length > 1 ? keyValue[1] : "";
            params.put(URLDecoder.decode(keyValue[0], UTF_8), URLDecoder.decode(value, UTF_8));
        }
        StringJoiner signed = new StringJoiner("&");
        params.forEach((key, value) -> signed.add(encode(key) + "=" + encode(value)));
        String signature = exchange.getRequestHeaders().getFirst("Signature");
        String timestamp = exchange.getRequestHeaders().getFirst("Timestamp");
        if (signature == null || !verified((post ? signed.toString() : raw) + "," + timestamp, signature)) {
            send(exchange, 401, error("signature does not verify"));
            return;
        }
        Map<String, Map<String, String>> orders = path.startsWith("/alipay/") ? ALIPAY : WECHAT;
        String outTradeNo = params.get("out_trade_no");
        if (post && PAYMENTS.contains(path)) {
            if (outTradeNo == null) {
                send(exchange, 400, error("out_trade_no is missing"));
                return;
            }
            Map<String, String> order = new TreeMap<>(params);
            order.put("merchant_no", exchange.getRequestHeaders().getFirst("MerchantNo"));
            order.put("status", "PAID");
            orders.put(outTradeNo, order);
            send(exchange, 200, json(order));
        } else if (!post && (path.equals("/order") || path.equals("/alipay/order"))
                || post && (path.equals("/refund") || path.equals("/alipay/refund"))) {
            Map<String, String> order = orders.get(outTradeNo);
            if (order == null) {
                send(exchange, 404, error("no order " + outTradeNo));
                return;
            }
            if (post) {
                order.put("status", "REFUNDED");
                order.put("refund_fee", params.get("refund_fee"));
            }
            send(exchange, 200, json(order));
        } else if (!post && path.equals("/rate")) {
            String currency = params.get("currency");
            if (currency == null || !RATES.containsKey(currency)) {
                send(exchange, 404, error("no rate for " + currency));
                return;
            }
            send(exchange, 200, json(Map.of("currency", currency, "rate", RATES.get(currency))));
        } else if (!post && path.equals("/download_bill")) {
            StringBuilder bill = new StringBuilder("Version " + exchange.getRequestHeaders().getFirst("Version") + "\n");
            WECHAT.values().forEach(order -> bill.append("wechat ").append(json(order)).append("\n"));
            ALIPAY.values().forEach(order -> bill.append("alipay ").append(json(order)).append("\n"));
            send(exchange, 200, bill.toString());
        } else {
            send(exchange, 404, error("no such call: " + exchange.getRequestMethod() + " " + path));
        }
    }

    static String encode(String text) {
        return URLEncoder.encode(text, UTF_8).replace("+", "%20");
    }

    static boolean verified(String text, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(merchantKey);
            verifier.update(text.getBytes(UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    static String error(String message) {
        return json(Map.of("error", message));
    }

    static String json(Map<String, String> map) {
        StringJoiner out = new StringJoiner(",", "{", "}");
        map.forEach((key, value) -> out.add(quote(key) + ":" + quote(value)));
        return out.toString();
    }

    static String quote(String text) {
        return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : "text/plain") + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

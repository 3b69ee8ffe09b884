package com.obvevio.wisecashier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvevio.wisecashier.WiseCashier.RequestMethod;
import com.obvevio.wisecashier.util.WiseCashierSignature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs each job through the stand-in server in stubs/, which the tests start and stop.
 */
class WiseCashierTest {
    static final String PRIVATE_KEY = "stubs/merchant_private.pem";
    static Process stub;
    static WiseCashier client;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WiseCashierStub.java")
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("testapi.wisecashier.com", 443)) {
                break;
            } catch (IOException e) {
                if (tries == 150 || !stub.isAlive()) throw e;
                Thread.sleep(200);
            }
        }
        client = new WiseCashier("M100", PRIVATE_KEY, true);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    static Map<String, Object> params(String... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    @Test
    void clientFromKeyPathOrTextGetsThrough() throws Exception {
        assertEquals("USD", client.wxQueryRate(params("currency", "USD")).get("currency"));
        WiseCashier fromText = new WiseCashier("M100", read(PRIVATE_KEY), false);
        assertEquals("USD", fromText.wxQueryRate(params("currency", "USD")).get("currency"));
    }

    @Test
    void wechatPaymentQueryRefundAndRate() throws Exception {
        assertEquals("PAID", client.wxJsPay(params("out_trade_no", "W1", "total_fee", "100", "body", "tea & cake, 1+1=2")).get("status"));
        assertEquals("PAID", client.wxScanPay(params("out_trade_no", "W2", "total_fee", "200")).get("status"));
        assertEquals("PAID", client.wxScanndepay(params("out_trade_no", "W3", "total_fee", "300", "auth_code", "1345")).get("status"));
        Map order = client.wxQueryOrder(params("out_trade_no", "W1"));
        assertEquals("tea & cake, 1+1=2", order.get("body"));
        assertEquals("M100", order.get("merchant_no"));
        Map refund = client.wxRefund(params("out_trade_no", "W1", "refund_fee", "40"));
        assertEquals("REFUNDED", refund.get("status"));
        assertEquals("40", refund.get("refund_fee"));
        assertEquals("7.1234", client.wxQueryRate(params("currency", "USD")).get("rate"));
    }

    @Test
    void alipayPaymentQueryAndRefund() throws Exception {
        assertEquals("PAID", client.aliScannedPay(params("out_trade_no", "A1", "total_fee", "100", "auth_code", "2866")).get("status"));
        assertEquals("PAID", client.aliWapPay(params("out_trade_no", "A2", "total_fee", "250")).get("status"));
        assertEquals("250", client.aliQueryOrder(params("out_trade_no", "A2")).get("total_fee"));
        assertEquals("REFUNDED", client.aliRefund(params("out_trade_no", "A2", "refund_fee", "250")).get("status"));
    }

    @Test
    void billDownloadSendsItsVersion() throws Exception {
        Map<String, Object> params = params("bill_date", "20261217");
        assertTrue(client.downloadBillV1(params).startsWith("Version 1.0\n"));
        assertTrue(client.downloadBillV2(params).startsWith("Version 2.0\n"));
        assertTrue(client.downloadBillV3(params).startsWith("Version 3.0\n"));
    }

    @Test
    void requestAndRequestV2AreSigned() throws Exception {
        String rate = client.request(RequestMethod.GET, "https://testapi.wisecashier.com/rate", params("currency", "EUR"));
        assertTrue(rate.contains("\"rate\":\"7.6543\""));
        String paid = client.requestV2(RequestMethod.POST, "https://testapi.wisecashier.com/order/scan_pay",
                params("out_trade_no", "G1", "total_fee", "1"), "2.0");
        assertTrue(paid.contains("\"status\":\"PAID\""));
    }

    @Test
    void otherKeyAndUnknownOrderAreRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String otherKey = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.encodeBase64String(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        WiseCashier stranger = new WiseCashier("M100", otherKey, true);
        IOException refused = assertThrows(IOException.class, () -> stranger.wxScanPay(params("out_trade_no", "X1", "total_fee", "1")));
        assertTrue(refused.getMessage().contains("401"));
        // HttpsURLConnection reports a 404 as FileNotFoundException
        assertThrows(FileNotFoundException.class, () -> client.wxQueryOrder(params("out_trade_no", "NO-SUCH")));
    }

    @Test
    void verifyChecksParamsTimestampAndSignature() throws Exception {
        String publicKey = read("stubs/merchant_public.pem");
        String sign = WiseCashierSignature.sign("body=a b&total_fee=100,1700000000", read(PRIVATE_KEY), "UTF-8");
        Map<String, Object> params = params("total_fee", "100", "body", "a b");
        assertTrue(client.verify(params, sign, "1700000000", publicKey));
        assertFalse(client.verify(params, sign, "1700000001", publicKey));
        String otherSign = WiseCashierSignature.sign("body=a b&total_fee=100,1700000001", read(PRIVATE_KEY), "UTF-8");
        assertFalse(client.verify(params, otherSign, "1700000000", publicKey));
        params.put("total_fee", "101");
        assertFalse(client.verify(params, sign, "1700000000", publicKey));
    }
}

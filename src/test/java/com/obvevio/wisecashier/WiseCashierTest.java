package com.obvevio.wisecashier;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvevio.wisecashier.util.WiseCashierSignature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WiseCashierTest {
    static final String PRIVATE_KEY = "stubs/merchant_private.pem";

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    @Test
    void verifyChecksParamsTimestampAndSignature() throws Exception {
        WiseCashier client = new WiseCashier("M100", PRIVATE_KEY, true);
        String publicKey = read("stubs/merchant_public.pem");
        String sign = WiseCashierSignature.sign("body=a b&total_fee=100,1700000000", read(PRIVATE_KEY), "UTF-8");
        Map<String, Object> params = new HashMap<>();
        params.put("total_fee", "100");
        params.put("body", "a b");
        assertTrue(client.verify(params, sign, "1700000000", publicKey));
        assertFalse(client.verify(params, sign, "1700000001", publicKey));
        String otherSign = WiseCashierSignature.sign("body=a b&total_fee=100,1700000001", read(PRIVATE_KEY), "UTF-8");
        assertFalse(client.verify(params, otherSign, "1700000000", publicKey));
        params.put("total_fee", "101");
        assertFalse(client.verify(params, sign, "1700000000", publicKey));
    }
}

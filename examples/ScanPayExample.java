import com.obvevio.wisecashier.WiseCashier;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes a WeChat scan payment and queries it. Arguments: order number, amount.
 */
public class ScanPayExample {
    public static void main(String[] args) throws Exception {
        WiseCashier client = new WiseCashier("M100", "stubs/merchant_private.pem", true);
        Map<String, Object> params = new HashMap<>();
        params.put("out_trade_no", args[0]);
        params.put("total_fee", args[1]);
        params.put("body", "Example order");
        System.out.println("payment: " + client.wxScanPay(params));
        Map<String, Object> query = new HashMap<>();
        query.put("out_trade_no", args[0]);
        System.out.println("query:   " + client.wxQueryOrder(query));
    }
}

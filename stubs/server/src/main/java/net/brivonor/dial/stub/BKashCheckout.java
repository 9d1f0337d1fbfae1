// Stand-in for the bKash checkout (the billing service the payment page posts its payment request to).
// It completes no payment: every request is answered 402 with transactionStatus "Unpaid".
package net.brivonor.dial.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

final class BKashCheckout extends HttpServlet {
    @Override protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject pay = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        String id = pay.optString("paymentID");
        resp.setStatus(402);
        resp.setContentType("application/json; charset=utf-8");
        resp.getOutputStream().write(Hub.jo("paymentID", id, "transactionStatus", "Unpaid",
                "message", "Payment " + id + " is unpaid").toString().getBytes(StandardCharsets.UTF_8));
    }
}

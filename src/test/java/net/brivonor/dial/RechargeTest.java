package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrilin.ducommcore.MessageService;
import com.jalrilin.ducommcore.apis.Rester;
import com.jalrilin.ducommcore.utils.P;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import net.brivonor.dial.activity.DialogActivity;
import net.brivonor.dial.paymentgateway.BKashPayment;
import net.brivonor.dial.paymentgateway.JavaScriptInterface;
import net.brivonor.dial.paymentgateway.PaymentGatewayWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class RechargeTest extends JobTest {
    static final String ME = "8801711000021";

    /** A payment for a fresh server invoice, as the checkout would be asked to take it. */
    BKashPayment payment() throws Exception {
        JSONObject[] inv = {null};
        Rester.INSTANCE.execute(context, Rester.API.INVOICE, new Object[]{2, 100},
                new Rester.ResterPack(context, (st, json, h) -> {
                    inv[0] = json.optJSONObject("data");
                    return Unit.INSTANCE;
                }));
        waitUntil("invoice", 5_000, () -> inv[0] != null);
        int id = inv[0].getInt("invoiceId");
        return new BKashPayment(new JSONObject().put("paymentID", "PAY" + id).put("amount", 100).put("currency", "BDT")
                .put("intent", "sale").put("merchantInvoiceNumber", id).put("checkoutURL", server.bkashCheckoutUrl()));
    }

    PaymentGatewayWebViewActivity open(BKashPayment p) {
        return start(PaymentGatewayWebViewActivity.class,
                new Intent(context, PaymentGatewayWebViewActivity.class).putExtra("bkash", p)).get();
    }

    static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void checkoutReportsTheUnpaidPaymentInTheDialog() throws Exception {
        signIn(ME);
        PaymentGatewayWebViewActivity pay = open(payment());
        pay.findViewById(R.id.clPayGwHolderBKash).performClick();
        WebView wv = pay.findViewById(R.id.wvPaymentGateway);
        ShadowWebView web = shadowOf(wv);
        assertEquals("file:///android_asset/www/checkout.html", web.getLastLoadedUrl());
        String page = read(context.getAssets().open("www/checkout.html"));
        assertTrue(page.contains("function callReconfigure(") && page.contains("function clickPayButton(")
                && page.contains("AndroidNative.notifyStatus(false"));
        assertTrue(read(context.getAssets().open("www/checkoutSuccess.html")).contains("function clickPayButton("));

        web.getWebViewClient().onPageFinished(wv, "file:///android_asset/www/checkout.html");
        assertTrue(web.getLastEvaluatedJavascript().startsWith("callReconfigure({\"paymentRequest\":{\"paymentID\":\"PAY"));
        assertEquals("javascript:clickPayButton()", web.getLastLoadedUrl());

        // What the page's pay() does: post the request to the checkout and report its answer.
        JavaScriptInterface bridge = (JavaScriptInterface) web.getJavascriptInterface("AndroidNative");
        JSONObject request = new JSONObject(bridge.getPayRequest());
        HttpURLConnection c = (HttpURLConnection) new URL(request.getString("checkoutURL")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        String body = read(status == 200 ? c.getInputStream() : c.getErrorStream());
        bridge.notifyStatus(status == 200, new JSONObject().put("statusText", c.getResponseMessage()).put("responseText", body).toString());

        Intent dialog = nextStarted(pay);
        assertEquals("net.brivonor.dial.activity.DialogActivity.OPEN", dialog.getAction());
        assertTrue(pay.isFinishing());
        android.content.pm.ActivityInfo target = context.getPackageManager().resolveActivity(dialog, 0).activityInfo;
        dialog.setClassName(target.packageName, target.name);
        DialogActivity shown = start(DialogActivity.class, dialog).get();
        assertEquals("Recharge Failed", ((TextView) shown.findViewById(R.id.tvActivityDialogTitle)).getText().toString());
        assertEquals("Payment " + request.getString("paymentID") + " is unpaid",
                ((TextView) shown.findViewById(R.id.tvActivityDialogAlertMsg)).getText().toString());
        assertEquals("0", P.getBalance(context));
    }

    @Test
    public void manualTransactionIdIsCheckedWithTheServer() throws Exception {
        signIn(ME);
        PaymentGatewayWebViewActivity pay = open(payment());
        EditText trx = pay.findViewById(R.id.etTrxIdBKash);
        TextView check = pay.findViewById(R.id.btnCheckTrxIdBKash);
        trx.setText("8N7A");
        check.performClick();
        assertEquals("Invalid Trx-Id", trx.getError().toString());

        trx.setText("8N7A6D5EE7M");
        check.performClick();
        assertFalse("inputs stay off while the server checks", check.isEnabled());
        waitUntil("server answer", 5_000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("8N7A6D5EE7M"));
        assertTrue(check.isEnabled());
        assertFalse(pay.isFinishing());
        assertEquals("0", P.getBalance(context));
    }

    @Test
    public void rechargeArrivingOnTheSocketUpdatesBalanceAndShowsTheDialog() {
        signIn(ME);
        PushTest.closeAppSocket();
        App.getInstance().initApp(false);
        waitUntil("socket connected", 10_000, () -> {
            try {
                return MessageService.getInstance().isSocketConnected();
            } catch (Exception e) {
                return false;
            }
        });
        server.setUserField(ME, "balance", "250");
        Intent[] dialog = {null};
        waitUntil("recharge dialog", 5_000, () -> {
            for (Intent i; (i = shadowOf((Application) context).getNextStartedActivity()) != null; )
                if ("net.brivonor.dial.activity.DialogActivity.OPEN".equals(i.getAction())) dialog[0] = i;
            return dialog[0] != null;
        });
        assertEquals("250.00", P.getBalance(context));
        assertEquals("Dial : Account Recharged", dialog[0].getStringExtra("dialogTitle"));
        assertTrue(dialog[0].getStringExtra("dialogMsg").contains("Tk.250.00"));
        PushTest.closeAppSocket();
    }
}

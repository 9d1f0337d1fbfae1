package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrilin.ducommcore.MessageService;
import com.jalrilin.ducommcore.utils.P;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.brivonor.dial.activity.DialogActivity;
import net.brivonor.dial.paymentgateway.BalanceActivityDemo;
import net.brivonor.dial.paymentgateway.JavaScriptInterface;
import net.brivonor.dial.paymentgateway.PaymentGatewayWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class RechargeTest extends JobTest {
    static final String ME = "8801711000021";

    /** The balance page once it lists the server's packages. */
    BalanceActivityDemo balancePage() {
        BalanceActivityDemo balance = start(BalanceActivityDemo.class, new Intent(context, BalanceActivityDemo.class)).get();
        RecyclerView list = balance.findViewById(R.id.rvPackagesMyBalance);
        waitUntil("the server's packages", 5_000, () -> list.getAdapter().getItemCount() == 3);
        return balance;
    }

    /** Taps the package named on the balance page and opens the payment page that the tap starts, if any. */
    PaymentGatewayWebViewActivity tap(BalanceActivityDemo balance, String name) {
        // The name must match a listed row, or the price check below has no row to read; if
        // several match, the last one wins.
        RecyclerView list = HubJobTest.laidOut(balance.findViewById(R.id.rvPackagesMyBalance));
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvPkgName)).getText().toString().equals(name)) row = list.getChildAt(i);
        assertEquals("100TK", ((TextView) row.findViewById(R.id.tvPriceCardPackage)).getText().toString());
        while (shadowOf(balance).getNextStartedActivity() != null) ; // what sign-in started
        row.performClick();
        // Two seconds for the invoice request; of the activities started afterwards, only the last
        // payment page is kept.
        pump(2_000);
        Intent next, page = null;
        while ((next = shadowOf(balance).getNextStartedActivity()) != null)
            if (next.getComponent() != null && next.getComponent().getClassName().equals(PaymentGatewayWebViewActivity.class.getName())) page = next;
        // The balance page stays open whether or not a payment page was started.
        assertFalse(balance.isFinishing());
        return page == null ? null : start(PaymentGatewayWebViewActivity.class, page).get();
    }

    static String read(InputStream in) throws Exception {
        // Reads the whole stream as UTF-8 and leaves it open.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void checkoutReportsTheUnpaidPaymentInTheDialog() throws Exception {
        signIn(ME);
        PaymentGatewayWebViewActivity pay = tap(balancePage(), "Regular");
        // The payment amount, 100, matches the "100TK" price on the row.
        assertEquals(100, pay.getBKashPayment().getAmount());
        // Choosing the bKash option loads the bundled checkout.html.
        pay.findViewById(R.id.clPayGwHolderBKash).performClick();
        WebView wv = pay.findViewById(R.id.wvPaymentGateway);
        ShadowWebView web = shadowOf(wv);
        assertEquals("file:///android_asset/www/checkout.html", web.getLastLoadedUrl());
        // The bundled pages must define the functions the activity calls and the bridge call that
        // reports failure.
        String page = read(context.getAssets().open("www/checkout.html"));
        assertTrue(page.contains("function callReconfigure(") && page.contains("function clickPayButton(")
                && page.contains("AndroidNative.notifyStatus(false"));
        assertTrue(read(context.getAssets().open("www/checkoutSuccess.html")).contains("function clickPayButton("));

        // The page-finished callback is called by hand; it evaluates callReconfigure with a
        // payment request whose paymentID starts with "PAY", then loads clickPayButton().
        web.getWebViewClient().onPageFinished(wv, "file:///android_asset/www/checkout.html");
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("callReconfigure({\"paymentRequest\":{") && js.contains("\"paymentID\":\"PAY"));
        assertEquals("javascript:clickPayButton()", web.getLastLoadedUrl());

        // What the page's pay() does: post the request to the checkout and report its answer.
        JavaScriptInterface bridge = (JavaScriptInterface) web.getJavascriptInterface("AndroidNative");
        // The bridge's request carries the payment's invoice number and the chosen package.
        JSONObject request = new JSONObject(bridge.getPayRequest());
        assertEquals(pay.getBKashPayment().getInvoiceId(), request.getInt("merchantInvoiceNumber"));
        assertEquals("Regular", request.getJSONObject("package").getString("name"));
        HttpURLConnection c = (HttpURLConnection) new URL(request.getString("checkoutURL")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        // A non-200 answer has its body in the error stream.
        String body = read(status == 200 ? c.getInputStream() : c.getErrorStream());
        // The success flag and the answer's text are reported back, as the page's script would
        // report them.
        bridge.notifyStatus(status == 200, new JSONObject().put("statusText", c.getResponseMessage()).put("responseText", body).toString());

        // The result dialog is started by its action, and the payment page finishes.
        Intent dialog = nextStarted(pay);
        assertEquals("net.brivonor.dial.activity.DialogActivity.OPEN", dialog.getAction());
        assertTrue(pay.isFinishing());
        // The implicit intent is resolved to its activity class so that Robolectric can start it.
        android.content.pm.ActivityInfo target = context.getPackageManager().resolveActivity(dialog, 0).activityInfo;
        dialog.setClassName(target.packageName, target.name);
        DialogActivity shown = start(DialogActivity.class, dialog).get();
        assertEquals("Recharge Failed", ((TextView) shown.findViewById(R.id.tvActivityDialogTitle)).getText().toString());
        assertEquals("Payment " + request.getString("paymentID") + " is unpaid",
                ((TextView) shown.findViewById(R.id.tvActivityDialogAlertMsg)).getText().toString());
        assertEquals("0.00", P.getBalance(context));
    }

    @Test
    public void manualTransactionIdIsCheckedWithTheServer() throws Exception {
        signIn(ME);
        PaymentGatewayWebViewActivity pay = tap(balancePage(), "Regular");
        EditText trx = pay.findViewById(R.id.etTrxIdBKash);
        TextView check = pay.findViewById(R.id.btnCheckTrxIdBKash);
        trx.setText("8N7A");
        check.performClick();
        // A four-character id is refused locally with a field error.
        assertEquals("Invalid Trx-Id", trx.getError().toString());

        trx.setText("8N7A6D5EE7M");
        check.performClick();
        // The eleven-character id passes the local check, and the button stays disabled until the
        // server answers.
        assertFalse("inputs stay off while the server checks", check.isEnabled());
        waitUntil("server answer", 5_000, () -> ShadowToast.getTextOfLatestToast() != null);
        // The server's answer names the id; afterwards the button is enabled again, the page stays
        // open and the balance is unchanged.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("8N7A6D5EE7M"));
        assertTrue(check.isEnabled());
        assertFalse(pay.isFinishing());
        assertEquals("0.00", P.getBalance(context));
    }

    @Test
    public void failedInvoiceSaysSoAndStaysOnTheBalancePage() throws Exception {
        signIn(ME);
        BalanceActivityDemo balance = balancePage();
        // With the server stopped, invoice creation fails, no payment page opens, and the toast
        // shows status 500.
        server.stop();
        assertNull(tap(balance, "Regular"));
        assertEquals("Invoice could not be created. status: 500", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rechargeArrivingOnTheSocketUpdatesBalanceAndShowsTheDialog() {
        signIn(ME);
        // The app's socket is closed and the app initialised again, so the test waits for a fresh
        // socket connection.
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
        // The socket is closed again, since the App object outlives each test's Application.
        PushTest.closeAppSocket();
    }
}

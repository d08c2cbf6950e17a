/*
 * Robolectric tests of the send screen against a local SmsBackend, covering the character counter,
 * cost per country, sending, and refusals by the app and by the backend. They also cover leaving
 * the screen while a request is open. The fragment's OkHttp client is swapped for one whose
 * interceptor counts each request and redirects it to the local server, keeping path and query.
 * Answers arrive on OkHttp threads, so awaitCalls polls the dispatcher and then idles the main
 * looper to run what the fragment posted back.
 */
package com.elvovia.sendfreetextsms.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.elvovia.sendfreetextsms.AppTestSupport;
import com.elvovia.sendfreetextsms.MainActivity;
import com.elvovia.sendfreetextsms.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import backend.SmsBackend;
import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private SmsBackend backend;
    private MainActivity activity;
    private HomeFragment home;
    /**
     * Counts requests seen by the interceptor, so a test can prove that a refusal made no network
     * call.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Put in front of every request path; a prefix the backend has no context for makes it answer
     * 404.
     */
    private String pathPrefix = "";

    @Before
    public void openSendScreen() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through backend.port().
        backend = new SmsBackend(0);
        activity = AppTestSupport.launch();
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        home.client = new OkHttpClient.Builder().addInterceptor(chain -> {
            synchronized (this) { // a test that holds this lock keeps the answers back
                requests.incrementAndGet();
            }
            // Scheme, host and port are rewritten and the path gets pathPrefix in front, while the
            // query string is kept as the app built it.
            return chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                    .scheme("http").host("localhost").port(backend.port())
                    .encodedPath(pathPrefix + chain.request().url().encodedPath()).build()).build());
        }).build();
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Removes the handler set by the leaving-early test, so it does not carry over into later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void counterCountsAndTurnsRedPast140() {
        TextView counter = activity.findViewById(R.id.charactercountTV);
        message().setText("Hello");
        assertEquals("5/140", counter.getText().toString());
        // 141 characters is one past the 140 limit.
        message().setText("x".repeat(141));
        assertEquals(activity.getColor(android.R.color.holo_red_dark), counter.getCurrentTextColor());
    }

    @Test
    public void sendsToBackendAndTakesTheCost() throws Exception {
        fillInForUs("Hello there");
        send();
        assertEquals("Message sent successfully!", snackbar());
        assertEquals(1, backend.outbox.size());
        // Everything except digits and + is stripped before comparing, since the number may arrive
        // formatted; the US pick supplies the leading +1.
        assertEquals("+12015550123", backend.outbox.get(0)[0].replaceAll("[^+0-9]", ""));
        assertEquals("Hello there", backend.outbox.get(0)[1]);
        assertEquals(500 - cost("us"), activity.userbalance());
        assertEquals("Balance: " + (500 - cost("us")) + " Coins",
                ((TextView) activity.findViewById(R.id.balanceTV)).getText().toString());
        assertEquals("", message().getText().toString());
        assertTrue(home.sendButton.isEnabled());
    }

    @Test
    public void refusesBeforeSendingAndReportsBackendRefusal() throws Exception {
        fillInForUs("x".repeat(141));
        // Read after the price lookup, so the later comparisons show exactly which sends reached
        // the network.
        int afterPrice = requests.get();
        EditText phoneNumberET = activity.findViewById(R.id.phoneNumberET);
        send();
        assertEquals("Message is too long", snackbar());

        message().setText("Hello");
        phoneNumberET.setText("12345");
        send();
        assertEquals("Phone Number not Valid", snackbar());

        phoneNumberET.setText("2015550123");
        // One coin short of a single SMS, so the balance check refuses.
        AppTestSupport.setBalance(cost("us") - 1);
        send();
        assertEquals("Low Balance, Get Coins and try again.", snackbar());
        // None of the three refusals made a request.
        assertEquals(afterPrice, requests.get());

        AppTestSupport.setBalance(500);
        // An empty message passes the app's checks but is refused by the backend, which the app
        // must report as a failure after exactly one request.
        message().setText("");
        send();
        assertEquals("Failed to send, try again later.", snackbar());
        assertEquals(afterPrice + 1, requests.get());
        assertTrue(backend.outbox.isEmpty());
        assertTrue(home.sendButton.isEnabled());
    }

    @Test
    public void errorStatusFromBackendLetsTheUserTryAgain() throws Exception {
        fillInForUs("Hello");
        // No backend context matches a path starting with /gone, so every answer from here on is
        // 404.
        pathPrefix = "/gone";
        send();
        assertTrue(home.sendButton.isEnabled());
        // The price lookup also gets 404 now, and the send button must still be enabled
        // afterwards.
        pickCountry("GB");
        assertTrue(home.sendButton.isEnabled());
    }

    @Test
    public void leavingBeforeTheAnswersNeitherCrashesNorSkipsTheCost() throws Exception {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Records an exception from any thread, so the test can assert that none happened rather
        // than lose one thrown on a background thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        fillInForUs("Hello");
        // Holding this lock stalls the interceptor. The send and the new price request therefore
        // get no answer until the country has changed and the screen has been left.
        synchronized (this) {
            home.sendButton.performClick();
            home.ccp.setCountryForNameCode("GB");
            ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        }
        awaitCalls();
        assertNull(crash.get());
        // The cost must still be taken although the screen was left before the answer came.
        assertTrue(activity.userbalance() < 500);
    }

    @Test
    public void pickingCountryShowsItsCostOrThatItIsNotPossible() throws Exception {
        pickCountry("US");
        assertEquals("Cost: " + cost("us") + " Coins per SMS",
                ((TextView) activity.findViewById(R.id.costTV)).getText().toString());
        pickCountry("JP");
        assertEquals("Not possible to send to this country yet.", snackbar());
    }

    /**
     * Mirrors the coin price per SMS: USD price / 0.004 * 20 * 1.3, truncated. For the US, 0.0070
     * / 0.004 = 1.75, times 20 = 35, times 1.3 = 45.5, giving 45 coins.
     */
    private static int cost(String country) {
        return (int) (Double.parseDouble(SmsBackend.PRICES.get(country)) / 0.004 * 20 * 1.3);
    }

    /** A balance of 500 coins, the US picked, a valid US number and the message. */
    private void fillInForUs(String text) throws InterruptedException {
        AppTestSupport.setBalance(500);
        pickCountry("US");
        ((EditText) activity.findViewById(R.id.phoneNumberET)).setText("2015550123");
        message().setText(text);
    }

    private EditText message() {
        return activity.findViewById(R.id.smsET);
    }

    private void pickCountry(String isoCode) throws InterruptedException {
        home.ccp.setCountryForNameCode(isoCode);
        awaitCalls();
    }

    private void send() throws InterruptedException {
        home.sendButton.performClick();
        awaitCalls();
    }

    /** Waits until the app's calls to the backend have finished, then runs what they posted. */
    private void awaitCalls() throws InterruptedException {
        AppTestSupport.idle();
        // Polls up to 500 times at 10 ms, about five seconds, then goes on without failing. The
        // first idle lets posted work start calls; the last runs what the answers posted to the
        // main thread.
        for (int i = 0; i < 500 && home.client.dispatcher().runningCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
        AppTestSupport.idle();
    }

    /** The newest Snackbar's text; lets it go before the next one. */
    private String snackbar() {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        String shown = text.getText().toString();
        // Five seconds of looper time is longer than Snackbar.LENGTH_LONG, so the next read finds
        // the next Snackbar's text.
        AppTestSupport.idleFor(5);
        return shown;
    }
}

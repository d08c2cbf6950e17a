/*
 * Robolectric tests of buying 10,000 coins from the Get Coins screen. A buy with no billing
 * service on the device must report that it is not possible. Purchase results are fed straight
 * into onPurchasesUpdated to check what is credited. Each test starts at 500 coins with the
 * dashboard shown.
 */
package com.elvovia.sendfreetextsms;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BuyCoinsTest {

    private MainActivity activity;

    @Before
    public void openGetCoins() {
        activity = AppTestSupport.launch();
        AppTestSupport.setBalance(500);
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        AppTestSupport.idle();
    }

    @Test
    public void buyButtonWithoutPlayStoreTellsNotPossibleAndAddsNothing() {
        // With no billing service, connection setup fails and its debug message becomes part of
        // the Snackbar text.
        activity.findViewById(R.id.buy10k_button).performClick();
        AppTestSupport.idle();
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Purchase not possible: Billing service unavailable on device.", snackbar.getText().toString());
        assertBalance(500);
    }

    @Test
    public void purchasedItemAddsTenThousandCoinsAndCancelAddsNothing() throws Exception {
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        AppTestSupport.idle();
        assertBalance(500);

        // The billing library reads purchaseState 0 as PURCHASED, and onPurchasesUpdated does not
        // look at the signature. The dashboard is shown, so 500 + 10000 = 10500.
        Purchase purchase = new Purchase("{\"productId\":\"10kcoins\",\"purchaseToken\":\"t1\",\"purchaseState\":0}", "");
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        AppTestSupport.idle();
        assertBalance(10500);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * Checks both the stored value and the label text, since they are updated by separate steps.
     */
    private void assertBalance(long balance) {
        assertEquals(balance, activity.userbalance());
        assertEquals("Balance: " + balance + " Coins", ((TextView) activity.findViewById(R.id.balanceTV)).getText().toString());
    }
}

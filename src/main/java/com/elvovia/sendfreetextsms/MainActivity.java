/*
 * Hosts the app's two screens under a bottom navigation bar, signs the user in anonymously, keeps
 * the user's coin balance in step with the database, and runs the in-app purchase of 10,000 coins.
 * After sign-in, a listener on users/<uid>/balance copies each new value into mBalance and redraws
 * the balance label. showFragment also redraws the label after each screen swap. A purchase runs
 * from buy10kcoins, which connects first if needed, to launchPurchase and the billing flow. Its
 * result comes back to onPurchasesUpdated, which hands the coins to the dashboard fragment and
 * consumes the purchase.
 */
package com.elvovia.sendfreetextsms;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elvovia.sendfreetextsms.ui.dashboard.DashboardFragment;
import com.elvovia.sendfreetextsms.ui.home.HomeFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private static String TAG = "MA";

    private FirebaseAuth mAuth;
    /**
     * Last balance read from the database. It is 0 until the first read, and also whenever the
     * node holds no value.
     */
    private long mBalance;
    /**
     * Built in onCreate with this activity as the purchase listener, but only connected on the
     * first buy.
     */
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Any item other than the dashboard item shows the home screen, and each selection builds
        // a new fragment.
        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showFragment(item.getItemId() == R.id.navigation_dashboard ? new DashboardFragment() : new HomeFragment());
                return true;
            }
        });
        // On recreation the fragment manager restores the shown fragment itself, so only a fresh
        // start adds the home screen.
        if (savedInstanceState == null) {
            showFragment(new HomeFragment());
        }

        // The billing builder requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

        mAuth = FirebaseAuth.getInstance();
        mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // Failure is judged by the absence of a current user rather than by the task's
                // success, so a user who is already signed in still goes on.
                if (mAuth.getCurrentUser() == null) {
                    Log.e(TAG, "sign in failed", task.getException());
                    return;
                }
                // The listener stays registered for the activity's life. It fires once with the
                // stored value and again after each change. A missing node reads as null and so
                // shows 0 coins.
                FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getCurrentUser().getUid())
                        .child("balance").addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Long balance = dataSnapshot.getValue(Long.class);
                                mBalance = balance == null ? 0 : balance;
                                showBalance();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.e(TAG, "balance: " + databaseError);
                            }
                        });
            }
        });
    }

    public long userbalance() {
        return mBalance;
    }

    /**
     * Reuses a ready connection. Otherwise it connects first and starts the purchase only when
     * setup answers OK; any other setup result is shown in a Snackbar.
     */
    public void buy10kcoins() {
        if (billingClient.isReady()) {
            launchPurchase();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    launchPurchase();
                } else {
                    purchaseNotPossible(billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is only logged. The next buy finds the client not ready and
                // connects again.
                Log.e(TAG, "billing disconnected");
            }
        });
    }

    /**
     * Asks for the in-app product 10kcoins and starts the billing flow with the first match. An
     * error or an empty list shows a Snackbar with the billing debug message instead.
     */
    private void launchPurchase() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList("10kcoins")).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    billingClient.launchBillingFlow(MainActivity.this,
                            BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
                } else {
                    purchaseNotPossible("10kcoins not found. " + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * The Snackbar is anchored on the fragment container, so it appears whichever screen is shown.
     */
    private void purchaseNotPossible(String reason) {
        Snackbar.make(findViewById(R.id.nav_host_fragment), "Purchase not possible: " + reason, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // A cancel, any other error code, or a null list is only logged, and the balance is left
        // as it was.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            Log.e(TAG, "purchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            return;
        }
        // the purchase flow is started from the Get Coins screen, which adds the coins
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Coins are credited only for purchases in the PURCHASED state and only while the
        // dashboard is the shown fragment. A pending purchase, or one finished while another
        // screen shows, adds nothing and is not consumed here. Example: one purchased item with
        // the dashboard shown turns 500 coins into 10500.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && fragment instanceof DashboardFragment) {
                ((DashboardFragment) fragment).addBalance(10000);
                // Consuming lets the same product be bought again; the consume result is only
                // logged.
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                                Log.e(TAG, "consumed: " + billingResult.getResponseCode());
                            }
                        });
            }
        }
    }

    /**
     * commitNow creates the new fragment's views at once, so showBalance can find the label and
     * show the current balance right away rather than the layout's default.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, fragment).commitNow();
        showBalance();
    }

    /**
     * The label is looked up on every call because which fragment holds it changes; when no label
     * is shown, nothing happens.
     */
    private void showBalance() {
        TextView balanceTV = findViewById(R.id.balanceTV);
        if (balanceTV != null) {
            balanceTV.setText("Balance: " + mBalance + " Coins");
        }
    }
}

/*
 * Runs a rewarded video ad screen. The view is built, an ad is requested at once, and the watch
 * button is enabled only after a load succeeds. Pressing the button disables it and shows the ad.
 * Closing the ad, or failing to show it, starts the next load through the same method, so one
 * RewardedAd field is reused in a loop. A second button hands off to the hosting MainActivity to
 * buy coins, and addBalance adds to the signed-in user's balance node in the database by
 * transaction.
 */
package com.elvovia.sendfreetextsms.ui.dashboard;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.elvovia.sendfreetextsms.MainActivity;
import com.elvovia.sendfreetextsms.R;

public class DashboardFragment extends Fragment {

    private DashboardViewModel dashboardViewModel;
    private Button showVideoButton;
    /**
     * Replaced by loadRewardedAd whenever it is null or not loaded, and set to null when showing
     * fails so that the next load builds a fresh one.
     */
    private RewardedAd rewardedAd;

    boolean isLoading;
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;

    /**
     * Anchor view for the Snackbars that the ad and balance callbacks show.
     */
    RelativeLayout holderRL;

    private String TAG = "DF";

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.e("DF", "started");
        dashboardViewModel =
                ViewModelProviders.of(this).get(DashboardViewModel.class);
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        showVideoButton = root.findViewById(R.id.show_video_button);
        // Stays disabled until onRewardedAdLoaded enables it, so no click reaches
        // showRewardedVideo before an ad has been requested and loaded.
        showVideoButton.setEnabled(false);
        showVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardedVideo();
            }
        });

        // The click casts the host to MainActivity, so the fragment must be attached to that
        // activity or the click throws ClassCastException.
        Button buy10k_button = root.findViewById(R.id.buy10k_button);
        buy10k_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).buy10kcoins();
            }
        });

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        // Must come after the mAuth assignment, because loadRewardedAd reads the current user to
        // build its verification options.
        loadRewardedAd();

        holderRL = root.findViewById(R.id.holderRL);
        return root;
    }

    private void showRewardedVideo() {
        // Disabled before the loaded check, so a second tap cannot show the same ad twice; only a
        // later successful load enables it again.
        showVideoButton.setEnabled(false);
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {

                @Override
                public void onRewardedAdOpened() {
                    // Ad opened.
                }

                @Override
                public void onRewardedAdClosed() {
                    // Ad closed.
                    loadRewardedAd();
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    // User earned reward.
                    Snackbar.make(holderRL, "Reward earned, increasing balance.", Snackbar.LENGTH_SHORT).show();
                    Log.e(TAG, "rewardamount: " + reward.getAmount());
                    Log.e(TAG, "rewardtype: " + reward.getType());
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // Ad failed to display
                    Toast.makeText(getActivity(), "onRewardedAdFailedToShow", Toast.LENGTH_SHORT).show();
                    // Cleared so that loadRewardedAd takes its null branch and builds a new ad
                    // instead of reusing this one.
                    rewardedAd = null;
                    loadRewardedAd();
                }
            };
            rewardedAd.show(getActivity(), adCallback);
        }
    }

    /**
     * Adds amount to users/<uid>/balance inside a database transaction, so concurrent writes are
     * retried rather than lost. A missing node starts at amount: null plus 50 gives 50, and 120
     * plus 50 gives 170. Without a signed-in user nothing is written and a failure Snackbar
     * appears.
     */
    public void addBalance(final int amount) {
        if (mAuth.getCurrentUser() != null) {
            String userId = mAuth.getCurrentUser().getUid();
            mDatabase.child("users").child(userId).child("balance").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    Long p = mutableData.getValue(Long.class);
                    if (p == null) {
                        mutableData.setValue(amount);
                    } else {
                        mutableData.setValue(p + amount);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b,
                                       DataSnapshot dataSnapshot) {
                    // Transaction completed
                    Log.d("DF", "postTransaction:onComplete:" + databaseError);
                }
            });
        } else {
            Log.e("DF", "no user there");
            Snackbar.make(holderRL, "Failed to increase balance.", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void loadRewardedAd() {
        // Skips the request when the current ad is already loaded, so repeated calls keep the
        // ready ad.
        if (rewardedAd == null || !rewardedAd.isLoaded()) {
            rewardedAd = new RewardedAd(getActivity(), AD_UNIT_ID);

            // Placeholder user id sent with the verification options when no one is signed in.
            String userid = "emptyuserid";
            if (mAuth.getCurrentUser() != null) {
                userid = mAuth.getCurrentUser().getUid();
            }
            // Server-side verification options attach the user id and a fixed custom-data string
            // to the reward callback that the ad network sends. They must be set before loadAd.
            ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                    .setUserId(userid)
                    .setCustomData("ssvactive")
                    .build();

            // set the verification options on the RewardedAd object before loading.
            rewardedAd.setServerSideVerificationOptions(options);

            isLoading = true;
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    // Ad successfully loaded.
                    Snackbar.make(holderRL, "Ad ready to watch", Snackbar.LENGTH_SHORT).show();
                    // The only place in this fragment where the watch button becomes enabled.
                    showVideoButton.setEnabled(true);
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    // Ad failed to load.
                    Snackbar.make(holderRL, "No Ad available to watch, try again later.", Snackbar.LENGTH_SHORT).show();
                    // On failure the button stays disabled and no retry is scheduled here; the
                    // next load happens only through a later call to loadRewardedAd.
                    Log.e("DF", "ad failed: " + errorCode);
                }
            };
            rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        }
    }
}

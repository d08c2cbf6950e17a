package com.elvovia.sendfreetextsms;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.elvovia.sendfreetextsms.ui.dashboard.DashboardFragment;
import com.elvovia.sendfreetextsms.ui.home.HomeFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MainActivity extends AppCompatActivity {

    private static String TAG = "MA";

    private FirebaseAuth mAuth;
    private long mBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showFragment(item.getItemId() == R.id.navigation_dashboard ? new DashboardFragment() : new HomeFragment());
                return true;
            }
        });
        if (savedInstanceState == null) {
            showFragment(new HomeFragment());
        }

        mAuth = FirebaseAuth.getInstance();
        mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (mAuth.getCurrentUser() == null) {
                    Log.e(TAG, "sign in failed", task.getException());
                    return;
                }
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

    public void buy10kcoins() {
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, fragment).commitNow();
        showBalance();
    }

    private void showBalance() {
        TextView balanceTV = findViewById(R.id.balanceTV);
        if (balanceTV != null) {
            balanceTV.setText("Balance: " + mBalance + " Coins");
        }
    }
}

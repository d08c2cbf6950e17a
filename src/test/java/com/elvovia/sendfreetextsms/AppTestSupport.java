/*
 * Test helpers that start MainActivity from the launcher intent, drain the main looper, and write
 * the signed-in user's balance. Database listeners and transaction callbacks are posted to the
 * main looper. For that reason each helper that changes state idles the looper afterwards, so
 * assertions see the update.
 */
package com.elvovia.sendfreetextsms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the app as Android does and sets the signed-in user's balance in the database stand-in. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elvovia.sendfreetextsms");
        // Checks that the manifest's launcher entry names MainActivity, so changing that entry
        // fails here first.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start and resume. The idle that follows lets the sign-in callback and
        // the first balance read run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Overwrites the balance whatever it held before. It needs a signed-in user, so call it only
     * after launch.
     */
    public static void setBalance(final long balance) {
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("balance")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData currentData) {
                        currentData.setValue(balance);
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                    }
                });
        idle();
    }
}

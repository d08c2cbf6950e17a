/*
 * A single Robolectric test that walks the app from launch. It checks the send screen's terms link
 * and empty counter, then a balance change reaching the label. It then confirms that switching to
 * the dashboard keeps the same balance on screen.
 */
package com.elvovia.sendfreetextsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnSendScreenFollowsBalanceAndOpensDashboard() {
        MainActivity activity = AppTestSupport.launch();
        TextView tosTV = activity.findViewById(R.id.tosTV);
        assertTrue(tosTV.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, tosTV.getUrls().length);
        assertEquals("0/140", ((TextView) activity.findViewById(R.id.charactercountTV)).getText().toString());

        // setBalance idles the looper, so the listener has already updated both mBalance and the
        // label.
        AppTestSupport.setBalance(1234);
        assertEquals(1234, activity.userbalance());
        assertEquals("Balance: 1234 Coins", ((TextView) activity.findViewById(R.id.balanceTV)).getText().toString());

        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        // The switch runs showFragment, which redraws the label on the newly shown screen.
        AppTestSupport.idle();
        assertFalse(activity.findViewById(R.id.show_video_button).isEnabled());
        assertTrue(activity.findViewById(R.id.buy10k_button).isShown());
        assertEquals("Balance: 1234 Coins", ((TextView) activity.findViewById(R.id.balanceTV)).getText().toString());
    }
}

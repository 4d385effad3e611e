/*
 * Starts PaymentFail through Robolectric's full lifecycle. It then checks the exact text of the
 * reason view, line break included, and that clicking continue_button finishes the activity.
 */
package com.dalvolin.blueberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentFailTest {

    @Test
    public void showsTheFailureAndContinueFinishes() {
        PaymentFail activity = Robolectric.buildActivity(PaymentFail.class).setup().get();
        TextView reason = activity.findViewById(R.id.reason);
        assertEquals("Sorry! Your order has failed\nKindly go back and try again!", reason.getText().toString());
        // performClick returns true only when a click listener is attached, so this line also
        // asserts that the button has one.
        assertTrue(activity.findViewById(R.id.continue_button).performClick());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Robolectric tests of the screens opened from MainActivity's options menu: the reports list built
 * from saved checkTin answers, its share and delete buttons, and the about and disclaimer texts.
 * Answers are written by StartTest.saveAnswer, and then the application's onCreate is run again so
 * that TinVerify loads them. Each screen is found as the support fragment tagged container once
 * the main looper has run the pending transaction.
 */
package at.renvivan.tinverifypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private MainActivity activity;

    private Fragment openFromOptionsMenu(int menuItemId) {
        shadowOf(activity).clickMenuItem(menuItemId);
        // The menu click commits a fragment transaction that runs on the main looper, so the
        // looper is idled before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("container");
    }

    private String rowText(RecyclerView list, int row, int viewId) {
        // The row must be laid out, since findViewHolderForAdapterPosition gives null for a
        // position without a bound view.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(viewId)).getText().toString();
    }

    @Test
    public void reportsListAnswersNewestFirstAndShareAndDeleteThem() throws Exception {
        // Modification times of 1,000,000 and 2,000,000 ms make the InvalidTin answer the newer
        // one, so it is expected in row 0.
        File older = StartTest.saveAnswer("ValidTin-AT12345678.xml", "12345678", true, 1_000_000L);
        File newer = StartTest.saveAnswer("InvalidTin-AT99.xml", "99", false, 2_000_000L);
        RuntimeEnvironment.getApplication().onCreate();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(openFromOptionsMenu(R.id.menu_reports) instanceof TinReportsFragment);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        assertEquals(2, list.getChildCount());
        TextView status = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lblTinStatus);
        assertEquals(activity.getString(R.string.verificationResultInvalidTinNumber), status.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.invalid), status.getCurrentTextColor());
        assertEquals("99", rowText(list, 0, R.id.lblTinNumber));
        assertEquals("AT", rowText(list, 0, R.id.lblCountry));
        // The answer's request date is shown as day, month and year joined by dots.
        assertEquals("07.03.2026", rowText(list, 0, R.id.lblTinDate));
        assertEquals("12345678", rowText(list, 1, R.id.lblTinNumber));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share chooser wraps a send intent whose stream list holds only the newer answer's
        // file URI.
        assertEquals(Collections.singletonList(Uri.fromFile(newer)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete).performClick();
        // The looper is idled so the removal is laid out, and the former row 1 becomes row 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(newer.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("12345678", rowText(list, 0, R.id.lblTinNumber));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete).performClick();
        assertFalse(older.exists());
        // Removing the last row hides the RecyclerView and leaves TinVerify's result list empty.
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(((TinVerify) activity.getApplication()).getTinValidationResults().isEmpty());
    }

    /**
     * Each call builds a fresh activity. Because back returns to TinVerfiyFragment, the about and
     * disclaimer screens must have been added on the back stack.
     */
    private void assertScreenShowsTextAndBackReturns(int menuItemId, Class<?> screen, int textId) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment fragment = openFromOptionsMenu(menuItemId);
        assertTrue(screen.isInstance(fragment));
        assertEquals(activity.getString(textId), ((TextView) fragment.getView()).getText().toString());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("container") instanceof TinVerfiyFragment);
    }

    @Test
    public void aboutShowsItsText() {
        assertScreenShowsTextAndBackReturns(R.id.menu_about, AboutFragment.class, R.string.aboutText);
    }

    @Test
    public void disclaimerShowsItsText() {
        assertScreenShowsTextAndBackReturns(R.id.menu_disclaimer, DisclaimerFragment.class, R.string.disclaimerText);
    }
}

/*
 * Robolectric tests of MainActivity's navigation drawer: opening it from the toolbar button, its
 * two entries, choosing entries to swap the support fragment tagged container, and how back treats
 * an open drawer. startApp builds a fresh activity for each test. DrawerLayout's slide is advanced
 * from computeScroll, so settleDrawer steps the main looper and calls computeScroll frame by frame
 * until the drawer has stopped.
 */
package at.renvivan.tinverifypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private MainActivity activity;
    private NavigationDrawerFragment drawer;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer is a platform fragment, so it is looked up through getFragmentManager, while
        // the screens live in the support manager.
        drawer = (NavigationDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_drawer);
    }

    private void openDrawerWithToolbarButton() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
        // The toolbar's navigation button is its ImageButton child, and ActionBarDrawerToggle
        // turns a click on it into opening the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settleDrawer();
    }

    /** Runs the frames in which the drawer's slide animation moves it. */
    private void settleDrawer() {
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer);
        // Sixty frames of 16 ms advance the clock by 960 ms, with one computeScroll per frame to
        // move the drawer on.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
    }

    private Fragment chooseDrawerItem(int position) {
        ListView items = (ListView) activity.findViewById(R.id.fragment_drawer);
        // The ListView carries the fragment's id because it is the fragment's root view. A null
        // view works here because the fragment's listener uses only the position.
        items.performItemClick(null, position, position);
        settleDrawer();
        return activity.getSupportFragmentManager().findFragmentByTag("container");
    }

    @Test
    public void drawerItemsOpenReportsThenVerifyAsRoot() {
        openDrawerWithToolbarButton();
        assertTrue(drawer.isDrawerOpen());
        ListView items = (ListView) activity.findViewById(R.id.fragment_drawer);
        assertEquals(activity.getString(R.string.navDrawerMnuVerifySingleTin), items.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.navDrawerMnuVerificationReports), items.getItemAtPosition(1));

        assertTrue(chooseDrawerItem(1) instanceof TinReportsFragment);
        assertFalse(drawer.isDrawerOpen());
        // Reports is added on the back stack, which gives one entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        assertTrue(chooseDrawerItem(0) instanceof TinVerfiyFragment);
        // Choosing the verify screen leaves the back stack empty, so it comes back as the root
        // screen.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        openDrawerWithToolbarButton();
        // The first back press only closes the drawer, and the second back press finishes the
        // activity.
        activity.onBackPressed();
        settleDrawer();
        assertFalse(drawer.isDrawerOpen());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

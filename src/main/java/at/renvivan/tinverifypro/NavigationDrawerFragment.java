/*
 * Builds the drawer's list of two screen titles and hands a tapped position to the hosting
 * activity, which must implement NavigationDrawerCallbacks. onCreateView fills mMenu and the list
 * adapter from the same strings, so menu index and list position match. setup stores the
 * DrawerLayout and the pane view that isDrawerOpen and closeDrawer both act on, so it has to run
 * after the activity's views exist. This is a platform Fragment, so the activity finds it through
 * getFragmentManager rather than the support manager.
 */
package at.renvivan.tinverifypro;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer pane listing the app's screens. A chosen item is handed to the hosting activity, which
 * implements NavigationDrawerCallbacks, and the drawer closes.
 */
public class NavigationDrawerFragment extends Fragment {

    private final List<NavigationItem> mMenu = new ArrayList<>();
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView drawerList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        List<String> texts = new ArrayList<>();
        // mMenu is cleared because onCreateView runs again whenever the view is recreated, and
        // mMenu would otherwise gain duplicate entries.
        mMenu.clear();
        for (int textId : new int[]{R.string.navDrawerMnuVerifySingleTin, R.string.navDrawerMnuVerificationReports}) {
            String text = getString(textId);
            mMenu.add(new NavigationItem(text));
            texts.add(text);
        }
        drawerList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, texts));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
                // This runs after the activity has been told the position, and it depends on setup
                // having stored mDrawerLayout.
                closeDrawer();
            }
        });
        return drawerList;
    }

    /**
     * Joins the pane with fragmentId to the drawer layout and lets the toolbar's button open and
     * close it.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navDrawerOpen, R.string.navDrawerClose);
        // As drawer listener, the toggle keeps the toolbar icon in step with the slide. syncState
        // then draws the icon for the drawer's current state.
        mDrawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    public List<NavigationItem> getMenu() {
        return mMenu;
    }

    public boolean isDrawerOpen() {
        // isDrawerOpen reports false before setup has stored a layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }
}

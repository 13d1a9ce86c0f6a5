/*
 * Single-activity host with a toolbar, a navigation drawer, a banner ad and a container whose
 * screen is swapped by drawer picks, options menu items and file import. Every swap replaces the
 * fragment tagged "container". The import, reports, about and disclaimer screens go onto the back
 * stack, but the initial screen and the single TIN screen picked from the drawer do not. Import
 * runs through VatVerifyDialogFragment, which reads a path, checks that it exists and calls
 * importTinData. importTinData joins the file's lines, hands the text to the application object
 * and then shows the verification screen. Back closes an open drawer before doing anything else.
 */
package at.renvivan.tinverifypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class MainActivity extends ActionBarActivity implements NavigationDrawerCallbacks {

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private Toolbar mToolbar;
    /**
     * Stored in the dialog fragment's arguments; onCreateDialog builds a dialog only for this
     * value and returns null for any other.
     */
    private static final int INPUT_DLG_GET_TIN_FILE = 1;
    /**
     * Set in onCreate before anything else uses it; importTinData hands the imported text to it.
     */
    private TinVerify state;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast needs the manifest to declare TinVerify as the application class, otherwise it
        // throws ClassCastException.
        state = ((TinVerify)getApplication());
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        // If making the toolbar the action bar throws, the exception is dropped and setup goes on.
        try {
            setSupportActionBar(mToolbar);
        } catch (Exception ex){
        }

        // The drawer fragment is found through the platform fragment manager, while the content
        // screens use the support manager. setup needs the drawer layout and toolbar, so it must
        // run after setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.fragment_drawer);
        mNavigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), mToolbar);


        // ads
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // show the single TIN verification screen initially; a recreated activity keeps the screen
        // that its fragment manager restores
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment f = new TinVerfiyFragment();
            ft.replace(R.id.container,f,"container");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }

    }


    // inflate the menu of the Action Bar
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        String menuItemName=null;
        if (mNavigationDrawerFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // clean backstack
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // The screen is chosen by comparing the item's label, ignoring case, with string
            // resources. An item that matches neither leaves the transaction uncommitted and the
            // current screen in place.
            menuItemName = mNavigationDrawerFragment.getMenu().get(position).getText();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment newFragment=null;

            if (menuItemName.compareToIgnoreCase(getResources().getString(R.string.navDrawerMnuVerifySingleTin))==0) {
                newFragment = new TinVerfiyFragment();

                // The single TIN screen is not put on the back stack, so it becomes the base
                // screen, and Back from it falls through to the activity.
                fragmentTransaction.replace(R.id.container, newFragment, "container");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();

            } else if (menuItemName.compareToIgnoreCase(getResources().getString(R.string.navDrawerMnuVerificationReports))==0) {
                newFragment = new TinReportsFragment();
                fragmentTransaction.replace(R.id.container, newFragment, "container");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Reports go onto the back stack, so Back returns to the screen underneath.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Begun for every item but committed only in the three screen cases; the import and
        // unknown items leave it unused.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment newFragment=null;

        switch(item.getItemId()) {
            case R.id.menu_tinFileImport:
                // The id goes into the dialog's arguments, so a recreated dialog still knows which
                // input to build.
                VatVerifyDialogFragment tinFileDialog = new VatVerifyDialogFragment(INPUT_DLG_GET_TIN_FILE);
                tinFileDialog.show(getSupportFragmentManager(), "");
                break;
            case R.id.menu_about:
                newFragment = new AboutFragment();
                fragmentTransaction.replace(R.id.container, newFragment, "container");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.menu_disclaimer:
                newFragment = new DisclaimerFragment();
                fragmentTransaction.replace(R.id.container, newFragment, "container");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.menu_reports:
                newFragment = new TinReportsFragment();
                fragmentTransaction.replace(R.id.container, newFragment, "container");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
        }
        // super is called for handled items too, so its return value is what the menu gets.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Input dialog whose kind is kept in its arguments under "id".
     */
    public static class VatVerifyDialogFragment extends DialogFragment {

        // The framework re-creates the dialog with this constructor; the id stays in the arguments.
        public VatVerifyDialogFragment() {
        }

        public VatVerifyDialogFragment(int id) {
            Bundle b = new Bundle();
            b.putInt("id", id);
            this.setArguments(b);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getArguments() returns null if no arguments were set, so a dialog made with the
            // no-argument constructor and given no bundle fails here.
            int id = this.getArguments().getInt("id");
            final EditText input;

            switch (id) {
                case INPUT_DLG_GET_TIN_FILE:
                    input = new EditText(getActivity());
                    File roots = Environment.getExternalStorageDirectory();
                    String path = roots.getPath();
                    // With a storage root of "/storage/emulated/0" this gives
                    // "/storage/emulated/0//android/data/at.renvivan.tinverifypro/data/tinimport.txt".
                    // The doubled slash comes from TIN_DATA_DIR starting with one, and File
                    // accepts it.
                    String fileName = path + "/" + Constants.TIN_DATA_DIR + "/" + Constants.TIN_IMPORT_FILE_DEFAULT_NAME;
                    input.setText(fileName);
                    return new AlertDialog.Builder(getActivity())
                            .setView(input)
                            .setIconAttribute(android.R.attr.goIcon)
                            .setTitle(getResources().getString(R.string.dialogHeaderInput))
                            .setMessage(getResources().getString(R.string.inputDlgGetTinFileCaption))
                            .setPositiveButton(Constants.ALERT_DLG_OK_TXT, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                // Only existence is checked here. A file that exists but can't be
                                // read is reported by the toast in importTinData.
                                String tinFilePath = input.getText().toString();
                                File f = new File(tinFilePath);
                                if (f.exists()) {
                                    ((MainActivity) getActivity()).importTinData(tinFilePath);
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.tinImportFileDoesNotExist), Toast.LENGTH_LONG).show();
                                }
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.dialogButtonCancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                }
                            })
                            .create();
            }
            return null;
        }
    }

    /**
     * Lines are appended with no separator, so lines "AT1" and "AT2" become "AT1AT2". The joined
     * text is stored in the application state, and then a new verification screen is pushed onto
     * the back stack. Any exception from opening or reading the file is shown as a long toast with
     * its message, and in that case the screen is not changed.
     */
    private void importTinData(final String tinFilePath) {
        try {
            File f = new File(tinFilePath);
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;
            StringBuilder tinData=new StringBuilder();
            while ((line = br.readLine()) != null) {
                tinData.append(line);
            }
            br.close();

            state.setTinsFromFileImport(tinData.toString());

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment newFragment= new TinVerfiyFragment();
            fragmentTransaction.replace(R.id.container, newFragment, "container");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

        } catch (Exception ex) {
            Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only when the drawer is closed does it get the
        // default handling.
        if (mNavigationDrawerFragment.isDrawerOpen())
            mNavigationDrawerFragment.closeDrawer();
        else
            super.onBackPressed();
    }
}

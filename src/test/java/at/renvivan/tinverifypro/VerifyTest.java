/*
 * Robolectric tests of the verify screen against a CheckTinStandIn server on a free loopback port.
 * They cover typing and capitalising TINs, the result label for each outcome, saved answers, a
 * missing network, clearing, importing a TIN file, and turning the device during a check or with a
 * dialog open. Each test mounts storage, starts the server, builds MainActivity and writes the
 * server's URL into the TinVerify preferences, and @After stops the server. Answers arrive on
 * another thread, so verify sleeps and idles the main looper until the progress bar is gone. The
 * server calls a TIN valid when it has 8 to 13 capital letters or digits, and it answers a fault
 * for an empty TIN.
 */
package at.renvivan.tinverifypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import at.renvivan.tinverifypro.tin.TinResponse;
import checktin.CheckTinStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

    private HttpServer checkTin;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TinVerify app;

    @Before
    public void startAppWithCheckTinStandIn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        checkTin = CheckTinStandIn.start(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The URL is written after the activity has started, so these tests rely on the app
        // reading it when Verify is pressed.
        pointAppAt(checkTin.getAddress().getPort());
        app = (TinVerify) activity.getApplication();
    }

    private void pointAppAt(int port) {
        activity.getSharedPreferences("TinVerify", Context.MODE_PRIVATE).edit()
                .putString("checkTinServiceUrl", "http://127.0.0.1:" + port + "/").commit();
    }

    /** Turns the device: the activity is recreated from its saved state. */
    private void rotate() {
        // recreate destroys the activity and creates it again from saved state. The field is
        // reassigned because the old instance is gone, and idling runs the restored fragment
        // transactions.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopCheckTinStandIn() {
        checkTin.stop(0);
    }

    /** Types the TINs, presses Verify and waits until the answers are shown; returns the label. */
    private TextView verify(String tinNumbers) throws Exception {
        ((EditText) activity.findViewById(R.id.txtTinNumbers)).setText(tinNumbers);
        activity.findViewById(R.id.btnVerify).performClick();
        waitUntilGone(activity.findViewById(R.id.progressBar));
        return (TextView) activity.findViewById(R.id.lblTinCheckResultText);
    }

    private static void waitUntilGone(View progressBar) throws InterruptedException {
        // At most 400 tries of 25 ms give the answer about 10 s. The assert fails if the bar is
        // still visible after that.
        for (int i = 0; i < 400 && progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    private Fragment container() {
        return activity.getSupportFragmentManager().findFragmentByTag("container");
    }

    @Test
    public void verifySavesAnswerAddsResultAndKeepsMemberState() throws Exception {
        ((Spinner) activity.findViewById(R.id.spinMemberStates)).setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();

        TextView label = verify("12345678");

        assertEquals(activity.getString(R.string.verificationResultValidTinNumber), label.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.valid), label.getCurrentTextColor());
        TinResponse result = app.getTinValidationResults().get(0);
        assertEquals("DE", result.countryCode);
        assertEquals("12345678", result.tinNumber);
        // A saved name is the valid prefix, then country and TIN, a dash and further text.
        assertTrue(result.getResponseFileName().startsWith(Constants.VALID_TIN_FILE_PREFIX + "DE12345678-"));
        assertTrue(new File(Environment.getExternalStorageDirectory() + Constants.TIN_DATA_DIR, result.getResponseFileName()).exists());

        // Choosing drawer item 0 shows the verify screen again, and the member-state choice must
        // survive that.
        activity.onNavigationDrawerItemSelected(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ((Spinner) activity.findViewById(R.id.spinMemberStates)).getSelectedItemPosition());
    }

    @Test
    public void resultLabelTellsValidInvalidPartlyInvalidAndFault() throws Exception {
        // BAD has three characters, fewer than the required eight, so it is one invalid TIN.
        // 12345678 and ABCDEFGH1 both match the rule, which gives the plural valid label.
        assertEquals(activity.getString(R.string.verificationResultInvalidTinNumber), verify("BAD").getText().toString());
        assertEquals(activity.getString(R.string.verificationResultValidTinNumbers), verify("12345678;ABCDEFGH1").getText().toString());

        // A comma separates TINs just as a semicolon does. One valid TIN plus one invalid TIN
        // gives the partly invalid label.
        TextView label = verify("12345678,BAD");
        assertEquals(activity.getString(R.string.verificationResultPartlyInvalidTinNumbers), label.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.partlyInvalid), label.getCurrentTextColor());

        // Two invalid TINs give the plural invalid label.
        assertEquals(activity.getString(R.string.verificationResultInvalidTinNumbers), verify("BAD;X").getText().toString());

        // An empty TIN between two separators gets a SOAP fault from the service.
        label = verify("12345678;;ABCDEFGH1");
        // The server answers HTTP 500 with a soap:Fault, which the app turns into the error label
        // and a dialog.
        assertEquals(activity.getString(R.string.error), label.getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.commonError), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void tinFieldIsCapitalisedWipesForbiddenWordsAndGatesVerify() {
        EditText tinNumbers = (EditText) activity.findViewById(R.id.txtTinNumbers);
        View verifyButton = activity.findViewById(R.id.btnVerify);
        // With the field empty, Verify starts disabled.
        assertFalse(verifyButton.isEnabled());

        tinNumbers.setText("at123");
        assertEquals("AT123", tinNumbers.getText().toString());
        assertTrue(verifyButton.isEnabled());

        tinNumbers.setText("Select");
        // The word Select is wiped to an empty field, which disables Verify again.
        assertEquals("", tinNumbers.getText().toString());
        assertFalse(verifyButton.isEnabled());
    }

    @Test
    public void verifyWithoutNetworkWarns() {
        // With no active network the app warns straight away, so a single idle of the main looper
        // is enough.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.txtTinNumbers)).setText("12345678");
        activity.findViewById(R.id.btnVerify).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.dataNetworkNotAvailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The progress bar must not stay visible after the warning.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void turningTheDeviceDuringACheckDoesNotCrash() throws Exception {
        View progressBar = activity.findViewById(R.id.progressBar);
        // The service takes the request and gives no answer before the device has turned.
        try (ServerSocket slowService = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            pointAppAt(slowService.getLocalPort());
            ((EditText) activity.findViewById(R.id.txtTinNumbers)).setText("12345678");
            activity.findViewById(R.id.btnVerify).performClick();
            // accept returns once the app has connected, so the rotation happens while the check
            // is in flight. Closing the sockets then ends the request without an answer.
            try (Socket request = slowService.accept()) {
                rotate();
            }
        }
        // progressBar was taken before the rotation. The test therefore checks that the old view's
        // bar is hidden once the failed request ends, with the verify screen still shown.
        waitUntilGone(progressBar);
        assertTrue(container() instanceof TinVerfiyFragment);
    }

    @Test
    public void clearEmptiesFieldLabelAndImportedText() {
        // Imported text is set on TinVerify directly so the test can show that the clear menu item
        // empties it too.
        app.setTinsFromFileImport("12345678");
        ((EditText) activity.findViewById(R.id.txtTinNumbers)).setText("12345678");
        ((TextView) activity.findViewById(R.id.lblTinCheckResultText)).setText("TIN is valid");

        shadowOf(activity).clickMenuItem(R.id.menu_clearTins);

        assertEquals("", ((EditText) activity.findViewById(R.id.txtTinNumbers)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.lblTinCheckResultText)).getText().toString());
        assertEquals("", app.getTinsFromFileImport());
    }

    private AlertDialog openImportDialog() {
        shadowOf(activity).clickMenuItem(R.id.menu_tinFileImport);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void importTheDefaultFile(AlertDialog dialog) throws Exception {
        File dataDir = new File(Environment.getExternalStorageDirectory() + Constants.TIN_DATA_DIR);
        dataDir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dataDir, Constants.TIN_IMPORT_FILE_DEFAULT_NAME))) {
            // The file holds a TIN with a trailing semicolon and newline, then another line. The
            // import turns this into 12345678;ABCDEFGH1, as asserted below.
            writer.write("12345678;\nABCDEFGH1\n");
        }
        EditText path = (EditText) shadowOf(dialog).getView();
        // The dialog's field starts with the default import file in the data directory.
        assertEquals(new File(dataDir, Constants.TIN_IMPORT_FILE_DEFAULT_NAME), new File(path.getText().toString()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(container() instanceof TinVerfiyFragment);
        assertEquals("12345678;ABCDEFGH1", ((EditText) activity.findViewById(R.id.txtTinNumbers)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnVerify).isEnabled());
    }

    @Test
    public void importOpensFreshVerifyScreenWithTheFilesText() throws Exception {
        Fragment before = container();
        importTheDefaultFile(openImportDialog());
        // assertNotSame shows that the import puts in a new verify fragment instead of filling the
        // old one.
        assertNotSame(before, container());
    }

    @Test
    public void turningTheDeviceKeepsTheShownScreenAndItsDialog() throws Exception {
        // The device is offline again, so Verify opens the network warning, and that warning must
        // still be showing after the rotation.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.txtTinNumbers)).setText("12345678");
        activity.findViewById(R.id.btnVerify).performClick();
        rotate();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.dataNetworkNotAvailable), shadowOf(warning).getMessage().toString());
        warning.dismiss();

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = openImportDialog();
        // Rotating with the import dialog open over the about screen keeps that screen. A new
        // dialog instance takes the old one's place, and it still imports.
        rotate();
        assertTrue(container() instanceof AboutFragment);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        importTheDefaultFile(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void importOfMissingFileShowsToast() {
        Fragment before = container();
        AlertDialog dialog = openImportDialog();
        ((EditText) shadowOf(dialog).getView()).setText("/no/such/tinimport.txt");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.tinImportFileDoesNotExist), ShadowToast.getTextOfLatestToast());
        // The same fragment instance is still shown, so a failed import leaves the screen as it
        // was.
        assertTrue(before == container());
    }
}

/*
 * Checks that rerunning the application's onCreate loads saved checkTin answers from external
 * storage with the newest first, and that MainActivity opens on the verify screen. saveAnswer is
 * shared with ReportsTest. It writes a SOAP envelope holding one checkTinResponse into the data
 * directory and sets the file's modification time, which the tests use to make one answer the
 * newer.
 */
package at.renvivan.tinverifypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Writes a saved checkTin answer as the verify screen does, modified at the given time. */
    static File saveAnswer(String fileName, String tinNumber, boolean valid, long modified) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory() + Constants.TIN_DATA_DIR);
        // mkdirs returns false when the folder already exists, and its result is not checked.
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Unlike a CheckTinStandIn answer, this envelope carries validStructure but no
            // validSyntax element.
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><checkTinResponse xmlns=\"urn:ec.europa.eu:taxud:tin:services:checkTin:types\">"
                    + "<countryCode>AT</countryCode><tinNumber>" + tinNumber + "</tinNumber><requestDate>2026-03-07</requestDate>"
                    + "<validStructure>" + valid + "</validStructure></checkTinResponse></soap:Body></soap:Envelope>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The time is set after the stream is closed, so the write cannot replace it with the
        // current time.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void startReloadsSavedAnswersNewestFirstAndShowsVerifyScreen() throws Exception {
        saveAnswer("ValidTin-AT12345678.xml", "12345678", true, 1_000_000L);
        saveAnswer("InvalidTin-AT99.xml", "99", false, 2_000_000L);
        TinVerify app = (TinVerify) RuntimeEnvironment.getApplication();
        // onCreate is called again by hand so the application picks up the files written after
        // Robolectric created it.
        app.onCreate();

        assertEquals(2, app.getTinValidationResults().size());
        assertEquals("99", app.getTinValidationResults().get(0).tinNumber);
        // The result keeps the name of its saved file, which ties each list entry to that file.
        assertEquals("InvalidTin-AT99.xml", app.getTinValidationResults().get(0).getResponseFileName());
        assertTrue(app.getTinValidationResults().get(1).validStructure);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("container") instanceof TinVerfiyFragment);
    }
}

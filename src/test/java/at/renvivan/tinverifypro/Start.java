/*
 * The test runs under Robolectric so the app can be hosted in the JVM. It writes the server's port
 * into the checkTinServiceUrl preference before building MainActivity, so the started app's checks
 * go to that server. It then draws the decor view into an ARGB_8888 bitmap and saves it under
 * target.
 */
package at.renvivan.tinverifypro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import checktin.CheckTinStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as its host does (README: mvn -q test -Dtest=Start): storage mounted, the checkTin
 * stand-in on 127.0.0.1 as the service, MainActivity resumed; writes the first screen to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer checkTin = CheckTinStandIn.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("TinVerify", Context.MODE_PRIVATE).edit()
                .putString("checkTinServiceUrl", "http://127.0.0.1:" + checkTin.getAddress().getPort() + "/").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode lets the canvas really draw into the bitmap, and the decor view
        // already has its size after setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + png);
        // A delay of 0 stops the server without waiting for open exchanges.
        checkTin.stop(0);
    }
}

/*
 * Draws a QR code for a web address into a PNG in the app cache, publishes its path through
 * FilePathProvider under the gallery.test authority, then opens MxQRCodeScanActivity. The image
 * button must start a chooser. Feeding back a content URI under that authority as the picked
 * result must make the scanner decode the picture, start MxBrowserActivity with the address as its
 * data and finish itself.
 */
package com.mx.garralia.homepage.hometop;

import static com.mx.garralia.main.HomeScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mx.garralia.FilePathProvider;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * QR scan from a picked image: the scanner's image button, the picked picture (a QR code holding
 * a web address, served by a gallery stand-in) is decoded and its address opens in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class MxQRCodeScanActivityTest {

    @Test
    public void pickedImageWithQrCodeOpensItsAddress() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("http://qr.example/page", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // The matrix is 300 by 300 like the image, and each set bit becomes a black pixel,
                // each clear bit a white one.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        ImageIO.write(image, "png", png);
        // The provider serves this static path, so it is set before the content URI is resolved.
        FilePathProvider.path = png.getAbsolutePath();
        Robolectric.setupContentProvider(FilePathProvider.class, "gallery.test");

        ActivityController<MxQRCodeScanActivity> controller =
                Robolectric.buildActivity(MxQRCodeScanActivity.class).setup();
        MxQRCodeScanActivity scan = controller.get();
        scan.findViewById(R.id.button_function).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // receiveResult hands the chooser's intent back as answered with RESULT_OK and the image
        // URI, just as a real pick would arrive.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        idle();

        Application app = RuntimeEnvironment.getApplication();
        // The browser is started through the application, so its intent is read from the
        // application's shadow rather than the activity's.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MxBrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://qr.example/page", open.getDataString());
        assertTrue(scan.isFinishing());
    }
}

package com.mx.brisarex.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

/**
 * Assorted device helpers: screen metrics and dp conversion, clipboard, sharing, shortcuts,
 * default browser, opening URLs and files, media scanning, and bitmap conversions.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";
    /** Margin kept on each side of a dialog sized from the screen, in dp. */
    private static final int SCREEN_MARGIN_DP = 20;
    /** Standard distribution channels are ten-digit numbers, e.g. "6200889000". */
    private static final int CHANNEL_ID_LENGTH = 10;

    /** Width of the display in pixels, in the current orientation. */
    public static int getScreenWidth(Context context) {
        return getScreenSize(context).x;
    }

    /** Height of the display in pixels, in the current orientation. */
    public static int getScreenHeight(Context context) {
        return getScreenSize(context).y;
    }

    /**
     * Size of the display in pixels (x = width, y = height) in the current orientation,
     * without the system decorations.
     */
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
        } else {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            size.set(dm.widthPixels, dm.heightPixels);
        }
        return size;
    }

    /** Margin in pixels kept between a screen-sized dialog and each screen edge. */
    public static int getScreenMargin(Context context) {
        return dpToPx(context, SCREEN_MARGIN_DP);
    }

    /** Height of the system status bar in pixels; 0 when the system has none. */
    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    /** Height of the system navigation bar in pixels; 0 when the system has none. */
    public static int getNavigationBarHeight(Context context) {
        return hasNavigationBar(context) ? getSystemDimension(context, "navigation_bar_height") : 0;
    }

    /**
     * True when the device shows an on-screen navigation bar, i.e. it has no hardware menu
     * and back keys.
     */
    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return res.getBoolean(id);
        }
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /** Device-independent pixels to pixels, rounded. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Pixels to device-independent pixels, rounded. */
    public static int pxToDp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /** Sets the alpha of the whole window, 0 (transparent) to 1 (opaque). */
    public static void setWindowAlpha(Window window, float alpha) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        window.setAttributes(params);
    }

    /** Puts the text on the clipboard as plain text. */
    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /**
     * Opens the system share sheet for a link: the title as subject, "title url" as text and
     * the app name as the sheet's title.
     */
    public static void shareUrl(Context context, String title, String url, String appName) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, title != null && title.length() > 0 ? title + " " + url : url);
        Intent chooser = Intent.createChooser(send, appName);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Logger.logError(TAG, "shareUrl: " + e);
        }
    }

    /** Opens the URL in the given activity of this app. */
    public static void openUrl(String url, Class<?> activityClass) {
        Context context = AppContext.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens a local file in an app that views its type. The file is passed by its media store
     * URI when the media scanner knows it, else by its file URI.
     *
     * @return false when no app could open it
     */
    public static boolean openFile(Context context, String path) {
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getShareableUri(context, file), mimeType != null ? mimeType : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            // ActivityNotFoundException, or a file URI refused by the platform
            Logger.logError(TAG, "openFile " + path + ": " + e);
            return false;
        }
    }

    /** Asks the media scanner to add the file (e.g. a saved picture) to the gallery. */
    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /**
     * Asks the launcher to pin a home-screen shortcut that opens the URL in this app.
     */
    public static void createShortcut(String url, String title, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(activity.getPackageName());
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, CryptoUtils.md5Hex(url))
                .setShortLabel(title != null && title.length() > 0 ? title : url)
                .setIcon(IconCompat.createWithResource(activity, activity.getApplicationInfo().icon))
                .setIntent(intent)
                .build();
        if (!ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null)) {
            Logger.logError(TAG, "createShortcut: launcher does not support pinned shortcuts");
        }
    }

    /**
     * The package that opens the URL without asking, or null when the user has no default
     * browser (the system would show a chooser).
     */
    public static String getDefaultBrowserPackage(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        String packageName = info.activityInfo.packageName;
        return "android".equals(packageName) ? null : packageName;
    }

    /**
     * True when the package (this app when null) is the default handler of the URL.
     */
    public static boolean isDefaultBrowser(Context context, String url, String packageName) {
        String target = packageName != null ? packageName : context.getPackageName();
        return target.equals(getDefaultBrowserPackage(context, url));
    }

    /** True when a task of the package is alive (the app's UI has not been closed). */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True once the app context is set, i.e. the application has started. */
    public static boolean isAvailable() {
        return AppContext.getAppContext() != null;
    }

    /** True for a standard channel id: ten digits. */
    public static boolean isStandardChannel(String channelId) {
        if (channelId == null || channelId.length() != CHANNEL_ID_LENGTH) {
            return false;
        }
        for (int i = 0; i < channelId.length(); i++) {
            if (!Character.isDigit(channelId.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random UUID as text; used for ids and temporary file names. */
    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Appends the text and a line break to the named file in the app's external files
     * directory (internal files directory when there is no external storage).
     */
    public static void saveTextFile(String text, String fileName) {
        if (text == null) {
            return;
        }
        Context context = AppContext.getAppContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, fileName), true);
            out.write((text + "\n").getBytes(Charset.forName("UTF-8")));
        } catch (IOException e) {
            Logger.logError(TAG, "saveTextFile " + fileName + ": " + e);
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    /** The bitmap as PNG bytes. */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Decodes image bytes, sampled down while the result stays at least width x height.
     */
    public static Bitmap decodeBytes(byte[] data, int width, int height) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = ImageUtils.computeSampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Draws the drawable into a new width x height bitmap. */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable == null || width <= 0 || height <= 0) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) {
                return bitmap;
            }
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return out;
    }

    /** Scales the bitmap to the given width, keeping its aspect ratio. */
    public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        if (bitmap == null || width <= 0) {
            return null;
        }
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static int getSystemDimension(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * The media store URI of the file when the media scanner has indexed it, else its file URI.
     */
    private static Uri getShareableUri(Context context, File file) {
        Uri files = MediaStore.Files.getContentUri("external");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(files, new String[]{MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(files, String.valueOf(cursor.getLong(0)));
            }
        } catch (RuntimeException e) {
            Logger.logDebug(TAG, "media store lookup " + file + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Uri.fromFile(file);
    }
}

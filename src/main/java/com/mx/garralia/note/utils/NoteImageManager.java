/*
 * Locates note images and thumbnails in two directories under the app files path and parses
 * resource urls whose fields are written as KEY_value segments joined by dashes. extractImageUrls
 * pulls img src values out of note HTML, keeping those with MXRES after position 0 or starting
 * with http, and the other methods read fields from those urls with regular expressions. For a
 * local image, a thumbnail is cropped to a centered square, scaled to 100 by 100, and cached in
 * the thumbnail directory on first request. A remote url gets a thumbnail url only when its T
 * field is 1.
 */
package com.mx.garralia.note.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.db.DatabaseMigrator;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.ImageUtils;
import com.mx.brisarex.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteImageManager {
    private static final String LOG_TAG = "NoteImageManager";

    private static NoteImageManager sInstance = null;

    private NoteImageManager() {

    }

    public static NoteImageManager getInstance() {
        if (sInstance == null) {
            sInstance = new NoteImageManager();
        }
        return sInstance;
    }

    /**
     * Creates the directory when it is missing, so getImagePath creates it as well.
     */
    public String getNoteImageDir() {
        String path = AppConfig.filesPath + File.separator + "note_image";

        if (!FileUtils.fileExists(path)) {
            FileUtils.createDir(path);
        }

        return path;
    }

    /**
     * Creates the directory when it is missing, so getThumbPath creates it as well.
     */
    public String getThumbImageDir() {
        String path = AppConfig.filesPath + File.separator + "thumb_image";

        if (!FileUtils.fileExists(path)) {
            FileUtils.createDir(path);
        }

        return path;
    }

    public String getImagePath(String imageName) {
        return getNoteImageDir() + File.separator + imageName;
    }

    public String getThumbPath(String imageName) {
        return getThumbImageDir() + File.separator + imageName;
    }

    public String getImageMimeType(String imageName) {
        String path = getImagePath(imageName);
        BitmapFactory.Options op = ImageUtils.getBitmapOptions(path);

        return op.outMimeType;
    }

    /**
     * Build resource tag for a local image, in the format:
     * 'file//{dir}MXRES_{name}-M_10-S_{size}-W_{width}-H_{height}'
     *
     * @param imageName
     * @return
     */
    public String buildResourceTag(String imageName) {
        if (TextUtils.isEmpty(imageName)) return "";
        String imagePath = getImagePath(imageName);

        BitmapFactory.Options op = ImageUtils.getBitmapOptions(imagePath);
        int imageWidth = op.outWidth;
        int imageHeight = op.outHeight;
        File imageFile = new File(imagePath);
        // A missing file gives an empty tag, but only after the bounds have been read from its
        // path.
        if (!imageFile.exists()) return "";
        long imageSize = imageFile.length();
        Logger.logDebug(LOG_TAG, "saveImagePage:" + imagePath);
        String filePath = imagePath.replace(imageName, "");

        // Example: image "A1B2" of 2048 bytes and 640 by 480 gives "file//" plus the image
        // directory and separator, then "MXRES_A1B2-M_10-S_2048-W_640-H_480".
        return String.format(Locale.ENGLISH, "file//%s%s_%s-%s_%d-%s_%d-%s_%d-%s_%d",
                filePath, // path
                "MXRES", //resid
                imageName, //image name
                "M", // status
                10,
                "S", //size
                imageSize,
                "W", //width
                imageWidth,
                "H", //height
                imageHeight);
    }

    /**
     * Get thumbnail file name from the url: the last path segment before "_SMALL".
     *
     * @param thumbUrl
     * @return
     */
    public String getThumbName(String thumbUrl) {
        Logger.logDebug(LOG_TAG, "thumbUrl:" + thumbUrl);
        String thumbName = null;
        if (!TextUtils.isEmpty(thumbUrl)) {
            String str = String.format("/([^/]*)_%s", "SMALL");
            Pattern pattern = Pattern.compile(str);
            Matcher matcher = pattern.matcher(thumbUrl);
            thumbName = "";
            while (matcher.find()) {
                thumbName = matcher.group(1);
            }

        }
        return thumbName;
    }

    public String extractResourceId(String url) {
        return extractStringValue(url, "MXRES");
    }

    public String getThumbResourceUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String fileName = FileUtils.getFileName(url);
        String extension = FileUtils.getExtension(fileName);
        // The file name, as FileUtils.getFileName gives it, is replaced by the resource id plus
        // _SMALL and the original extension. String.replace swaps every occurrence of that name in
        // the url.
        String thumbName = extractResourceId(url) + "_SMALL";
        if (!TextUtils.isEmpty(extension)) {
            thumbName += "." + extension;
        }
        return url.replace(fileName, thumbName);
    }

    /**
     * Extract string value of the given key from an image resource url,
     * where it appears as "key_VALUE-"
     *
     * @param url
     * @return the last value found, or an empty string
     */
    public String extractStringValue(String url, String key) {
        String value = "";
        // The value may hold only digits and upper-case letters and must be followed by a dash, so
        // "MXRES_A1B2-M_10" gives "A1B2". A lower-case name or a name with a dot gives "".
        String str = String.format("%s_([0-9A-Z]+)-", key);
        Pattern pattern = Pattern.compile(str);
        Matcher matcher = pattern.matcher(url);
        while (matcher.find()) {
            value = matcher.group(1);
        }

        return value;
    }

    public int extractIntValue(String url, String key) {
        int value = -1;
        // The key must follow a dash, while the trailing dash is optional, so the last field still
        // matches: "-W_640-H_480" gives 640 for W and 480 for H. Returns -1 when the key is
        // absent. Digits beyond int range make Integer.valueOf throw NumberFormatException.
        String str = String.format("-%s_([0-9]+)-?", key);
        Pattern pattern = Pattern.compile(str);
        Matcher matcher = pattern.matcher(url);
        while (matcher.find()) {
            value = Integer.valueOf(matcher.group(1));
        }

        return value;
    }

    private String resolveThumbnail(String originalUrl) {
        String res = "";
        String resId = extractStringValue(originalUrl, "MXRES");
        // The cached thumbnail is stored under the bare resource id in the thumbnail directory;
        // the returned string is that path with _SMALL appended.
        String path = getThumbPath(resId);
        File thumbFile = new File(path);
        if (thumbFile.exists()) {
            res = path + "_SMALL";
        } else {
            int w = extractIntValue(originalUrl, "W");
            int h = extractIntValue(originalUrl, "H");

            // Images narrower or shorter than 100 pixels get no thumbnail, and so do urls without
            // W or H fields, since those give -1.
            if (w < 100 || h < 100) return "";

            try {
                Bitmap original = BitmapFactory.decodeFile(getImagePath(resId));
                if (original == null) {
                    return "";
                }
                if (saveThumbnail(original, path)) {
                    res = path + "_SMALL";
                }
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        }
        return res;
    }

    public boolean saveThumbnail(Bitmap bitmap, String path) {
        try {
            int oldWidth = bitmap.getWidth();
            int oldHeight = bitmap.getHeight();
            int minBoundary = Math.min(oldWidth, oldHeight);
            int newWidth = 100;
            int newHeight = 100;
            // Crops a centered square of the shorter side: a 640 by 480 bitmap gives offset (80,
            // 0) and a 480 by 480 square, which is then scaled to 100 by 100.
            Bitmap squared = Bitmap.createBitmap(bitmap, (oldWidth - minBoundary) / 2, (oldHeight - minBoundary) / 2, minBoundary, minBoundary);
            Bitmap scaled = ImageUtils.scaleToFit(squared, newWidth, newHeight);
            if (scaled != null) {
                ImageUtils.saveBitmap(scaled, path);
                return true;
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return false;
    }

    public String getThumbnailUrl(String originalUrl) {
        String url = "";
        // originalUrl must not be null. For http urls, only a T field equal to 1 yields a
        // thumbnail url; every other url goes through local thumbnail resolution.
        if (originalUrl.indexOf("http") == 0) {
            int isCover = extractIntValue(originalUrl, "T");
            if (isCover == 1) {
                url = getThumbResourceUrl(originalUrl);
            }
        } else {
            url = resolveThumbnail(originalUrl);
        }
        return url;
    }

    public String getFirstThumbnailUrl(String content) {
        List<String> urls = extractImageUrls(content);
        String thumbUrl = "";
        for (String url : urls) {
            // Returns the thumbnail for the first MXRES url that produces a non-empty result, or
            // "" when none does.
            if (url.contains("MXRES")) {
                thumbUrl = getThumbnailUrl(url);
                if (!TextUtils.isEmpty(thumbUrl)) break;
            }
        }
        return thumbUrl;
    }

    public List<String> getImageUrls(String uid, String id) {
        String content = NoteContentManager.getInstance().getContentBodyString(uid, id);
        return extractImageUrls(content);
    }

    /**
     * extract img tag from content, and return image url list
     *
     * @param content
     * @return
     */
    public List<String> extractImageUrls(String content) {

        List<String> list = new ArrayList<String>();

        // The opening quote is captured and matched again with \1, so both src='...' and src="..."
        // work; the value cannot contain either kind of quote.
        String str = "<img[^>]+src\\s*=\\s*(['\"])([^'\"]*)\\1[^>]*>";
        Pattern pattern = Pattern.compile(str);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            String url = matcher.group(2);
            Logger.logDebug(LOG_TAG, "img:" + url);

            if(!TextUtils.isEmpty(url)){
                if(url.indexOf("MXRES") > 0){
                    list.add(url);
                }
                else if(url.indexOf("file://") == 0){
                    //local file urls are skipped
                }
                else if(url.indexOf("http") == 0){
                    list.add(url);
                }
            }
        }

        return list;
    }

    public boolean imageExists(String imageName) {
        if (TextUtils.isEmpty(imageName)) return false;
        String path = getImagePath(imageName);
        File f = new File(path);
        if (f.exists()) return true;
        return false;
    }

    public boolean deleteImage(String imageName) {
        String path = getImagePath(imageName);
        return FileUtils.deleteFile(path);
    }


    /**
     * upload attachments of specified note
     *
     * @param uid
     * @param content
     * @param noteId
     * @return always true
     */
    public boolean uploadImages(String uid, String content, String noteId) {

        if (!TextUtils.isEmpty(content)) {

            // For each url with a non-empty resource id, this only records a reference of resource
            // id, note id and uid through DatabaseMigrator.saveImageReference; plain http urls
            // without MXRES give "" and are skipped.
            List<String> imageList = NoteImageManager.getInstance().extractImageUrls(content);
            String resid = "";

            for (String img : imageList) {
                resid = NoteImageManager.getInstance().extractResourceId(img);
                if (!TextUtils.isEmpty(resid)) {
                    DatabaseMigrator.saveImageReference(resid, noteId, uid);
                }
            }

        }

        return true;

    }

    /**
     * build image item html, note formated
     * @param url
     * @param width
     * @param height
     * @return
     */
    public String buildImageHtml(String url, int width, int height) {
        if (TextUtils.isEmpty(url)) return "";
        return String.format(Locale.ENGLISH, "<p><img src=\"%s\"></br></p>", url);
    }

}

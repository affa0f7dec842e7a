/*
 * Uploads a note resource to the resource server in three calls that must run in order. preUpload
 * registers the resource and opens a session, uploadBlocks sends the bytes in base64 blocks, and
 * commitUpload closes the session. Each call returns an ImageUploadResult parsed from the server
 * JSON. The session id travels in its error message field and the maximum block size in its
 * version field, so the later calls read both from the preUpload result. Each call returns a
 * no-response code without network work when the sync account differs from the signed-in user.
 */
package com.mx.garralia.note.sync;

import android.text.TextUtils;

import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.DatabaseMigrator.ImageDownloadResult;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.garralia.syncutils.AbstractSync;
import com.mx.garralia.syncutils.SyncResult;
import com.mx.garralia.syncutils.SyncUtils;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.Logger;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceSyncHelper {
    private static final String LOG_TAG = "ResourceSyncHelper";

    /**
     * These URL builders only append paths and query parameters to the base for the account's
     * domain suffix.
     */
    public static String getPreUploadUrl(final AccountInfo accountInfo) {
        return getBaseUrl(accountInfo.domainSuffix) + "/pre_up";
    }

    public static String getUploadBlockUrl(final AccountInfo accountInfo, final String resId, long begin, long end) {
        return getBaseUrl(accountInfo.domainSuffix) + String.format("/up_blk/%s?begin=%d&end=%d", resId, begin, end);
    }

    public static String getEndUploadUrl(final AccountInfo accountInfo, final String id) {
        return getBaseUrl(accountInfo.domainSuffix) + String.format("/end_up/%s", id);
    }

    /**
     * An empty or null suffix selects the default host; otherwise the suffix becomes part of the
     * host name.
     */
    private static String getBaseUrl(String sync) {
        String out;
        if (TextUtils.isEmpty(sync))
            out = "https://res-host.cn.example/mole-res/res/v1";
        else
            out = "https://res-host." + sync + ".example/mole-res/res/v1";
        return out;
    }

    /**
     * The body nests the account's base JSON with a param object holding the local version and the
     * entry built from the image. A missing response, a response without a body, or any exception
     * leaves the no-response code.
     */
    public static ImageUploadResult preUpload(ImageDownloadResult img, AbstractSync sync, String uuid) {
        ImageUploadResult result = new ImageUploadResult();
        result.setRetCode(SyncResult.CODE_NO_RESPONSE);


        if (!sync.getAccountName().equals(AccountManager.getInstance().getUserId()))
            return result;

        try {
            String url = ResourceSyncHelper.getPreUploadUrl(sync.getSyncAccount());
            JSONObject pars = new JSONObject();
            pars.put("base", NoteSyncHelper.buildBaseJson(sync.getSyncAccount()));

            JSONObject param = new JSONObject();
            param.put("local_version", sync.getLocalVersion());

            param.put("entry", buildUploadParams(img, uuid));

            pars.put("param", param);

            Logger.logDebug(LOG_TAG, "curl -d '" + pars.toString() + "' '" + url + "'");

            Response response = HttpClient.post(url, "application/json", pars.toString());
            if (null != response && null != response.body()) {
                try {
                    String body = response.body().string();
                    Logger.logDebug(LOG_TAG, "response body : " + body);
                    result = parseUploadResponse(body);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static ImageUploadResult uploadBlocks(ImageUploadResult preInfo, AbstractSync sync, byte[] buf) {
        ImageUploadResult result = new ImageUploadResult();
        result.setRetCode(SyncResult.CODE_NO_RESPONSE);
        if (!sync.getAccountName().equals(AccountManager.getInstance().getUserId()))
            return result;

        long length = buf.length;

        long start = 0;
        long end = 0;
        // A non-positive block size from the server is replaced by 1024000 bytes, and that value
        // is written back into preInfo.
        if (preInfo.getVersion() <= 0)
            preInfo.setVersion(1024000); // 1M as default

        // Loops while start is below the length, with end exclusive and reused as the next start.
        // For 2,500,000 bytes and 1,024,000-byte blocks, the ranges are 0 to 1,024,000, 1,024,000
        // to 2,048,000 and 2,048,000 to 2,500,000. An empty buffer skips the loop and returns
        // no-response.
        while (length - 1 - start >= 0) {
            if (length - 1 - start >= preInfo.getVersion())
                end = start + preInfo.getVersion();
            else
                end = length;

            Logger.logInfo(LOG_TAG, "start:" + start + "; end : " + end + "; offset: " + end);

            JSONObject pars = new JSONObject();
            JSONObject data = new JSONObject();

            byte[] block = new byte[(int) (end - start)];
            System.arraycopy(buf, (int) start, block, 0, (int) (end - start));
            try {
                data.put("block", new String(CryptoUtils.encodeBase64(block)));
                pars.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The session id from preUpload names the upload in every block url.
            String resid = preInfo.getErrorMessage();
            String url = ResourceSyncHelper.getUploadBlockUrl(sync.getSyncAccount(), resid, start, end);
            Logger.logDebug(LOG_TAG, "curl -d '" + pars.toString() + "' '" + url + "'");
            Response response = HttpClient.post(url, "application/json", pars.toString());
            result = new ImageUploadResult();
            result.setRetCode(SyncResult.CODE_NO_RESPONSE);
            if (null != response && null != response.body()) {
                try {
                    String body = response.body().string();

                    result = parseUploadResponse(body);
                    Logger.logInfo(LOG_TAG, "response body : " + body);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A block whose code differs from preUpload's ends the upload with that block's
            // result; otherwise the last block's result is returned.
            if (result.getRetCode() != preInfo.getRetCode())
                return result;
            start = end;
        }
        return result;
    }

    public static ImageUploadResult commitUpload(ImageUploadResult preInfo, AbstractSync sync) {

        ImageUploadResult result = new ImageUploadResult();
        result.setRetCode(SyncResult.CODE_NO_RESPONSE);
        if (!sync.getAccountName().equals(AccountManager.getInstance().getUserId()))
            return result;

        // Sends a GET for the session, and the body is parsed like the other responses.
        String url = ResourceSyncHelper.getEndUploadUrl(sync.getSyncAccount(), preInfo.getErrorMessage());

        Logger.logDebug(LOG_TAG, "curl -d '" + url + "'");

        Response response = HttpClient.get(url);
        if (null != response && null != response.body()) {
            try {
                String body = response.body().string();

                result = parseUploadResponse(body);

                Logger.logDebug(LOG_TAG, "response body : " + body);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The parameter named userId is sent under the uuid key. For resource type 10, the mime type
     * comes from the hash and the size from the S value extracted from the local url; other types
     * use the stored mime type and file size.
     */
    private static JSONObject buildUploadParams(ImageDownloadResult img, String userId) {

        JSONObject result = new JSONObject();
        try {
            result.put("uuid", userId);
            result.put("resid", img.hash);
            result.put("restype", img.resType);
            if (img.resType == 10) {
                result.put("resmime", NoteImageManager.getInstance().getImageMimeType(img.hash));
                result.put("fs", (long) NoteImageManager.getInstance().extractIntValue(img.localUrl, "S"));
            } else {
                result.put("resmime", img.mimeType);
                result.put("fs", img.fileSize);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static ImageUploadResult parseUploadResponse(String src) {
        Logger.logDebug(LOG_TAG, "parseUploadJson: " + src);
        ImageUploadResult result = new ImageUploadResult();
        try {
            JSONObject json = new JSONObject(src);
            SyncUtils.applyRetCode(json, result);

            // A return code of 3 stops parsing, so no data fields are filled.
            if(result.getRetCode() == 3) return result;

            // A malformed data object keeps the code already applied and any fields read before
            // the error.
            if (json.has("data")) {
                try {
                    JSONObject data = (JSONObject) json.get("data");

                    if (data.has("resid"))
                        result.setUploadId(data.getString("resid"));

                    if (data.has("url"))
                        result.setRemoteUrl(data.getString("url"));

                    if (data.has("w")) {
                        result.setWidth(data.getInt("w"));
                    }

                    if (data.has("h"))
                        result.setHeight(data.getInt("h"));

                    if (data.has("fs"))
                        result.setResize(data.getInt("fs"));
                    // session_id and max_block_size land in the error message and version fields,
                    // which uploadBlocks and commitUpload read.
                    if (data.has("session_id"))
                        result.setErrorMessage(data.getString("session_id"));

                    if (data.has("max_block_size"))
                        result.setVersion(data.getInt("max_block_size"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

            // Unparseable JSON replaces whatever code was applied with no-response.
            result.setRetCode(SyncResult.CODE_NO_RESPONSE);
        }
        return result;
    }
}

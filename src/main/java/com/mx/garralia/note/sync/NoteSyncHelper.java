/*
 * Talks to a remote note library service over HTTPS: it builds endpoint URLs, posts JSON requests
 * made of a "base" object from the sync account plus a "param" object, and parses the replies into
 * SyncResult subclasses. Every network method starts its result at CODE_NO_RESPONSE. When sync is
 * enabled, each method except search returns that result untouched unless the sync account name
 * matches the current user id. Uploading a note body takes three calls in order: preUpload yields
 * the remote id and max block size, uploadBlocks sends the data in compressed Base64 blocks, and
 * endUpload closes the session by remote id. Downloading mirrors this with preDownload,
 * downloadFile and endDownload, while noteToJson and jsonToNote map Note fields to and from the
 * short JSON keys used in both directions.
 */
package com.mx.garralia.note.sync;

import android.text.TextUtils;

import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.garralia.syncutils.AbstractSync;
import com.mx.garralia.syncutils.SyncResult;
import com.mx.garralia.syncutils.SyncUtils;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and a log tag, so it keeps no state between calls, and each call
 * builds a fresh result object.
 */
public class NoteSyncHelper {
    private static final String LOG_TAG = "NoteSyncHelper";

    /**
     * Each endpoint URL is the base URL for the account's domain suffix plus a fixed path. The
     * block and end-of-session paths also carry the remote id.
     */
    public static String getVersionUrl(AccountInfo ai) {
        return baseUrl(ai.domainSuffix) + "/get_version";

    }

    public static String metasUrl(AccountInfo ai) {
        return baseUrl(ai.domainSuffix) + "/metas";
    }

    public static String metaUrl(AccountInfo ai) {
        return baseUrl(ai.domainSuffix) + "/meta";

    }

    public static String createUrl(AccountInfo ai) {
        return baseUrl(ai.domainSuffix) + "/create";

    }

    public static String modifyUrl(AccountInfo ai) {
        return baseUrl(ai.domainSuffix) + "/modify";

    }

    public static String deleteUrl(AccountInfo ai) {
        return baseUrl(ai.domainSuffix) + "/delete";
    }

    public static String preUploadUrl(AccountInfo ai) {
        return baseUrl(ai.domainSuffix) + "/pre_up";
    }

    /**
     * The uuid is the remote id from preUpload. begin and end are written as decimal longs, and
     * uploadBlocks passes an end one past the last byte sent, so a first 4-byte block gives
     * begin=0&end=4.
     */
    public static String upBlockUrl(AccountInfo ai, String uuid, long start,
                                    long end) {
        return baseUrl(ai.domainSuffix)
                + String.format("/up_blk/%s?begin=%d&end=%d", uuid, start, end);

    }

    public static String endUploadUrl(AccountInfo ai, String uuid) {
        return baseUrl(ai.domainSuffix) + String.format("/end_up/%s", uuid);
    }

    public static String preDownloadUrl(AccountInfo ai) {
        return baseUrl(ai.domainSuffix) + "/pre_dl";
    }

    /**
     * downloadFile passes an inclusive end here, so with a max block size of 4 the first request
     * is begin=0&end=4, covering positions 0 through 4.
     */
    public static String downBlockUrl(AccountInfo ai, String uuid, long begin,
                                      long end) {
        return baseUrl(ai.domainSuffix)
                + String.format("/dl_blk/%s?begin=%d&end=%d", uuid, begin, end);

    }

    public static String endDownloadUrl(AccountInfo ai, String uuid) {
        return baseUrl(ai.domainSuffix) + String.format("/end_dl/%s", uuid);
    }

    /**
     * Private because only search uses it.
     */
    private static String searchUrl(AccountInfo ai) {
        return baseUrl(ai.domainSuffix) + "/search";
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so an account with no domain suffix gets the
     * default region's host. Any other suffix is spliced into the host name as a label without
     * validation, so it must already be a valid host label.
     */
    private static String baseUrl(String region) {
        String baseUrl = "https://mole.cn.example/mole/library/v1";
        if (!TextUtils.isEmpty(region)) {
            baseUrl = "https://mole." + region + ".example/mole/library/v1";
        }
        return baseUrl;
    }

    /**
     * Asks the server for the library version, sending the local one. The reply is parsed by
     * parseVersionResponse into the remote id and version fields of result.
     */
    public static NoteUploadResult fetchServerVersion(AbstractSync as) {
        NoteUploadResult result = new NoteUploadResult();
        result.setRetCode(SyncResult.CODE_NO_RESPONSE);
        // When sync is enabled, the call is refused unless the sync account name equals the
        // current user id, so requests go out only for the signed-in user. When sync is disabled,
        // no check is made. The same guard opens every network method below except search.
        if (as.isEnabled()) {
            if (!as.getAccountName().equals(AccountManager.getInstance().getUserId())) {
                return result;
            }
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // Every POST here uses this envelope of a "base" object and a "param" object, except
            // block uploads, which send only a "data" object.
            jsonObject.put("base", buildBaseJson(as.getSyncAccount()));
            JSONObject jobParam = new JSONObject();
            jobParam.put("local_version", as.getLocalVersion());
            jsonObject.put("param", jobParam);

            String url = getVersionUrl(as.getSyncAccount());
            Logger.logDebug(LOG_TAG, "curl -d '" + jsonObject.toString() + "'" + " '" + url + "'");
            Response resp = HttpClient.post(
                    url,
                    "application/json",
                    jsonObject.toString()
            );
            try {
                // A null response or body leaves the result at CODE_NO_RESPONSE. Reading the body
                // can throw IOException, which also ends in CODE_NO_RESPONSE.
                if (resp != null && resp.body() != null) {
                    String body = resp.body().string();
                    Logger.logDebug(LOG_TAG, "getServerVersion response body : " + body);
                    parseVersionResponse(body, result);
                    Logger.logDebug(LOG_TAG, "getServerVersion result : " + result.toString());
                } else {
                    result.setRetCode(SyncResult.CODE_NO_RESPONSE);
                }
            } catch (IOException e) {
                e.printStackTrace();
                result.setRetCode(SyncResult.CODE_NO_RESPONSE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.setRetCode(SyncResult.CODE_NO_RESPONSE);
        }

        return result;
    }

    /**
     * Requests a page of 100 metadata entries with summaries, relative to the local version. The
     * reply's "more" flag and "cur_ver" are copied into result alongside the notes.
     */
    public static MetaListResult fetchMetas(AbstractSync as) {
        MetaListResult result = new MetaListResult();
        result.setRetCode(SyncResult.CODE_NO_RESPONSE);
        if (as.isEnabled()) {
            if (!as.getAccountName().equals(AccountManager.getInstance().getUserId())) {
                return result;
            }
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("base", buildBaseJson(as.getSyncAccount()));

            JSONObject jobParam = new JSONObject();
            jobParam.put("local_version", as.getLocalVersion());
            // A local version of 0 asks the server to exclude deleted entries; any other local
            // version asks for them as well.
            if (as.getLocalVersion() == 0) {
                jobParam.put("include_del", false);
            } else {
                jobParam.put("include_del", true);
            }
            jobParam.put("include_summary", true);
            jobParam.put("count", 100);

            jsonObject.put("param", jobParam);

            String url = metasUrl(as.getSyncAccount());
            Logger.logDebug(LOG_TAG, "curl -d '" + jsonObject.toString() + "'" + " '" + url + "'");
            Response resp = HttpClient.post(
                    url,
                    "application/json",
                    jsonObject.toString()
            );

            try {
                if (resp != null && resp.body() != null) {
                    String body = resp.body().string();
                    Logger.logDebug(LOG_TAG, "response body : " + body);
                    // parseMetasResponse throws JSONException on a malformed body, and the outer
                    // catch only prints it. The result then keeps CODE_NO_RESPONSE if parsing
                    // failed before applyRetCode ran, or the server's code if it failed later.
                    parseMetasResponse(body, result);

                } else {
                    result.setRetCode(SyncResult.CODE_NO_RESPONSE);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Fetches metadata for one note: the note's own version goes out as local_version together
     * with its uuid. parseMetaResponse then stores the returned entry as the single note of
     * result.
     */
    public static MetaListResult fetchMeta(AbstractSync as, Note note) {
        MetaListResult result = new MetaListResult();
        result.setRetCode(SyncResult.CODE_NO_RESPONSE);
        if (as.isEnabled()) {
            if (!as.getAccountName().equals(AccountManager.getInstance().getUserId())) {
                return result;
            }
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("base", buildBaseJson(as.getSyncAccount()));

            JSONObject jobParam = new JSONObject();
            jobParam.put("local_version", note.version);
            jobParam.put("uuid", note.id);

            jsonObject.put("param", jobParam);

            String url = metaUrl(as.getSyncAccount());
            Logger.logDebug(LOG_TAG, "curl -d '" + jsonObject.toString() + "'" + " '" + url + "'");
            Response resp = HttpClient.post(
                    url,
                    "application/json",
                    jsonObject.toString()
            );
            try {
                if (resp != null && resp.body() != null) {
                    String body = resp.body().string();
                    Logger.logDebug(LOG_TAG, "response body : " + body);
                    parseMetaResponse(body, result);

                } else {
                    result.setRetCode(SyncResult.CODE_NO_RESPONSE);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Registers a new note's metadata. The entry built by noteToJson may clear the note's hash and
     * sizes, so the Note passed in can be changed by this call. The reply's uuid and rv or version
     * land in result.
     */
    public static NoteUploadResult createMeta(Note note, AbstractSync as) {
        NoteUploadResult result = new NoteUploadResult();
        result.setRetCode(SyncResult.CODE_NO_RESPONSE);

        if (as.isEnabled()) {
            if (!as.getAccountName().equals(AccountManager.getInstance().getUserId())) {
                return result;
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("base", buildBaseJson(as.getSyncAccount()));

            JSONObject jobParam = new JSONObject();
            jobParam.put("local_version", as.getLocalVersion());
            jobParam.put("entry", noteToJson(note, as.getAccountName()));
            jsonObject.put("param", jobParam);

            String url = createUrl(as.getSyncAccount());
            Logger.logDebug(LOG_TAG, "curl -d '" + jsonObject.toString() + "'" + " '" + url + "'");
            Response resp = HttpClient.post(
                    url,
                    "application/json",
                    jsonObject.toString()
            );
            try {
                if (resp != null && resp.body() != null) {
                    String body = resp.body().string();
                    Logger.logDebug(LOG_TAG, "response body : " + body);
                    parseVersionResponse(body, result);
                    Logger.logDebug(LOG_TAG, "createMeta:" + result.toString());

                } else {
                    result.setRetCode(SyncResult.CODE_NO_RESPONSE);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same request shape as createMeta, posted to the modify endpoint. When the response or its
     * body is null, result keeps the CODE_NO_RESPONSE it was given at the start.
     */
    public static NoteUploadResult modifyMeta(Note note, AbstractSync as) {
        NoteUploadResult result = new NoteUploadResult();
        result.setRetCode(SyncResult.CODE_NO_RESPONSE);

        if (as.isEnabled()) {
            if (!as.getAccountName().equals(AccountManager.getInstance().getUserId())) {
                return result;
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("base", buildBaseJson(as.getSyncAccount()));

            JSONObject jobParam = new JSONObject();
            jobParam.put("local_version", as.getLocalVersion());
            jobParam.put("entry", noteToJson(note, as.getAccountName()));
            jsonObject.put("param", jobParam);

            String url = modifyUrl(as.getSyncAccount());
            Logger.logDebug(LOG_TAG, "curl -d '" + jsonObject.toString() + "'" + " '" + url + "'");

            Response resp = HttpClient.post(
                    url,
                    "application/json",
                    jsonObject.toString()
            );

            try {
                if (resp != null && resp.body() != null) {
                    String body = resp.body().string();
                    Logger.logDebug(LOG_TAG, "response body : " + body);
                    parseVersionResponse(body, result);
                    Logger.logDebug(LOG_TAG, "modifyMeta:" + result.toString());

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }

        return result;
    }

    /**
     * Deletes by uuid, with the note's version sent as "rv". No entry is built, so noteToJson does
     * not run and the note is left unchanged.
     */
    public static NoteUploadResult deleteMeta(Note note, AbstractSync as) {
        NoteUploadResult result = new NoteUploadResult();
        result.setRetCode(SyncResult.CODE_NO_RESPONSE);

        if (as.isEnabled()) {
            if (!as.getAccountName().equals(AccountManager.getInstance().getUserId())) {
                return result;
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("base", buildBaseJson(as.getSyncAccount()));

            JSONObject jobParam = new JSONObject();
            jobParam.put("local_version", as.getLocalVersion());
            jobParam.put("uuid", note.id);
            jobParam.put("rv", note.version);

            jsonObject.put("param", jobParam);

            String url = deleteUrl(as.getSyncAccount());
            Logger.logDebug(LOG_TAG, "curl -d '" + jsonObject.toString() + "'" + " '" + url + "'");
            Response resp = HttpClient.post(
                    url,
                    "application/json",
                    jsonObject.toString()
            );

            try {
                if (resp != null && resp.body() != null) {
                    String body = resp.body().string();
                    Logger.logDebug(LOG_TAG, "response body : " + body);
                    parseVersionResponse(body, result);
                    Logger.logDebug(LOG_TAG, "delete:" + result.toString());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Opens an upload session for a note body. The returned UploadResult carries the remote id and
     * max block size that uploadBlocks and endUpload read, so it is the object to pass on to them.
     */
    public static UploadResult preUpload(Note note, AbstractSync as) {
        String url;
        UploadResult uploadResult = new UploadResult();
        uploadResult.setRetCode(SyncResult.CODE_NO_RESPONSE);

        if (as.isEnabled()) {
            if (!as.getAccountName().equals(AccountManager.getInstance().getUserId())) {
                return uploadResult;
            }
        }

        try {
            url = preUploadUrl(as.getSyncAccount());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("base", buildBaseJson(as.getSyncAccount()));

            JSONObject jobParam = new JSONObject();
            jobParam.put("local_version", as.getLocalVersion());
            // opType 1 is sent as mode "add"; every other opType is sent as "update".
            if (note.opType == 1) {
                jobParam.put("mode", "add");
            } else {
                jobParam.put("mode", "update");
            }

            jobParam.put("entry", noteToJson(note, as.getAccountName()));
            jsonObject.put("param", jobParam);

            Logger.logDebug(LOG_TAG, "curl -d '" + jsonObject.toString() + "'" + " '" + url + "'");
            Response resp = HttpClient.post(url,
                    "application/json",
                    jsonObject.toString());

            try {
                if (resp != null && resp.body() != null) {
                    String body = resp.body().string();
                    Logger.logDebug(LOG_TAG, "response body : " + body);
                    // The parsed reply replaces uploadResult entirely, so its retcode comes from
                    // the server. The broad catch below means any exception while building or
                    // sending the request leaves CODE_NO_RESPONSE.
                    uploadResult = parseUploadResponse(body);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uploadResult;

    }

    /**
     * Sends data in consecutive blocks sized by rsp.getMaxBlockSize(). rsp is expected to be the
     * preUpload result, so that its remote id names the session and its max block size is
     * positive. Each block travels as {"data":{"block":...}}, with its byte range in the URL.
     */
    public static UploadResult uploadBlocks(UploadResult rsp, AbstractSync as, byte[] data) {
        UploadResult uploadResult = new UploadResult();
        // The returned result is the parsed response of the last block that got a body. A block
        // whose request returns nothing stops the upload with -1000.
        uploadResult.setRetCode(SyncResult.CODE_NO_RESPONSE);

        if (as.isEnabled()) {
            if (!as.getAccountName().equals(AccountManager.getInstance().getUserId())) {
                return uploadResult;
            }
        }

        // Empty data sends nothing and returns CODE_NO_RESPONSE, because the loop breaks before
        // the first request.
        long total = data.length;
        long startPos = 0;

        while (true) {
            long blockSize = 0;
            long endPos = 0;
            // The loop stops once startPos has passed the last index, total - 1. End positions are
            // exclusive in this method.
            if (total - 1 < 0 || total - 1 - startPos < 0) {
                break;
            }

            // With total 10 and max block size 4, the blocks are [0,4), [4,8) and [8,10). At
            // startPos 8, only 9 - 8 = 1 remains, which is under 4, so endPos becomes total and
            // the last block is 2 bytes. With total 5 the blocks are [0,4) and [4,5).
            if (total - 1 - startPos >= rsp.getMaxBlockSize()) {
                endPos = startPos + rsp.getMaxBlockSize();
            } else {
                endPos = total;
            }
            blockSize = endPos - startPos;
            // offset holds the next start, which is endPos itself because ends are exclusive.
            long offset = endPos;

            Logger.logInfo(LOG_TAG, "start:" + startPos + "; end : " + endPos + "; offset: " + offset);

            JSONObject jsonObject = new JSONObject();
            JSONObject jobData = new JSONObject();

            // Casting to int is within range because start and size never exceed data.length.
            byte[] block = new byte[(int) blockSize];
            System.arraycopy(data, (int) startPos, block, 0, (int) blockSize);
            try {
                // Each block is compressed on its own before Base64, and downloadFile undoes the
                // steps in reverse order per block. A compression failure ends the upload with
                // CODE_NO_RESPONSE; blocks already posted are not recalled.
                block = FileUtils.compress(block);
            } catch (Exception e) {
                e.printStackTrace();
                uploadResult.setRetCode(SyncResult.CODE_NO_RESPONSE);
                return uploadResult;
            }
            // Base64 output is ASCII, so turning it into a String with the default charset does
            // not alter it.
            block = CryptoUtils.encodeBase64(block);
            try {
                jobData.put("block", new String(block));
                // The logged md5 is of the Base64 text, not of the raw or compressed bytes.
                Logger.logDebug(LOG_TAG, "md5:" + CryptoUtils.md5(block));
                jsonObject.put("data", jobData);
            } catch (JSONException e) {
                // A JSONException here is only printed, and the block request is still posted.
                e.printStackTrace();
            }


            String url = upBlockUrl(
                    as.getSyncAccount(),
                    rsp.getRemoteId(), startPos, endPos);
            Logger.logDebug(LOG_TAG, "curl -d '" + jsonObject.toString() + "'" + " '" + url + "'");

            Response resp = HttpClient.post(url,
                    "application/json",
                    jsonObject.toString());


            try {
                if (resp != null && resp.body() != null) {
                    String body = resp.body().string();
                    uploadResult = parseUploadResponse(body);
                    Logger.logInfo(LOG_TAG, "response body : " + body);
                } else {
                    uploadResult.setRetCode(SyncResult.CODE_NO_RESPONSE);
                    return uploadResult;
                }
            } catch (IOException e) {
                e.printStackTrace();
                uploadResult.setRetCode(SyncResult.CODE_NO_RESPONSE);
                return uploadResult;
            }
            // Advancing to offset makes the next block start right after the last byte sent.
            startPos = offset;
        }

        return uploadResult;
    }

    /**
     * Closes the upload session named by rsp's remote id with a plain GET and no JSON body. It
     * follows uploadBlocks in the upload sequence.
     */
    public static UploadResult endUpload(UploadResult rsp, AbstractSync as) {
        UploadResult uploadResult = new UploadResult();
        uploadResult.setRetCode(SyncResult.CODE_NO_RESPONSE);

        if (as.isEnabled()) {
            if (!as.getAccountName().equals(AccountManager.getInstance().getUserId())) {
                return uploadResult;
            }
        }

        String url = endUploadUrl(as.getSyncAccount(), rsp.getRemoteId());
        Logger.logDebug(LOG_TAG, "curl -d '" + url + "'");
        Response resp = HttpClient.get(url);
        try {
            if (resp != null && resp.body() != null) {
                String body = resp.body().string();
                uploadResult = parseUploadResponse(body);
                Logger.logDebug(LOG_TAG, "response body : " + body);
            }
        } catch (IOException e) {
            e.printStackTrace();
            uploadResult.setRetCode(SyncResult.CODE_NO_RESPONSE);
        }

        return uploadResult;
    }

    /**
     * Opens a download session for the note's uuid at its version. The result's entry (with its
     * fileSize), remote id and max block size are the values downloadFile reads.
     */
    public static UploadResult preDownload(Note note, AbstractSync as) {
        String url;
        UploadResult uploadResult = new UploadResult();
        uploadResult.setRetCode(SyncResult.CODE_NO_RESPONSE);

        if (as.isEnabled()) {
            if (!as.getAccountName().equals(AccountManager.getInstance().getUserId())) {
                return uploadResult;
            }
        }

        url = preDownloadUrl(as.getSyncAccount());
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("base", buildBaseJson(as.getSyncAccount()));

            JSONObject jobParam = new JSONObject();
            jobParam.put("local_version", as.getLocalVersion());
            jobParam.put("uuid", note.id);
            jobParam.put("rv", note.version);
            jsonObject.put("param", jobParam);

            Logger.logDebug(LOG_TAG, "curl -d '" + jsonObject.toString() + "'" + " '" + url + "'");
            Response resp = HttpClient.post(url,
                    "application/json",
                    jsonObject.toString());

            try {
                if (resp != null && resp.body() != null) {
                    String body = resp.body().string();
                    Logger.logInfo(LOG_TAG, "response body : " + body);
                    uploadResult = parseUploadResponse(body);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return uploadResult;
    }

    /**
     * Writes the downloaded body to fileName by requesting inclusive byte ranges in order and
     * appending each decoded, decompressed block. uploadResult must be the preDownload result with
     * a non-null entry. On success the returned value is the last block's parsed reply. On any
     * failure it carries CODE_NO_RESPONSE, and the file keeps the blocks written before the
     * failure.
     */
    public static UploadResult downloadFile(UploadResult uploadResult,
                                            AbstractSync as, String fileName) {
        UploadResult us = new UploadResult();
        us.setRetCode(SyncResult.CODE_NO_RESPONSE);
        Logger.logDebug(LOG_TAG, "download:" + fileName);

        if (as.isEnabled()) {
            if (!as.getAccountName().equals(AccountManager.getInstance().getUserId())) {
                return us;
            }
        }

        OutputStream fos = null;
        try {
            // Any existing file is deleted first, so the new body is never appended to earlier
            // content.
            File note = new File(fileName);
            if (note.exists()) {
                note.delete();
            }
            note.createNewFile();
            fos = new FileOutputStream(note);

            // The size to fetch is the entry's fileSize from preDownload. A size of 0 leaves an
            // empty file and returns CODE_NO_RESPONSE, because no block reply ever replaces us.
            long total = uploadResult.getEntry().fileSize;
            long startPos = 0;
            while (true) {
                long endPos = 0;
                long offset = 0;
                if (total - 1 < 0 || total - 1 - startPos < 0) {
                    break;
                }
                // block ends are inclusive when downloading
                if (total - 1 - startPos >= uploadResult.getMaxBlockSize()) {
                    // With total 10 and max block size 4, the first request is 0 to 4 and the next
                    // starts at 5. At startPos 5, 9 - 5 = 4 is not under 4, so it asks for 5 to 9,
                    // and then startPos 10 ends the loop. With total 3, a single request covers 0
                    // to 2.
                    endPos = startPos + uploadResult.getMaxBlockSize();
                } else {
                    endPos = total - 1;
                }
                // Because ends are inclusive, the next start is one past endPos.
                offset = endPos + 1;

                Logger.logInfo(LOG_TAG, "start:" + startPos + "; end : " + endPos + "; offset: " + offset);
                String url = downBlockUrl(as.getSyncAccount(), uploadResult.getRemoteId(), startPos, endPos);
                Logger.logDebug(LOG_TAG, "curl -d '" + url + "'");

                Response resp = HttpClient.get(url);
                // A block whose request fails or whose body has no "block" stops the download
                // with -1000.
                try {
                    if (resp != null && resp.body() != null) {
                        us = parseUploadResponse(resp.body().string());

                        // The block is Base64 text of compressed bytes, the reverse of
                        // uploadBlocks' encoding, so decoding comes before decompression.
                        if (!TextUtils.isEmpty(us.getBlock())) {
                            byte[] decode = CryptoUtils.decodeBase64(us.getBlock().getBytes());
                            try {
                                decode = FileUtils.decompress(decode);
                            } catch (Exception e) {
                                e.printStackTrace();
                                us.setRetCode(SyncResult.CODE_NO_RESPONSE);
                                return us;
                            }
                            // Each block is written as soon as it is decoded, so the whole body is
                            // never held in memory at once.
                            fos.write(decode);
                            Logger.logInfo(LOG_TAG, "response message : "
                                    + resp.message());
                        } else {
                            us.setRetCode(SyncResult.CODE_NO_RESPONSE);
                            return us;
                        }

                    } else {
                        us.setRetCode(SyncResult.CODE_NO_RESPONSE);
                        return us;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.logInfo(LOG_TAG, "response body : null");
                    us.setRetCode(SyncResult.CODE_NO_RESPONSE);
                    return us;
                }
                startPos = offset;
            }

        } catch (IOException e) {
            e.printStackTrace();
            us.setRetCode(SyncResult.CODE_NO_RESPONSE);
        } finally {
            // The stream is closed on every path, including the early returns inside the loop,
            // since they all sit inside this try.
            FileUtils.closeQuietly(fos);
        }

        return us;
    }

    /**
     * Closes the download session by remote id with a GET. A failed body read is only printed, and
     * the result stays CODE_NO_RESPONSE.
     */
    public static UploadResult endDownload(UploadResult uploadResult, AbstractSync as) {
        UploadResult urs = new UploadResult();
        urs.setRetCode(SyncResult.CODE_NO_RESPONSE);

        if (as.isEnabled()) {
            if (!as.getAccountName().equals(AccountManager.getInstance().getUserId())) {
                return urs;
            }
        }

        String url = endDownloadUrl(as.getSyncAccount(), uploadResult.getRemoteId());
        Logger.logDebug(LOG_TAG, "curl -d '" + url + "'");

        Response resp = HttpClient.get(url);
        try {
            if (resp != null && resp.body() != null) {
                String body = resp.body().string();
                urs = parseUploadResponse(body);
                Logger.logInfo(LOG_TAG, "response body : " + body);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return urs;
    }

    /**
     * Runs a server-side keyword search, sending only the account's base parameters and "q", with
     * no account guard. Matches come back as notes in a MetaListResult returned under the
     * SyncResult type, so a caller must cast it to reach them.
     */
    public static SyncResult search(String keyword, AccountInfo ai) {
        MetaListResult result = new MetaListResult();
        result.setRetCode(SyncResult.CODE_NO_RESPONSE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("base", buildBaseJson(ai));

            JSONObject jobParam = new JSONObject();
            jobParam.put("q", keyword);
            jsonObject.put("param", jobParam);

            String url = searchUrl(ai);
            Logger.logDebug(LOG_TAG, "curl -d '" + jsonObject.toString() + "'" + " '" + url + "'");
            Response resp = HttpClient.post(
                    url,
                    "application/json",
                    jsonObject.toString()
            );
            try {
                if (resp != null && resp.body() != null) {
                    String body = resp.body().string();
                    Logger.logDebug(LOG_TAG, "search response body : " + body);
                    parseMetasResponse(body, result);
                    Logger.logDebug(LOG_TAG, "search result : " + result.toString());
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds a fresh UploadResult from a reply. applyRetCode sets the retcode from the top level,
     * then each optional field under "data" is copied only when present. A JSONException inside
     * "data" keeps the fields read before it, while a body that is not JSON at all yields
     * CODE_NO_RESPONSE.
     */
    private static UploadResult parseUploadResponse(String body) {
        Logger.logDebug(LOG_TAG, "parseUploadJson: " + body);
        UploadResult uploadResult = new UploadResult();
        try {
            JSONObject jsonObj = new JSONObject(body);
            SyncUtils.applyRetCode(jsonObj, uploadResult);
            if (jsonObj.has("data")) {
                try {
                    JSONObject data = (JSONObject) jsonObj.get("data");
                    if (data.has("uuid")) {
                        uploadResult.setRemoteId(data.getString("uuid"));
                    }

                    if (data.has("rv")) {
                        uploadResult.setVersion(data.getInt("rv"));

                    }
                    if (data.has("session_id")) {
                        uploadResult.setSessionId(data.getString("session_id"));
                    }

                    if (data.has("max_block_size")) {
                        uploadResult.setMaxBlockSize(data.getInt("max_block_size"));
                    }

                    if (data.has("entry")) {
                        // The entry goes through jsonToNote, the same mapping used for metadata
                        // lists, and its fileSize is what downloadFile later reads.
                        Note entry = jsonToNote(data.getJSONObject("entry"));
                        uploadResult.setEntry(entry);
                    }
                    if (data.has("block")) {
                        uploadResult.setBlock(data.getString("block"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            uploadResult.setRetCode(SyncResult.CODE_NO_RESPONSE);
        }
        return uploadResult;
    }

    /**
     * Fills the caller's result in place and also returns it. "rv" is read before "version", so
     * when a reply carries both, "version" wins: rv 7 and version 12 leave a version of 12.
     */
    private static NoteUploadResult parseVersionResponse(String body, NoteUploadResult result) {
        try {
            JSONObject jsonObj = new JSONObject(body);
            SyncUtils.applyRetCode(jsonObj, result);
            if (jsonObj.has("data")) {
                JSONObject data = (JSONObject) jsonObj.get("data");
                if (data.has("uuid")) {
                    result.setRemoteId(data.getString("uuid"));
                }

                if (data.has("rv")) {
                    result.setVersion(data.getInt("rv"));
                }
                if (data.has("version")) {
                    result.setVersion(data.getInt("version"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            result.setRetCode(SyncResult.CODE_NO_RESPONSE);
        }
        return result;
    }

    /**
     * Returns true whenever it returns normally; malformed JSON throws to the caller instead.
     * "more" and "cur_ver" are optional top-level fields, and the notes come from the "data"
     * array.
     */
    private static boolean parseMetasResponse(String body,
                                              MetaListResult metaResult) throws JSONException {
        JSONObject jsonObj = new JSONObject(body);
        SyncUtils.applyRetCode(jsonObj, metaResult);

        if (jsonObj.has("more")) {
            metaResult.setMore(jsonObj.getBoolean("more"));
        }

        if (jsonObj.has("cur_ver")) {
            metaResult.setCurVersion(jsonObj.getInt("cur_ver"));
        }

        // The initial capacity matches the count of 100 that fetchMetas requests; the list still
        // grows if more arrive.
        List<Note> notes = new ArrayList<Note>(100);

        if (jsonObj.has("data")) {
            JSONArray datas = jsonObj.getJSONArray("data");
            for (int i = 0; i < datas.length(); i++) {
                try {
                    Note note = jsonToNote(datas.getJSONObject(i));
                    if (note != null) {
                        notes.add(note);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Logger.logDebug(LOG_TAG, "note size:" + notes.size() + " meta size:" + datas.length());

            // The list is stored only when every element converted. With 3 entries of which one is
            // not an object, notes holds 2, so setNotes is not called and the result's notes stay
            // as they were.
            if (notes.size() == datas.length()) {
                metaResult.setNotes(notes);
            }
        }

        return true;

    }


    /**
     * Reads a single note from a "data" object. A "data" value that is not an object is printed
     * and leaves the note unset, while a malformed body throws to the caller.
     */
    private static boolean parseMetaResponse(String body,
                                             MetaListResult metaResult) throws JSONException {
        JSONObject jsonObj = new JSONObject(body);
        SyncUtils.applyRetCode(jsonObj, metaResult);

        if (jsonObj.has("data")) {
            try {
                JSONObject data = jsonObj.getJSONObject("data");
                metaResult.setNote(jsonToNote(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Serializes a note into the entry shape used by create, modify and pre-upload requests, with
     * short keys such as "fn" for the title and "ft" for the file type. A JSONException is printed
     * and rethrown, so the caller's catch handles it.
     */
    public static JSONObject noteToJson(Note note, String userId) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("rv", note.version);
            jsonObject.put("uuid", note.id);
            jsonObject.put("pid", note.parentId);
            jsonObject.put("fn", note.title);

            // This branch applies to file type 1 when bit 0 of syncFlags is set (syncFlags 3
            // qualifies, since 3 & 1 is 1) and no content body is stored for this user. The entry
            // then reports an empty hash and zero sizes, and the Note itself is updated to the
            // same values.
            if (note.fileType == 1
                    && ((note.syncFlags & 1) > 0)
                    && !NoteContentManager.getInstance().hasContentBody(userId, note.id)) {
                jsonObject.put("fh", "");
                jsonObject.put("fs", 0);
                jsonObject.put("ns", 0);
                note.fileHash = "";
                note.fileSize = 0;
                note.noteSize = 0;
            } else {
                jsonObject.put("fh", note.fileHash);
                jsonObject.put("fs", note.fileSize);
                jsonObject.put("ns", note.noteSize);
            }

            jsonObject.put("ft", note.fileType);
            jsonObject.put("et", note.entryType);
            jsonObject.put("op", note.opType);
            jsonObject.put("sum", note.summary);
            jsonObject.put("ct", note.createTime);
            jsonObject.put("mt", note.updateTime);
            jsonObject.put("pltc", note.createPlatform);
            jsonObject.put("pltm", note.modifyPlatform);

            // Resource ids are gathered from the note's content only for file type 1 with an entry
            // type other than 9; every other note sends an empty "rl" array.
            if (note.fileType == 1 && note.entryType != 9) {
                jsonObject.put("rl", buildResourceIds(note.id, userId));
            } else {
                jsonObject.put("rl", new JSONArray());
            }
            jsonObject.put("extend", extendToJson(note));
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return jsonObject;
    }

    /**
     * Builds a Note from a server entry, copying each key only when present, so absent keys keep
     * what new Note() set. It never returns null: a JSONException stops reading and returns the
     * note with the fields read so far.
     */
    public static Note jsonToNote(JSONObject jsonObject) {
        Note note = new Note();
        try {
            if (jsonObject.has("rv")) {
                note.version = jsonObject.getInt("rv");
            }

            if (jsonObject.has("uuid")) {
                note.id = jsonObject.getString("uuid");
            }

            if (jsonObject.has("op")) {
                note.opType = jsonObject.getInt("op");
            }

            if (jsonObject.has("pid")) {
                note.parentId = jsonObject.getString("pid");
            }

            if (jsonObject.has("fn")) {
                note.title = jsonObject.getString("fn");
            }

            if (jsonObject.has("fh")) {
                // A JSON null hash is stored as an empty string.
                if (jsonObject.isNull("fh")) {
                    note.fileHash = "";
                } else {
                    note.fileHash = jsonObject.getString("fh");
                }

            }

            if (jsonObject.has("ft")) {
                note.fileType = jsonObject.getInt("ft");
            }

            if (jsonObject.has("et")) {
                note.entryType = jsonObject.getInt("et");
            }

            if (jsonObject.has("fs")) {
                note.fileSize = jsonObject.getLong("fs");
            }

            if (jsonObject.has("ns")) {
                note.noteSize = jsonObject.getLong("ns");
            }

            if (jsonObject.has("sum")) {
                if (jsonObject.isNull("sum")) {
                    note.summary = "";
                } else {
                    note.summary = jsonObject.getString("sum");
                }
            }

            if (jsonObject.has("ct")) {
                note.createTime = jsonObject.getLong("ct");
            }

            // "ct" is read before "mt", so an update time of 0 can fall back to the creation time:
            // ct 1000 with mt 0 gives an updateTime of 1000.
            if (jsonObject.has("mt")) {

                note.updateTime = jsonObject.getLong("mt");
                if (note.updateTime == 0)
                    note.updateTime = note.createTime;
            }

            if (jsonObject.has("pltc")) {
                note.createPlatform = jsonObject.getInt("pltc");
            }
            if (jsonObject.has("pltm")) {
                note.modifyPlatform = jsonObject.getInt("pltm");
            }

            if (jsonObject.has("extend")) {

                // isNull is also true when a key is missing, so each absent extend field gets its
                // fallback: "" for text, 0 for the open type and visit count, and updateTime for
                // the visit time. That last fallback relies on "mt" having been read above. An
                // "extend" value that is not an object throws here and ends reading.
                JSONObject jobExtend = jsonObject.getJSONObject("extend");
                if (jobExtend.isNull("lid")) {
                    note.lid = "";
                } else {
                    note.lid = jobExtend.getString("lid");
                }

                if (jobExtend.isNull("url")) {
                    note.url = "";
                } else {
                    note.url = jobExtend.getString("url");
                }

                if (jobExtend.isNull("tu")) {
                    note.thumbUrl = "";
                } else {
                    note.thumbUrl = jobExtend.getString("tu");
                }

                if (jobExtend.isNull("ot")) {
                    note.openType = 0;
                } else {
                    note.openType = jobExtend.getInt("ot");
                }

                if (jobExtend.isNull("vt")) {
                    note.visitTime = note.updateTime;
                } else {
                    note.visitTime = jobExtend.getLong("vt");
                }

                if (jobExtend.isNull("vc")) {
                    note.visitCount = 0;
                } else {
                    note.visitCount = jobExtend.getInt("vc");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return note;
    }

    /**
     * Writes the extend fields lid, ot, url and tu along with a fixed "ver" of 1; jsonToNote reads
     * lid, ot, url and tu back.
     */
    private static JSONObject extendToJson(Note note) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("lid", note.lid);
        jsonObject.put("ot", note.openType);
        jsonObject.put("url", note.url);
        jsonObject.put("tu", note.thumbUrl);
        jsonObject.put("ver", 1);

        return jsonObject;
    }

    /**
     * Every request's "base" object comes from SyncUtils.buildRequestParams for the given account.
     */
    public static JSONObject buildBaseJson(AccountInfo ai) throws JSONException {
        return SyncUtils.buildRequestParams(ai);
    }

    /**
     * Collects the resource ids referenced in the note's stored content body for this user. Image
     * URLs are extracted, duplicates are dropped by a HashSet (so the array order need not follow
     * the content), and each qualifying URL's "MXRES" value becomes an {"id": ...} object.
     */
    public static JSONArray buildResourceIds(String id, String userId) throws JSONException {
        JSONArray jobRes = null;
        List<String> urls;
        NoteContentManager lcm = NoteContentManager.getInstance();
        NoteImageManager lim = NoteImageManager.getInstance();

        String content = lcm.getContentBodyString(userId, id);

        urls = lim.extractImageUrls(content);

        HashSet<String> resUrls = new HashSet<String>(urls);
        jobRes = new JSONArray();
        for (String url : resUrls) {
            // A URL qualifies when "MXRES" appears after its first character or when it starts
            // with "http". A URL that begins with "MXRES" rather than "http" is skipped, because
            // indexOf returns 0 there.
            if (url.indexOf("MXRES") > 0 || url.indexOf("http") == 0) {
                String resId = lim.extractStringValue(url, "MXRES");
                JSONObject jobId = new JSONObject();
                jobId.put("id", resId);
                jobRes.put(jobId);
            }
        }

        return jobRes;

    }


}

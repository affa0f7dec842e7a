/*
 * Fetches the server's XML configuration from an http(s) URL or a local file on a background
 * thread and applies each section, but only when the handler's language matches the system
 * language. Resource entries are downloaded into the files directory with per-language versions
 * kept in preferences. Configuration entries are written to preferences according to their write
 * option. Version info is stored and passed to MxVersionHandler, and remote files are downloaded,
 * checked against an MD5, and moved into place. Native libraries are fetched over Wi-Fi once the
 * parse ends. init must run before a check because the handlers, the paths and NativeLibDownloader
 * all use the stored context. Bus events mark the start of a check and each completed download.
 */
package com.mx.garralia.update;

import android.content.Context;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.GeoPermissionDialogs;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.event.UpdateEvent;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.settings.SettingsHelper;
import com.mx.garralia.update.xml.XmlConfigParser;
import com.mx.garralia.update.xml.XmlHandlerBase;
import com.mx.garralia.update.xml.XmlParseCallback;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.utils.StringUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * 更新主控制管理类
 *
 */
public class UpdateManager {
    private static final String LOGTAG = "UpdateManager";

    /**
     * Created lazily by getInstance; init must be called on it before any check.
     */
    private static UpdateManager instance = null;
    private Context context;
    /**
     * Written by every checkServerConfig and read later by handleVersionInfo on the background
     * thread, so the value in effect when the parse reaches the version section is the one used.
     */
    private boolean background = true; // 用来解决手动检查升级时不提示升级对话框
    /**
     * Built by init; checkServerConfig skips the native library downloads while it is null.
     */
    public NativeLibDownloader nativeLibDownloader;

    /**
     * Names of the top-level sections dispatched by ServerConfigHandler.handleTag.
     */
    public static final String TAG_VERSION = "version";
    public static final String TAG_REMOTE_FILE = "remotefile";
    public static final String TAG_CONFIG = "configuration";
    public static final String TAG_NOTIFICATION = "notification";
    public static final String TAG_RESOURCE = "resource";

    public static final String UPDATED_QUICKDIAL = "quickdial";
    public static final String UPDATED_AUTO_FILL = "auto_fill";
    public static final String UPDATED_AUTO_FILL_VERSION = "auto_fill_version";

    /**
     * Subdirectory of the app data directory used for remote files whose entry has no dest_dir
     * attribute.
     */
    public static final String DEFAULT_REMOTE_FILE_NAME = "remote_file";

    /**
     * Values of a configuration entry's option attribute, compared after trimming and ignoring
     * case.
     */
    public static final String CONFIG_OPTION_WRITE_IF_NO_SET = "write-if-no-set";
    public static final String CONFIG_OPTION_WRITE_ON_FIRSTTIME = "write-on-first";

    /**
     * Prefix of all resource preference keys. For key "quickdial" it gives the path
     * "res.quickdial", the URL "res.quickdial.url", the language "res.quickdial.lang" and, for
     * language "en", the version "res.quickdial.en.ver".
     */
    private static final String RES_PREFIX = "res.";
    /**
     * Set after the first config parse that finishes without an exception; it is never cleared in
     * this class.
     */
    private static final String RES_FIRST_SUCCESS_DOWNLOAD_CONFIG = "first_success_download_config";

    private UpdateManager() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        nativeLibDownloader = new NativeLibDownloader();
    }

    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
            Logger.logDebug(LOGTAG, " firstDownloadConfig:"
                    + instance.hasSuccessDownloadConfig());

            // Registers for bus events only on the app's first use, so onNetworkChange takes
            // effect only then.
            if (AppConfig.getInstance().isFirstUse()) {
                MxBusProvider.getInstance().register(instance);
            }
        }
        return instance;
    }

    /**
     * Uses the language-specific version when the stored language matches. Otherwise
     * getResourceVersion returns -1 and the plain "res.<key>.ver" value, default 0, is used.
     * Example: server version 3 with stored "res.qd.en.ver" of 2 and language "en" gives 3 > 2, so
     * an update is needed.
     */
    private boolean needsResourceUpdate(String key, int ver, String language) {
        int oldver = getResourceVersion(key, language);
        if (oldver < 0) {
            oldver = PreferenceUtils.getPreferences(context).getInt(
                    RES_PREFIX + key + ".ver", 0);
        }

        Logger.logInfo(LOGTAG, "ver: " + ver + "  oldver: " + oldver);
        return ver > oldver;
    }

    private void saveResourceVersion(String key, int ver, String language) {
        PreferenceUtils.putInt(context, RES_PREFIX + key + "." + language + ".ver", ver);
        // Recording the language means a later check in another language gets -1 from
        // getResourceVersion and falls back to the plain version key.
        PreferenceUtils.putString(context, RES_PREFIX + key + ".lang", language);
    }

    /**
     * Returns -1 when no language is stored or it differs from the one asked for. Otherwise it
     * tries three keys in order and takes the first non-negative value; for key "qd" and "en"
     * these are "res.qd.en.ver", "res.qden.ver" and "res.qd.ver", the last defaulting to 0.
     */
    public int getResourceVersion(String key, String language) {
        int ret = -1;
        String tlang = getResourceLang(key);
        if (!TextUtils.isEmpty(tlang) && tlang.equalsIgnoreCase(language)) {
            ret = PreferenceUtils.getPreferences(context).getInt(
                    RES_PREFIX + key + "." + language + ".ver", -1);
            if (ret < 0) {
                ret = PreferenceUtils.getPreferences(context).getInt(
                        RES_PREFIX + key + language + ".ver", -1);
            }
            if (ret < 0) {
                ret = PreferenceUtils.getPreferences(context).getInt(
                        RES_PREFIX + key + ".ver", 0);
            }
        }
        return ret;
    }

    public String getResourceLang(String key) {
        return PreferenceUtils.getPreferences(context).getString(
                RES_PREFIX + key + ".lang", "");
    }

    private boolean hasSuccessDownloadConfig() {
        // Reads through AppContext rather than the context field, so getInstance can call it
        // before init has run.
        return PreferenceUtils
                .getPreferences(AppContext.getAppContext()).getBoolean(
                        RES_FIRST_SUCCESS_DOWNLOAD_CONFIG, false);
    }

    private void markDownloadConfigSuccess() {
        Logger.logDebug(LOGTAG, "setHasSuccessDownloadConfig");
        PreferenceUtils.putBoolean(
                AppContext.getAppContext(),
                RES_FIRST_SUCCESS_DOWNLOAD_CONFIG, true);
    }

    private boolean serverCheckPending = false;

    /** Code of the last update-check notice: 1 while a check runs, 2 once it is over. */
    private volatile int resultCode = 0;

    void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    /** Whether an update check is running (settings show a progress wheel then). */
    public boolean getStatus() {
        return resultCode == 1;
    }

    // a new check is skipped while one is pending, unless forced
    public void checkServerConfig(final String configUrl,
            boolean checkUpdateBackground, String language, boolean forceCheck) {
        // A call while a check is pending is dropped unless forceCheck is true; the flag is
        // cleared only by resetServerCheck.
        if (!forceCheck && serverCheckPending) {
            return;
        }

        // Posts the event for code 1 so that listeners can show a progress state.
        MxBusProvider.getInstance()
                .post(UpdateEventFactory.getInstance().createEvent(1));

        Logger.logInfo(LOGTAG, "checkServerConf: configUrl:"
                + configUrl
                + " lang:" + language + " background:"
                + checkUpdateBackground);

        background = checkUpdateBackground;
        // Built on the calling thread, so a null or empty language throws IllegalStateException
        // here, before any work is scheduled and before serverCheckPending is set.
        final ServerConfigHandler serverConfigHandler = new ServerConfigHandler(
                language);

        // The config parse and the native library downloads run one after the other in a single
        // background task, so libraries are fetched only after every section has been handled.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                parseServerXml(configUrl, serverConfigHandler);
                if (null != nativeLibDownloader) {
                    nativeLibDownloader.downloadAll();
                }
            }
        });

        serverCheckPending = true;
    }

    public void resetServerCheck() {
        serverCheckPending = false;
    }

    private void parseServerXml(String url, XmlParseCallback handler) {
        Logger.logDebug(LOGTAG, "begin HandleXml:" + url);
        XmlConfigParser xmlConfigParser = new XmlConfigParser(handler);
        if (url != null) {
            try {
                if (url.toLowerCase(Locale.getDefault()).startsWith("http://")
                        || url.toLowerCase(Locale.getDefault()).startsWith("https://")) {
                    byte[] response = HttpClient.getBytes(url);
                    if (response != null) {
                        InputStream downloadedXmlInput = new ByteArrayInputStream(
                                response);
                        xmlConfigParser.parse(downloadedXmlInput);
                        markDownloadConfigSuccess();
                    } else {
                        MxVersionHandler.getInstance().hideProgressbar();
                    }
                } else {
                    InputStream fileInput = new FileInputStream(url);
                    try {
                        xmlConfigParser.parse(fileInput);
                        markDownloadConfigSuccess();
                    } finally {
                        // The file is closed even when parse throws; the exception then reaches
                        // the catch below.
                        fileInput.close();
                    }
                }
            } catch (Exception e) {
                Logger.logVerbose("XML_RES", "error.url=" + url);
                e.printStackTrace();
                MxVersionHandler.getInstance().hideProgressbar();
            }
        }
    }

    /**
     * Receives the pull-parser events. It acts only on START_TAG events, and only while its
     * language equals the current system language ignoring case; otherwise every section of the
     * config is passed over.
     */
    class ServerConfigHandler extends XmlHandlerBase {
        private String lang;

        ServerConfigHandler(String language) {
            if (language != null && !"".equals(language)) {
                lang = language;
            } else {
                throw new IllegalStateException("language code can't be empty");
            }

        }

        @Override
        public void handleTag(XmlPullParser parser, int eventType) {
            if ((eventType == XmlPullParser.START_TAG)
                    && lang.equalsIgnoreCase(AppConfig.getSystemLanguage())) {
                String tagName = parser.getName();
                Logger.logInfo(LOGTAG, "serverConfigHandler tag = " + tagName);
                // Each section handler turns the current element into a DOM through parseDocument
                // and walks its element children. A notification section is recognised but left
                // unhandled.
                if (tagName.equals(TAG_RESOURCE)) {
                    handleResources(parser);
                } else if (tagName.equals(TAG_CONFIG)) {
                    handleConfiguration(parser);
                } else if (tagName.equals(TAG_VERSION)) {
                    handleVersionInfo(parser);
                } else if (tagName.equals(TAG_NOTIFICATION)) {
                } else if (tagName.equals(TAG_REMOTE_FILE)) {
                    handleRemoteFiles(parser);
                }
            }
        }

        private void handleRemoteFiles(XmlPullParser parser) {
            Document doc = parseDocument(parser);
            Element element = doc.getDocumentElement();
            NodeList children = element.getChildNodes();
            // 如果不是wifi网络状态或者用户没用开启云端同步功能，则不下载云端文件
            if (!NetworkUtils.isWifiConnected() || !SettingsHelper.getInstance().isMoleboxAutoSyncEnabled()) {
                return;
            }

            Logger.logInfo(LOGTAG, "begin handRemoteFile");
            // Each element child is one remote file; text and comment nodes between them are
            // skipped.
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                Element elementItem = (Element) node;
                String filename = elementItem.getAttribute("filename");
                String version = elementItem.getAttribute("version");
                String packgeUrl = elementItem.getAttribute("url");
                Logger.logInfo(LOGTAG, "remoteFileUrl:" + packgeUrl);
                String packageMd5 = elementItem.getAttribute("file_md5");
                String dest_dir;
                if (elementItem.hasAttribute("dest_dir")) {
                    dest_dir = elementItem.getAttribute("dest_dir");
                } else {
                    dest_dir = DEFAULT_REMOTE_FILE_NAME;
                }

                handleRemoteFileItem(packgeUrl, filename, version, dest_dir,
                        packageMd5);
            }

        }

        /**
         * The preference key is "filename:version", for example "rules.dat:5", and holds that
         * version once it is installed. The file is downloaded to tmp.so in the destination
         * directory, checked against file_md5, moved to its final name, recorded, and announced on
         * the bus.
         */
        private void handleRemoteFileItem(String url, String filename,
                String version, String destDir, String md5) {
            String key = filename + ":" + version;
            String localVer = PreferenceUtils.getPreferences(context).getString(
                    key, "");
            // 如果已经是最新版本不需要下载
            if (localVer.equals(version)) {
                return;
            }

            String appDirPath = "/data/data/" + context.getPackageName() + "/";
            String localDirPath = appDirPath + destDir + "/";
            String localTmpPath = localDirPath + "tmp.so";
            Logger.logInfo(LOGTAG, "handleRemoteFileItem:" + localTmpPath);
            String localPath = localDirPath + filename;
            // Canonical containment checks. For filename "../x" with the default destDir, the path
            // /data/data/pkg/remote_file/../x resolves to /data/data/pkg/x, which is outside
            // remote_file/, so the item is skipped.
            if (!isInsideDir(appDirPath, localTmpPath)
                    || !isInsideDir(localDirPath, localPath)) {
                return;
            }
            // The download result is not checked here; a failed download shows up as a missing or
            // mismatched MD5 below.
            HttpClient.downloadFile(url, localTmpPath);

            File temp = new File(localTmpPath);
            String md5local = CryptoUtils.getFileMd5(temp);
            // On a mismatch the temp file stays, nothing is recorded, and the next check tries
            // again.
            if (null == md5local || md5local.equals(md5) == false) {
                return;
            }

            FileUtils.moveFile(localTmpPath, localPath);
            PreferenceUtils.putString(context, key, version);
            // post 通知有新文件需要处理
            UpdateEvent.DownloadRemoteFile event = new UpdateEvent.DownloadRemoteFile();
            event.dest_dir = destDir;
            event.filename = filename;
            event.version = version;
            MxBusProvider.getInstance().post(event);
            Logger.logDebug(LOGTAG, "handleRemoteFileItem:" + localPath
                    + "  success");
        }

        /**
         * Only a "browser" item whose package attribute, default "com.mx.garralia", equals the
         * app's package sets url, version and autoupdate; with several such items the last one
         * wins. A "message" item gives the changelog URL.
         */
        private void handleVersionInfo(XmlPullParser parser) {
            Document doc = parseDocument(parser);
            Element element = doc.getDocumentElement();
            NodeList children = element.getChildNodes();

            String url = null;
            String version = null;
            boolean autoupdate = false;
            String changelogUrl = null;
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element item = (Element) node;
                    String nodeName = item.getAttribute("name");
                    Logger.logDebug(LOGTAG, "node=" + nodeName);
                    String packageName = "com.mx.garralia";
                    if (nodeName.equals("browser")) {
                        if (item.hasAttribute("package")) {
                            packageName = item.getAttribute("package");
                        }
                        if (!packageName
                                .equals(context.getPackageName())) {
                            continue;
                        }
                        url = item.getAttribute("url").trim();
                        version = item.getAttribute("version");

                        autoupdate = "true".equals(item
                                .getAttribute("autoupdate"));
                    }

                    if (nodeName.equals("message")) {
                        changelogUrl = item.getAttribute("url");
                    }
                }
            }

            // No matching browser item: a manual check shows the "latest version" message on the
            // main thread.
            if (url == null) {
                AppContext.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!background) {
                            GeoPermissionDialogs
                                    .getInstance()
                                    .showNewVersionMessage(
                                            context,
                                            context.getResources()
                                                    .getString(
                                                            R.string.new_version_message));
                        }
                        MxVersionHandler.getInstance().hideProgressbar();
                    }
                });
            } else {
                // An empty or non-numeric version attribute makes parseInt throw
                // NumberFormatException.
                int ver = Integer.parseInt(version);
                Logger.logInfo(LOGTAG, "handVersionUpdate -- ver:" + ver);
                PreferenceUtils.putInt(context, "new_version", ver);
                PreferenceUtils.putString(context, "new_version_url", url);

                // The changelog is fetched synchronously on this background thread and stored even
                // when the version is not newer.
                final String changelog = HttpClient.getString(changelogUrl);
                PreferenceUtils.putString(context, "new_version_changelog", changelog);
                // A background check goes to the automatic path with the server's autoupdate
                // value; a manual check goes to the manual path, which shows the dialog.
                if (ver > AppConfig.versionCode) {
                    if (background) {
                        boolean autoUpdate = autoupdate;
                        Logger.logInfo(LOGTAG, "send action after five second");
                        MxVersionHandler.getInstance().handleVersionCheck(true, ver, url, changelog, false, autoUpdate);
                    } else if (!background) {
                        MxVersionHandler.getInstance().handleVersionCheck(true, ver, url, changelog, true, false);
                    }
                } else {
                    // Not newer: a manual check gets the "latest version" message through
                    // handleVersionCheck with false.
                    if (!background) {
                        MxVersionHandler.getInstance().handleVersionCheck(false, ver, url, changelog, true, false);
                    } else {
                        MxVersionHandler.getInstance().hideProgressbar();
                    }

                }

                // Clears the progress state in every branch; an extra call just posts the end
                // event again.
                MxVersionHandler.getInstance().hideProgressbar();

            }

        }

        /**
         * Each element child gives a key, a value and an option, and a missing attribute reads as
         * an empty string. An empty or unknown option falls through to the final branch, which
         * always overwrites.
         */
        private void handleConfiguration(XmlPullParser parser) {
            Document doc = XmlHandlerBase.parseDocument(parser);
            Element element = doc.getDocumentElement();
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element item = (Element) node;
                    String key = item.getAttribute("key");
                    String value = item.getAttribute("value");
                    String option = item.getAttribute("option");
                    Logger.logInfo(LOGTAG, "configration: key=" + key
                            + ",value=" + value + " option:" + option);
                    // 仅在写入的值为空时填入
                    if (option.trim().equalsIgnoreCase(
                            CONFIG_OPTION_WRITE_IF_NO_SET)) {
                        // The sentinel "NOVALUE" stands for an absent key. A stored value equal to
                        // it in any case, such as "novalue", would also count as unset and be
                        // overwritten.
                        String localVal = PreferenceUtils
                                .getPreferences(context)
                                .getString(key, "NOVALUE").trim();
                        if (localVal.equalsIgnoreCase("NOVALUE")) {
                            PreferenceUtils.putString(context, key, value);
                        }
                    } else if (option.trim().equalsIgnoreCase(
                            CONFIG_OPTION_WRITE_ON_FIRSTTIME)) {
                        // 仅在已成功下载过配置文件时写下数据
                        if (hasSuccessDownloadConfig()) {
                            // The success flag is set only after a parse completes, so during the
                            // very first successful download these entries are skipped and written
                            // on a later one.
                            PreferenceUtils.putString(context, key, value);
                        }
                    } else {
                        PreferenceUtils.putString(context, key, value);
                    }

                }
            }
        }

        /**
         * Each item gives a name, a version and a URL. downloadResource records the path first,
         * even if nothing is then downloaded. An item whose version is not newer and whose file
         * exists is skipped; otherwise it is downloaded again. An empty or non-numeric version
         * throws NumberFormatException.
         */
        private void handleResources(XmlPullParser parser) {
            Document doc = XmlHandlerBase.parseDocument(parser);
            Element element = doc.getDocumentElement();
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element item = (Element) node;
                    String nodeName = item.getAttribute("name");
                    String nodeVer = item.getAttribute("version");
                    String nodeUrl = item.getAttribute("url");
                    Logger.logInfo(LOGTAG, "resourceKey: " + nodeName
                            + "  version: " + nodeVer);
                    int ver = Integer.parseInt(nodeVer);
                    String localPath = downloadResource(nodeName, nodeUrl);
                    if (localPath == null) {
                        continue;
                    }
                    // Example: stored version 3, server version 3 and the file present means it is
                    // skipped. If the file is deleted, the same version 3 is downloaded again.
                    if (!needsResourceUpdate(nodeName, ver, lang) && FileUtils.fileExists(localPath)) {
                        continue;
                    } else {
                        downloadAndNotifyResource(nodeName, nodeUrl, localPath,
                                ver, lang);
                    }
                }
            }
        }
    }

    /**
     * Path recorded by downloadResource, or null if the resource was never listed.
     */
    public String getResourcePath(String key) {
        return PreferenceUtils.getPreferences(context).getString(
                RES_PREFIX + key, null);
    }

    /**
     * Downloads nothing. It builds the path from the files directory, the key and the suffix
     * StringUtils.getFileSuffix takes from the URL, then stores that path and the URL in
     * preferences. It returns null when the path resolves outside the files directory.
     */
    private String downloadResource(String key, String url) {
        String fileSuffix = StringUtils.getFileSuffix(url);
        String localPath = AppConfig.filesPath + "/" + key + fileSuffix;
        if (!isInsideDir(AppConfig.filesPath, localPath)) {
            return null;
        }
        PreferenceUtils.putString(context, RES_PREFIX + key, localPath);
        PreferenceUtils.putString(context, RES_PREFIX + key + ".url", url);
        return localPath;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The appended
     * separator keeps "/a/files2/x" from counting as inside "/a/files", and makes the base
     * directory itself count as outside. Any IOException gives false.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only a successful download saves the new version and posts the event; after a failure the
     * old version stays, so the next check retries.
     */
    private void downloadAndNotifyResource(String key, String url,
            String localPath, int ver, String lang) {
        if (HttpClient.downloadFile(url, localPath)) {
            Logger.logInfo(LOGTAG, "quick_dial resource download " + key
                    + "  :" + url + "  :" + localPath + " success");
            saveResourceVersion(key, ver, lang);
            UpdateEvent.ResDownloadComplete evenet = new UpdateEvent.ResDownloadComplete();
            evenet.resName = key;
            MxBusProvider.getInstance().post(evenet);
        }
    }

    /**
     * While no config parse has ever succeeded, a network-enabled event starts a forced background
     * check.
     */
    @Subscribe
    public void onNetworkChange(NetworkEvent event) {
        if (event.getAction().equals("com.mx.action.network.enabled")) {
            boolean firstDownloadConfig = instance.hasSuccessDownloadConfig();
            Logger.logDebug(LOGTAG, " firstDownloadConfig:"
                    + firstDownloadConfig);
            if (!firstDownloadConfig) {
                Logger.logDebug(LOGTAG,
                        "when first install and then restore the network, we need to reload the data from service");
                checkServerConfig(AppConfig.configUrl, true,
                        AppConfig.getInstance().getSystemLanguage(), true);
            }
        }
    }

    // 暂时用下面的类来下载native lib
    public class NativeLibDownloader {
        /**
         * Downloads a fixed list of native libraries into mx_so under the app data directory, each
         * file named by the MD5 hex of its URL. The same URL always maps to the same file, and an
         * existing file is not replaced.
         */
        public static final String ADBlOCK_REMOTE_URL = "https://downloads.example/so/libadblockplus-jni.so";

        /**
         * Built from the outer context, so the downloader can only be created after init has set
         * it, which init does itself.
         */
        String soDirectory;

        List<String> urls;

        NativeLibDownloader() {
            soDirectory = "/data/data/" + context.getPackageName() + "/mx_so/";
            urls = new ArrayList<String>();

            addDefaultUrls();
        }

        @DebugLog
        public String getLocalPath(String remoteUrl) {
            String localPath = buildLocalPath(remoteUrl);
            if (!FileUtils.fileExists(localPath)) {
                return null;
            }

            return localPath;
        }

        private String buildLocalPath(String remoteUrl) {
            // The MD5 hex string gives a file name of letters and digits, whatever characters the
            // URL contains.
            String fileNameOnlyLetterAndDigital = CryptoUtils.md5Hex(remoteUrl);
            return soDirectory + fileNameOnlyLetterAndDigital;
        }

        private void downloadIfMissing(String remoteUrl) {
            String dest = buildLocalPath(remoteUrl);
            boolean exist = FileUtils.fileExists(dest);
            Logger.logInfo(LOGTAG, "download file from:" + remoteUrl
                    + " , dest file:" + dest + ",download.state=" + exist);
            if (!exist) {
                HttpClient.downloadFile(remoteUrl, dest);
            }
        }

        void addDefaultUrls() {
            addUrl(ADBlOCK_REMOTE_URL);
        }

        /**
         * The list is not de-duplicated, but a duplicate URL maps to the same file, so once that
         * file exists it is not downloaded again.
         */
        public void addUrl(String remoteUrl) {
            urls.add(remoteUrl);
        }

        /**
         * Wi-Fi only; the URLs are handled one after another on the calling thread, which is the
         * config check's background task.
         */
        public void downloadAll() {
            if (!NetworkUtils.isWifiConnected()) {
                return;
            }

            Iterator<String> iter = urls.iterator();
            while (iter.hasNext()) {
                String remoteUrl = iter.next();
                downloadIfMissing(remoteUrl);
            }
        }
    }
}

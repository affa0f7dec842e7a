/*
 * Drives form autofill for a WebView: it loads field-matching patterns from a downloaded JSON
 * file, saves credentials a page posts back, and puts stored credentials into pages through
 * JavaScript. initialize registers the shared AutoFillHelper. It then either starts a background
 * download of the pattern file or reads the existing file and stores its four patterns in static
 * fields, which getSignature serves. saveFormRecord turns the page's input JSON into a FormInfo
 * and hands it to AutoFillHelper, unless the site type is the conflict type. fillForm runs the
 * page's login hook and then runFillScript. That method looks up stored data on a background
 * thread and loads the fill scripts on the UI thread of the foreground activity.
 */
package com.mx.garralia.pwdmaster.autofill;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.pwdmaster.autofill.data.AutoFillChecker;
import com.mx.garralia.pwdmaster.autofill.data.AutofillCleaner;
import com.mx.brisarex.dataurl.HttpClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoFillManager {
    private static final String TAG = "MxAutoFillManager";
    private static AutoFillManager sInstance;

    private AutoFillManager() {
    }

    /*Comment Content:if AutoFill is outdate, download file from server */
    public void initialize() {
        // Registration comes first, so the helper is set up whether or not the pattern file needs
        // downloading; reset later calls unregister.
        AutoFillHelper.getInstance().register();

    	// The first-use flag defaults to true, so a missing preference counts as a first run and
    	// forces a download.
    	boolean isFirstRun = com.mx.brisarex.utils.PreferenceUtils.getPreferences(com.mx.brisarex.utils.AppContext.getAppContext()).getBoolean("is_first_use", true);
    	// A download starts on a first run, when the server version is above the local one, or
    	// when the file is absent. In that branch the pattern fields are not filled during this
    	// call, so getSignature returns "" for them until a later initialize reads the file.
    	if (isFirstRun || isSignatureOutdated() || !com.mx.brisarex.utils.FileUtils.fileExists(SIGNATURE_FILE_NAME)) {
    		downloadSignatureFile();
    	}else if (com.mx.brisarex.utils.FileUtils.fileExists(SIGNATURE_FILE_NAME)) {
            com.mx.brisarex.worker.BackgroundExecutor.getInstance().execute(new Runnable() {


				@Override
				public void run() {
					// Reading the file runs on the background executor; empty content ends the
					// task and leaves the patterns as they were.
					final String fileContent = com.mx.brisarex.utils.FileUtils.readFile(SIGNATURE_FILE_NAME);
					
					if(TextUtils.isEmpty(fileContent))
						return;
					
					Runnable runnable = new Runnable() {
						
						@Override
						public void run() {
							JSONObject json;
							try {
								// Parsing and assignment happen on the UI thread. optString gives
								// "" for a missing key, so a parsed file never leaves a field
								// null, while a JSON error leaves all four unchanged.
								json = new JSONObject(fileContent);
								sUsername = json.optString(SIGNATURE_KEY_USERNAME);
		                        sNonUsername = json.optString(SIGNATURE_KEY_NONUSERNAME);
		                        sLoginButton = json.optString(SIGNATURE_KEY_LOGINBUTTON);
		                        sNonLoginButton = json.optString(SIGNATURE_KEY_NONLOGINBUTTON);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};
					
					// With no foreground activity the file content is dropped and the patterns
					// stay unset.
					Activity activity = ForegroundActivityTracker.getInstance().getActivity();
					if(activity != null)
                        com.mx.brisarex.worker.BackgroundExecutor.getInstance().runOnUiThread(activity, runnable);
				}
            	
            });
        }

    }

    /**
     * Lazy singleton created on first call; the instance has no fields of its own, since all
     * shared state is static.
     */
    public static AutoFillManager getInstance() {
        if (null == sInstance) {
            sInstance = new AutoFillManager();
        }
        return sInstance;
    }
    
    
    /*Comment Content:表单内容*/
    static class FormInfo {
        public String username;
        public String password;
        public String url;
        public String title;

        /**
         * Sets all four fields to "", so a result from parseFormInfo can be tested with
         * TextUtils.isEmpty even when parsing failed.
         */
        FormInfo() {
            username = "";
            password = "";
            url = "";
            title = "";
        }

        /**
         * Leaves url and title null.
         */
        public FormInfo(String nameName, String psw) {
            username = nameName;
            password = psw;
        }

        public FormInfo(String url, String title, String username, String password) {
            this.url = url;
            this.title = title;
            this.username = username;
            this.password = password;
        }

    }
    // input type
    private static final String USERNAME_REG = ".*name|.*email|.*tel.*";// e.g. username,a_username,
    // myUserName,Email
    private static final String PASSWORD_REG = ".*passw.*d";
    /**
     * String.matches needs the whole id or name to match, and matching is case-sensitive.
     * "username" matches the username pattern, but "user_name_field" does not, because nothing may
     * follow "name". "passwd" and "password" match the password pattern. The title pattern matches
     * only the exact text "title".
     */
    private static final String TITLE_REG = "title";
    // json
    private static final String KEY_INPUTS = "inputs";
    /**
     * Keys read by parseFormInfo from the page's form JSON; documentURI is preferred over baseURI
     * for the record's URL.
     */
    private static final String KEY_DOCUMENT_URI = "documentURI";
    private static final String KEY_BASE_URI = "baseURI";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    /**
     * Used only when the "auto_fill" preference holds no download address.
     */
    private static final String DEFAULT_SIGNATURE_FILE_URL = "http://mm.autofill.example/resource/alertwindow/auto_fill.json";
    /**
     * Local path the pattern file is downloaded to and read from.
     */
    private static final String SIGNATURE_FILE_NAME = AppConfig.autofillDir + "auto_fill.json";
    private static final String SIGNATURE_KEY_USERNAME = "username";
    private static final String SIGNATURE_KEY_NONUSERNAME = "nonusername";
    private static final String SIGNATURE_KEY_LOGINBUTTON = "loginbutton";
    private static final String SIGNATURE_KEY_NONLOGINBUTTON = "nonloginbutton";
    /**
     * Filled by initialize on the UI thread and read by getSignature; null means the pattern has
     * not been loaded.
     */
    private static String sUsername = null;
    private static String sNonUsername = null;
    private static String sLoginButton = null;
    private static String sNonLoginButton = null;
    /**
     * Codes accepted by getSignature; any other value yields "".
     */
    public static final int SIGNATURE_TYPE_USERNAME = 3;
    public static final int SIGNATURE_TYPE_NONUSERNAME = 4;
    public static final int SIGNATURE_TYPE_LOGINBUTTON = 5;
    public static final int SIGNATURE_TYPE_NONLOGINBUTTON = 6;

    /**
     * A null argument is ignored. A record is saved only if the parsed URL, password and title are
     * all non-empty; the username may be empty. Exceptions from the helper are printed and
     * swallowed, so a submit cannot crash the caller.
     */
    public void saveFormRecord(String allInputJson) {
        if (allInputJson == null) {
            return;
        }

        com.mx.brisarex.utils.Logger.logInfo(TAG, "insertOrUpdateAutoFillTable: " + allInputJson);
        FormInfo formInfo = parseFormInfo(allInputJson);
        if (!TextUtils.isEmpty(formInfo.url) && !TextUtils.isEmpty(formInfo.password)
                && !TextUtils.isEmpty(formInfo.title)) {
            try {
                // Pages classed as the conflict site type are never saved.
                if (AutoFillHelper.getInstance().getSiteType() != AutoFillHelper.SITE_TYPE_OF_CONFLICT) {
                    AutoFillHelper.getInstance().saveFormInfoToLocal(formInfo.url, formInfo.title, formInfo.username, formInfo.password);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public int getStatus() {
        return AutoFillHelper.getInstance().getSiteType();
    }

	/**
	 * The login hook runs only when the site type is not the conflict type, but the fill step
	 * below still runs for every non-empty URL.
	 */
	public void fillForm(WebView view) {
        com.mx.brisarex.utils.Logger.logInfo(TAG, "begin runAutoFillJsCode:" + "mx_login_hook()");
        if (this.getStatus() != AutoFillHelper.SITE_TYPE_OF_CONFLICT) {
            view.loadUrl("javascript:mx_login_hook()");
        }
        // An empty URL stops here, after the hook has been queued, and nothing is filled.
        String tmpUrl = view.getUrl();
        if (TextUtils.isEmpty(tmpUrl)) {
            com.mx.brisarex.utils.Logger.logInfo(TAG, "runAutoFillJsCode: url is empty");
            return;
        }
        com.mx.brisarex.utils.Logger.logInfo(TAG, "fill form url = " + tmpUrl);
        this.runFillScript(view, tmpUrl);
    }



    public void runFillScript(final WebView view, final String url){
        com.mx.brisarex.worker.BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Both lookups run off the UI thread; buildCompletionList returns null when the
                // host has no records.
                final FormInfo formInfo = AutoFillHelper.getInstance().getFormInfoFromLocal(url);
                final JSONArray jsonArray = buildCompletionList(url);

                Activity activity = ForegroundActivityTracker.getInstance().getActivity();
                // Nothing is injected without a foreground activity to post to or a stored record
                // for this URL.
                if (null == activity || formInfo == null) {
                    com.mx.brisarex.utils.Logger.logInfo(TAG, "runAutoFillJsCode: form info is not exist");
                    return;
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Both values are escaped for single-quoted JavaScript strings; a null
                        // value becomes the text null inside the script.
                        String fillurl = "javascript:mx_form_fill('" + escapeJsString(formInfo.username) + "' , '" + escapeJsString(formInfo.password) + "')";
                        com.mx.brisarex.utils.Logger.logInfo(TAG, "runAutoFillJsCode");
                        if (view != null) {
                            view.loadUrl(fillurl);
                            // String.valueOf turns a null completion list into the text "null",
                            // which is what initAutoComplete then receives.
                            view.loadUrl("javascript:initAutoComplete('" + escapeJsString(String.valueOf(jsonArray)) + "')");
                        }
                    }
                });
            }
        });
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslash added before each quote. Example: it's becomes it\'s, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public void reset() {
        AutoFillHelper.getInstance().unregister();
    }

    /*Comment Content:根据type返回用户名等字段的正则表达式*/
    public String getSignature(int type) {

        // Each case returns its loaded pattern, or breaks out to "" when that pattern is still
        // null, which is also the result for an unknown type.
        switch (type) {
            case SIGNATURE_TYPE_USERNAME:
                if (sUsername != null) {
                    return sUsername;
                }
                break;
            case SIGNATURE_TYPE_NONUSERNAME:
                if (sNonUsername != null) {
                    return sNonUsername;
                }
                break;
            case SIGNATURE_TYPE_LOGINBUTTON:
                if (sLoginButton != null) {
                    return sLoginButton;
                }
                break;

            case SIGNATURE_TYPE_NONLOGINBUTTON:
                if (sNonLoginButton != null) {
                    return sNonLoginButton;
                }
                break;
            // no default
        }
        return "";
    }
    
    /*Comment Content分析json 获取表单内容 */
    private FormInfo parseFormInfo(String formInfoJson) {
        // The fields are copied into the result only after every input has been read, so a JSON
        // error at any point returns the all-empty record from the no-argument constructor.
        FormInfo formInfo = new FormInfo();
        try {
            JSONObject extraDataObject = new JSONObject(formInfoJson);
            String documentUri = extraDataObject.optString(KEY_DOCUMENT_URI);
            String baseUri = extraDataObject.optString(KEY_BASE_URI);
            String username = "", password = "", url = "";
            String title = "";
            // url starts as "", so the baseURI fallback is used whenever documentURI is missing or
            // empty.
            if (!TextUtils.isEmpty(documentUri)) {
                url = documentUri;
            }
            if (TextUtils.isEmpty(url))
                url = baseUri;
            JSONArray inputs = extraDataObject.optJSONArray(KEY_INPUTS);
            for (int index = 0; index < inputs.length(); index++) {
                JSONObject input = (JSONObject) inputs.get(index);
                String id = input.optString(KEY_ID);
                String name = input.optString(KEY_NAME);
                String value = input.optString(KEY_VALUE);
                // Each input is tested against all three patterns, so one input can set more than
                // one field, and a later match overwrites an earlier value. Example: inputs with
                // ids "email" and then "username" leave the second input's value as the username.
                if ((!TextUtils.isEmpty(id) || !TextUtils.isEmpty(name))
                        && (id.matches(AutoFillManager.USERNAME_REG) || name.matches(AutoFillManager.USERNAME_REG))) {
                    username = value;
                }
                if ((!TextUtils.isEmpty(id) || !TextUtils.isEmpty(name))
                        && (id.matches(AutoFillManager.PASSWORD_REG) || name.matches(AutoFillManager.PASSWORD_REG))) {
                    password = value;
                }
                if ((!TextUtils.isEmpty(id) || !TextUtils.isEmpty(name))
                        && (id.matches(AutoFillManager.TITLE_REG) || name.matches(AutoFillManager.TITLE_REG))) {
                    title = value;
                }
            }
            formInfo.url = url;
            formInfo.username = username;
            formInfo.password = password;
            formInfo.title = title;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return formInfo;
    }

    private boolean isSignatureOutdated() {
        // The server version comes from the "auto_fill_version" preference as a decimal string, or
        // 0 when absent; the local version defaults to -1. Example: with neither stored, 0 > -1,
        // so the file counts as outdated; once a download stores 0 it no longer does.
        String verion = com.mx.brisarex.utils.PreferenceUtils.getPreferences(com.mx.brisarex.utils.AppContext.getAppContext()).getString("auto_fill_version", null);
        int intVersion = 0;
        if (verion != null) {
            intVersion = Integer.parseInt(verion);
        }
        int oldVersion = com.mx.brisarex.utils.PreferenceUtils.getPreferences(com.mx.brisarex.utils.AppContext.getAppContext()).getInt("auto_fill_signature_local_version", -1);
        com.mx.brisarex.utils.Logger.logInfo(TAG, String.format("resourceVer : %d, localVer : %d", intVersion, oldVersion));
        if (intVersion <= oldVersion) {
            return false;
        } else {
            return true;
        }
    }

    private void downloadSignatureFile() {

        // Read before the task is queued; the preference overrides the built-in address.
        final String signatureFileUrl = com.mx.brisarex.utils.PreferenceUtils.getPreferences(com.mx.brisarex.utils.AppContext.getAppContext()).getString("auto_fill", AutoFillManager.DEFAULT_SIGNATURE_FILE_URL);
        com.mx.brisarex.worker.BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // On success the current server version is stored as the local version, so
                // isSignatureOutdated returns false until the server version rises. A failure
                // leaves the local version unchanged.
                if (HttpClient.downloadFile(signatureFileUrl, SIGNATURE_FILE_NAME)) {
                    String version = com.mx.brisarex.utils.PreferenceUtils.getPreferences(com.mx.brisarex.utils.AppContext.getAppContext()).getString("auto_fill_version", null);
                    int intVersion = 0;
                    if (version != null) {
                        intVersion = Integer.parseInt(version);
                    }
                    com.mx.brisarex.utils.PreferenceUtils.putInt(com.mx.brisarex.utils.AppContext.getAppContext(), "auto_fill_signature_local_version", intVersion);
                    com.mx.brisarex.utils.Logger.logInfo(TAG, "download file " + signatureFileUrl + " success");
                } else {
                    com.mx.brisarex.utils.Logger.logInfo(TAG, "download file " + signatureFileUrl + " failed");
                }
            }
        });
    }

    private JSONArray buildCompletionList(String url) {
        // Records are looked up by the domain AutofillCleaner extracts from the URL, so every page
        // on that domain shares one list.
        String host= AutofillCleaner.getInstance().getDomain(url);
        List<AutoFillEntry> records = AutoFillChecker.queryByHost(host);
        if (records != null && records.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                for(int i = 0; i < records.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    String user = records.get(i).username;
                    String pwd = records.get(i).password;
                    com.mx.brisarex.utils.Logger.logInfo(TAG, "complete, username=" + user);
                    jsonObject.put("userName", user);
                    jsonObject.put("password", pwd);
                    // Each record becomes an object with userName and password keys at the
                    // record's own index; a JSON error returns null instead of a partial list.
                    jsonArray.put(i, jsonObject);
                }
                return jsonArray;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

}

/*
 * Talks to a remote news service over HTTP. It obtains and persists an access token, fetches the
 * category list, and requests signed pages of news items per channel. fetchNewsList drives the
 * flow: it refreshes the token when the stored expiry has passed, builds the body through
 * buildSignedRequest and its helper builders, posts it, and on a response code of 404 fetches a
 * new token and repeats the request once. The token and its expiry live in shared preferences,
 * written by saveToken and read by buildSignedRequest and isTokenExpired. The public methods catch
 * exceptions from the request and from parsing, and return null instead.
 */
package com.mx.garralia.homepage.news.baidu;

import android.content.SharedPreferences;

import com.mx.garralia.app.AppEnvironment;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.brisarex.base.LogUtils;
import com.mx.brisarex.base.PrefUtils;
import com.mx.brisarex.crypto.HashUtils;
import com.mx.brisarex.net.HttpHelper;
import com.mx.brisarex.time.TimeUtils;
import com.squareup.b.z;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduNewsApi {
    private static String NEWS_REQUEST_URL = "https://cpu-openapi.baidu.com/api/v2/data/list";
    
    private static String TAG = "BaiduInterfaceHelper";
    
    private static String APPSID = "YOUR_BAIDU_APPSID";
    
    private static String TOKEN_KEY = "token";
    private static String TOKEN_EXPIRATION_KEY = "token_expiration_time";
    
    private static int NOT_FOUND_CODE = 404;
    
    /**
     * Counts 404 replies across the recursive retry in fetchNewsList. It is static, so all callers
     * share it. It is reset to 0 when a reply without 404 arrives or after the single retry
     * returns.
     */
    private static int retryCount = 0;
    
    private static String BAIDU_TOKEN_URL = "https://news-proxy.vendor.example/v1/news/token?p=1";
    
    private static String BAIDU_CATEGORY_LIST_URL = "https://news-proxy.vendor.example/v1/news/category/list?v=0";
    
    /**
     * Sends a GET to the token endpoint and parses the reply as JSON. It stores the token and
     * expiry from the "data" object through saveToken, then returns the token string. It returns
     * null when there is no response, when the reply lacks "data" or "token", or when parsing
     * fails.
     */
    public static String fetchToken() {
        String result = null;
                
        try {
            JSONObject postData = new JSONObject();

            LogUtils.debug(TAG, "url = " +  BAIDU_TOKEN_URL + "\n"
                    + "requestBody = " + postData.toString());
            
            z response = HttpHelper.get(BAIDU_TOKEN_URL);
            
            if(response != null && response.h() != null){
                String responseData = response.h().f();
                
                JSONObject jsonObj = new JSONObject(responseData);
                JSONObject dataJsonObj = jsonObj.getJSONObject("data");
                // Persisting comes first because buildSignedRequest reads the token only from
                // preferences, never from this return value.
                saveToken(dataJsonObj);
                result = dataJsonObj.getString("token");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
         
        return result;
    }
    
    /**
     * GETs the category list and returns only the "data" object of the JSON reply; this is what
     * ChannelSyncer.fetchCategories hands back. It returns null with no response or when parsing
     * fails.
     */
    public static JSONObject fetchCategoryList(){
        JSONObject result = null;
        try {
            
            LogUtils.debug(TAG, "url = " +  BAIDU_CATEGORY_LIST_URL + "\n"
                    + "requestBody = " );
            
            z response = HttpHelper.get(BAIDU_CATEGORY_LIST_URL);
            
            if(response != null && response.h() != null){
                String responseData = response.h().f();
                LogUtils.debug(TAG, "response = " + responseData);
                
                JSONObject jsonObj = new JSONObject(responseData);
                result = jsonObj.getJSONObject("data");
                LogUtils.debug(TAG, "category list :" + result.toString());
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Builds the signed request body for the news list API.
     *
     * @return the request body, or null when no token is stored or building fails
     */
    private static JSONObject buildSignedRequest(ChannelItemModel channel, int pageSize, int pageIndex) {
        
        SharedPreferences prefs = PrefUtils.get(AppEnvironment.getInstance().getContext());
        // Without a stored token no body is built, and fetchNewsList then returns null without
        // posting anything.
        String token = prefs.getString(TOKEN_KEY, null);
        if(token == null){
            return null;
        }
        
        String timestamp = TimeUtils.timestamp() + "";
        // The signature input is the timestamp text, then the token, then (below) the serialized
        // data object. For example, timestamp 12345 and token abc give "12345abc" followed by the
        // data JSON, and that string is passed to HashUtils.digest.
        String signature = timestamp + token;
        
        JSONObject requestBody = new JSONObject();
        JSONObject dataJsonObj = new JSONObject();
        
        try {
            requestBody.put("timestamp", timestamp);
            requestBody.put("appsid", APPSID);
            
            dataJsonObj.put("baiduid", "");
            dataJsonObj.put("cuid","");
            dataJsonObj.put("device",buildDeviceInfo());
            dataJsonObj.put("network", buildNetworkInfo());
            dataJsonObj.put("gps", buildGpsInfo());
            dataJsonObj.put("contentParams", buildContentParams(channel, pageSize, pageIndex));
            
            // Appends the data object's JSON text, so every field must be set before this line.
            // The same object is then sent under "data".
            signature += dataJsonObj;
                        
            String sign = HashUtils.digest(signature.getBytes());
            requestBody.put("signature", sign);
            requestBody.put("data", dataJsonObj);
        } catch (JSONException e) {
           e.printStackTrace();
           requestBody = null;
        }
        
        return requestBody;
    }
    
    /**
     * Builds the paging part of the request: pageSize, pageIndex and a one-element catIds array
     * with the channel's id. It returns null if a put fails.
     */
    private static JSONObject buildContentParams(ChannelItemModel channel, int pageSize, int pageIndex){
        
        JSONObject contentParams = new JSONObject();
        JSONArray catIds = new JSONArray();
        
        try {
            contentParams.put("pageSize", pageSize);
            contentParams.put("pageIndex", pageIndex);
            // channel must be non-null. A NullPointerException here is not a JSONException, so it
            // passes through buildSignedRequest and is caught in fetchNewsList, which then returns
            // null.
            catIds.put(0, channel.id);
            contentParams.put("catIds", catIds);
        } catch (JSONException e) {
            contentParams = null;
            e.printStackTrace();
        }
        return contentParams;
    }
    
    /**
     * Describes the device with fixed numeric codes plus the identifiers from buildDeviceIds.
     */
    private static JSONObject buildDeviceInfo() {
        JSONObject device = new JSONObject();

        try {
            device.put("deviceType", 1);
            device.put("osType",1);
            device.put("osVersion", 5);
            device.put("udid",buildDeviceIds());
        } catch (JSONException e) {            
            e.printStackTrace();
            device = null;
        }

        return device;
    }
    
    /**
     * Reads the identifiers from AppEnvironment's static fields as they are at call time.
     */
    private static JSONObject buildDeviceIds(){
        JSONObject deviceIds = new JSONObject();

        try {
            deviceIds.put("imei", AppEnvironment.imei);
            deviceIds.put("androidId", AppEnvironment.androidId);
        } catch (JSONException e) {
            e.printStackTrace();
            deviceIds = null;
        }

        return deviceIds;
        
    }
    
    /**
     * Constant network values; nothing is detected from the device.
     */
    private static JSONObject buildNetworkInfo(){
        JSONObject network= new JSONObject();
        
        try {
            network.put("ipv4","0.0.0.0");
            network.put("connectionType",0);
            network.put("operatorType", 2);
        } catch (JSONException e) {
            e.printStackTrace();
            network = null;
        }
        return network;
    }
    
    /**
     * Always empty, so no location data is sent.
     */
    private static JSONObject buildGpsInfo(){
        return new JSONObject();
    }
    
    /**
     * Requests a page of news for the given channel. Refreshes the token first when it has
     * expired; on a 404 response code the token is fetched again and the request repeated once.
     * Performs network I/O, so it must not run on the UI thread.
     *
     * @return the parsed response, or null on errors
     */
    public static JSONObject fetchNewsList(ChannelItemModel channel, int pageSize, int pageIndex) {
        JSONObject result = null;
       
        // Expiry is checked before the body is built because buildSignedRequest reads the token
        // from preferences. If the refresh fails, the old token is still used, and the 404 path
        // below can fetch another one.
        if(isTokenExpired()){
            fetchToken();
        }
        try {
            JSONObject postData = buildSignedRequest(channel, pageSize, pageIndex);
            if (postData != null) {
                LogUtils.debug(TAG, "url = " + NEWS_REQUEST_URL + "\n" + "requestBody = "
                        + postData);
                z response = HttpHelper.post(NEWS_REQUEST_URL, "application/json", postData.toString());

                if (response != null && response.h() != null) {
                    String responseData = response.h().f();
                    LogUtils.debug(TAG, "response = " + responseData);

                    JSONObject jsonObj = new JSONObject(responseData);

                    // A reply without "baseResponse" or "code" throws JSONException, which is
                    // caught below, so the method returns null.
                    JSONObject baseResponse = jsonObj.getJSONObject("baseResponse");

                    final int code = baseResponse.getInt("code");
                    
                    // On the first 404, retryCount becomes 1, a new token is fetched and the call
                    // repeats. If the repeat also gets 404, retryCount becomes 2 and the inner
                    // call returns null; the outer call then resets the counter to 0 and returns
                    // that null. So each call retries at most once.
                    if (NOT_FOUND_CODE == code) {
                        retryCount ++;
                        if(retryCount > 1){
                            return null;
                        }
                        fetchToken();
                        result = fetchNewsList(channel, pageSize, pageIndex);
                        retryCount = 0;
                        return result;
                    }
                    // Any code other than 404, error codes included, returns the whole parsed
                    // reply, so callers must check baseResponse themselves.
                    retryCount = 0;
                    result = jsonObj;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Stores the token and an absolute expiry equal to the reply's "expire" value plus
     * TimeUtils.currentTime(). For example, expire 3600 at time 1000 stores 4600. "token" is read
     * before any write, and so is "expire", so if either is missing nothing is stored.
     */
    private static void saveToken(JSONObject dataObj){
        try {
            String token = dataObj.getString("token");
            long expirationTime = dataObj.getInt("expire") + TimeUtils.currentTime();
            PrefUtils.putLong(AppEnvironment.getInstance().getContext(), TOKEN_EXPIRATION_KEY, expirationTime);
            PrefUtils.putString(AppEnvironment.getInstance().getContext(), TOKEN_KEY, token);
        } catch (JSONException e) {
            e.printStackTrace();            
        }        
    }
    
    /**
     * An expiry that was never saved reads as 0 and counts as expired once the current time is
     * positive, so the first fetchNewsList call fetches a token.
     */
    private static boolean isTokenExpired(){
        long expirationTime = PrefUtils.get(AppEnvironment.getInstance().getContext()).getLong(TOKEN_EXPIRATION_KEY, 0);
        if(expirationTime < TimeUtils.currentTime()){
            return true;
        }else{
            return false;
        }
    }

}

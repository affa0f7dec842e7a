package com.mx.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the password manager server (mm.autofill.example):
 * <ul>
 * <li>GET /resource/alertwindow/auto_fill.json: the form-field signature file (patterns of
 * username fields, of fields that are not usernames, of login buttons and of other buttons);</li>
 * <li>POST /pwd/security/records with {"uid", "records": [{id, time, ...}]}: stores the unlock
 * records of an account, answers {"code": 0};</li>
 * <li>GET /pwd/security/records?uid=: {"code": 0, "records": [...]} of that account, as stored.</li>
 * </ul>
 */
public final class PwdService implements StubServer.Handler {
    private static final String SIGNATURES = "{\"username\":\".*(user|name|login|account|email|mail|phone|tel).*\","
            + "\"nonusername\":\".*(search|query|captcha|code).*\","
            + "\"loginbutton\":\".*(login|signin|sign_in|submit).*\","
            + "\"nonloginbutton\":\".*(register|signup|cancel).*\"}";

    /** uid -> record id -> record */
    private final Map<String, Map<String, JsonObject>> records = new HashMap<>();

    public static void register() {
        StubServer.register("mm.autofill.example", new PwdService());
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) {
        if ("/resource/alertwindow/auto_fill.json".equals(request.path)) {
            return StubServer.Response.json(SIGNATURES);
        }
        if (!"/pwd/security/records".equals(request.path)) {
            return StubServer.Response.notFound();
        }
        if ("POST".equals(request.method)) {
            JsonObject body = new JsonParser().parse(request.bodyText()).getAsJsonObject();
            String uid = body.get("uid").getAsString();
            Map<String, JsonObject> list = records.get(uid);
            if (list == null) {
                list = new LinkedHashMap<>();
                records.put(uid, list);
            }
            for (JsonElement e : body.getAsJsonArray("records")) {
                JsonObject record = e.getAsJsonObject();
                list.put(record.get("id").getAsString(), record);
            }
            return StubServer.Response.json("{\"code\":0}");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        JsonArray array = new JsonArray();
        Map<String, JsonObject> list = records.get(request.param("uid"));
        if (list != null) {
            for (JsonObject record : list.values()) {
                array.add(record);
            }
        }
        answer.add("records", array);
        return StubServer.Response.json(answer.toString());
    }
}

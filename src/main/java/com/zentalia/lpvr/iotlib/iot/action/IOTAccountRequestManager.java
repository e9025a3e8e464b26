package com.zentalia.lpvr.iotlib.iot.action;

import android.content.Context;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.iotlib.iot.model.upload.AddDeviceUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.DefaultLocationUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.EnabledSkillUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.LocationTypeUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.LocationUpload;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpDataUtil;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * IOT 帐户服务的请求. Every request is a POST, a form for the account calls and JSON for the
 * beans; the callback gets the OkHttpResponseItem on the main thread, whose body is a
 * ResponseEntity ({"code":"0"...} on success), or an AddDeviceResult for addDevice. Calls that
 * need a signed-in user send the access token in the Authorization header.
 */
public class IOTAccountRequestManager {
    private static final String RELEASE_URL = "https://api.vendor-cloud.example/apiv1/iot/";
    private static final String TEST_URL = "https://test-api.vendor-cloud.example/apiv1/iot/";
    /**
     * When set, this system property replaces both base URLs, so a local run can point the
     * account service at a server on this machine (e.g. http://127.0.0.1:8090/).
     */
    public static final String BASE_URL_PROPERTY = "lpvr.iot.url";

    /**
     * The release service is used until setEnvironment runs. The property is read only there, so
     * setting it later needs another setEnvironment call.
     */
    private static String baseUrl = RELEASE_URL;

    /**
     * 选择服务器环境: the test service when isTest is true, the release one otherwise.
     */
    public static void setEnvironment(boolean isTest) {
        // The property wins over isTest whenever it is set.
        baseUrl = System.getProperty(BASE_URL_PROPERTY, isTest ? TEST_URL : RELEASE_URL);
    }

    public static void signIn(String username, String password, HttpRequestUtils.ResultCallback callback) {
        // The account calls before sign-in pass a null token, so they send no Authorization
        // header.
        postForm("account/signin", null, params("username", username, "password", password), callback);
    }

    public static void signUp(String email, String password, String clientId, HttpRequestUtils.ResultCallback callback) {
        postForm("account/signup", null, params("email", email, "password", password, "clientId", clientId), callback);
    }

    public static void confirmSignup(String username, String code, HttpRequestUtils.ResultCallback callback) {
        postForm("account/confirmsignup", null, params("username", username, "code", code), callback);
    }

    public static void resendConfirmCode(String username, HttpRequestUtils.ResultCallback callback) {
        postForm("account/resendconfirmcode", null, params("username", username), callback);
    }

    public static void forgetPassword(String username, HttpRequestUtils.ResultCallback callback) {
        postForm("account/forgetpassword", null, params("username", username), callback);
    }

    public static void confirmForgetPassword(String username, String code, String password, HttpRequestUtils.ResultCallback callback) {
        postForm("account/confirmforgetpassword", null, params("username", username, "code", code, "password", password), callback);
    }

    public static void lookupMember(String username, String appClientId, HttpRequestUtils.ResultCallback callback) {
        postForm("account/lookupmember", null, params("username", username, "appClientId", appClientId), callback);
    }

    public static void refreshToken(String username, String refreshToken, HttpRequestUtils.ResultCallback callback) {
        postForm("account/refreshtoken", null, params("username", username, "refreshToken", refreshToken), callback);
    }

    public static void signOut(String accessToken, HttpRequestUtils.ResultCallback callback) {
        // signOut sends an empty form. The token goes only in the Authorization header.
        postForm("account/signout", accessToken, params(), callback);
    }

    /**
     * 开通技能: the skill is linked to the Alexa account signed in on this phone, whose token goes
     * along as skillToken.
     */
    public static void enableSkill(Context context, String accessToken, String skillCode, HttpRequestUtils.ResultCallback callback) {
        EnabledSkillUpload upload = new EnabledSkillUpload();
        upload.setSkillCode(skillCode);
        // skillToken is the token of the Alexa account signed in on this phone. It is distinct
        // from accessToken, the IoT account token that goes in the header.
        upload.setSkillToken(LPAVSManager.getInstance().getAccount().getAccessToken());
        post("skill/enable", accessToken, upload, callback);
    }

    /**
     * 获取默认位置 of the given type.
     */
    public static void getLocation(String locationType, String accessToken, HttpRequestUtils.ResultCallback callback) {
        LocationTypeUpload upload = new LocationTypeUpload();
        upload.setLocationType(locationType);
        post("location/get", accessToken, upload, callback);
    }

    public static void saveDefaultLocation(DefaultLocationUpload upload, String accessToken, HttpRequestUtils.ResultCallback callback) {
        post("location/default", accessToken, upload, callback);
    }

    public static void saveLiveLocation(LocationUpload upload, String accessToken, HttpRequestUtils.ResultCallback callback) {
        post("location/live", accessToken, upload, callback);
    }

    /**
     * 注册设备: the reply is an AddDeviceResult with the device's certificate, key and broker
     * endpoint.
     */
    public static void addDevice(AddDeviceUpload upload, String accessToken, HttpRequestUtils.ResultCallback callback) {
        post("device/add", accessToken, upload, callback);
    }

    /**
     * The bean goes as JSON. HttpRequestUtils sends a String body without a media type, so the
     * JSON type goes in as a header.
     */
    private static void post(String path, String accessToken, Object body, HttpRequestUtils.ResultCallback callback) {
        List<HttpRequestUtils.Param> headers = getHeaders(accessToken);
        // Added after the common headers and the Authorization header.
        headers.add(new HttpRequestUtils.Param("Content-Type", "application/json"));
        OkHttpUtils.getInstance().post(baseUrl + path, callback, headers, body);
    }

    /**
     * Account calls carry passwords, codes and tokens: they go as a form, which is not written to
     * the log as the JSON bodies are.
     */
    private static void postForm(String path, String accessToken, List<HttpRequestUtils.Param> params, HttpRequestUtils.ResultCallback callback) {
        // The form fields go in the body position of the same post call that takes a bean in post.
        OkHttpUtils.getInstance().post(baseUrl + path, callback, getHeaders(accessToken), params);
    }

    private static List<HttpRequestUtils.Param> getHeaders(String accessToken) {
        List<HttpRequestUtils.Param> headers = OkHttpDataUtil.getHeaders();
        // The token is sent as it is, with no scheme prefix. A null token leaves the header out.
        if (accessToken != null) {
            headers.add(new HttpRequestUtils.Param("Authorization", accessToken));
        }
        return headers;
    }

    private static List<HttpRequestUtils.Param> params(String... keysAndValues) {
        List<HttpRequestUtils.Param> params = new ArrayList<>();
        // Keys and values alternate. A trailing key without a value is dropped, e.g. params("a",
        // "1", "b") sends only a=1.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.add(new HttpRequestUtils.Param(keysAndValues[i], keysAndValues[i + 1]));
        }
        return params;
    }
}

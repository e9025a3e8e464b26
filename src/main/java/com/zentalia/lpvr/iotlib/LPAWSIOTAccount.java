/*
 * Wraps a cloud account service for sign-up, confirmation, sign-in, password reset, member lookup,
 * sign-out and skill enabling. Each request goes through IOTAccountRequestManager, and the JSON
 * reply is turned into a ResponseEntity whose code "0" marks success. Tokens from sign-in or
 * refresh are kept in the shared preferences from AvsUtil, with the access-token expiry set fifty
 * minutes ahead. Calls that need a token go through checkToken, which hands back the stored token,
 * refreshes it, or reports that no one is signed in. State changes are stored in accountState and
 * broadcast locally under ACTION_STATE_CHANGED.
 */
package com.zentalia.lpvr.iotlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.Logger;

import com.zentalia.lpvr.iotlib.enableskill.EnableSkillActivety;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;

/**
 * One instance holds the refresh failure count and the last skill callback, so every call made on
 * it shares both.
 */
public class LPAWSIOTAccount {
    /**
     * Used for preferences (read through its application context), local broadcasts and starting
     * the skill activity.
     */
    final Context context;
    /**
     * Last state passed to setAccountState. Values used here are 0 (tokens in place), 2 (not
     * signed in) and 1 (set after ten failed refreshes in a row). The field starts at Java's
     * default of 0, so the first valid-token check in checkToken sends no broadcast.
     */
    private int accountState;
    /**
     * Counts refresh attempts that failed in a row, across all refresh chains on this instance.
     * handleRefreshError raises it, and both a successful refresh and the tenth failure reset it
     * to 0.
     */
    private int refreshFailures;
    /**
     * Asked to register the device after a successful sign-in. It may be null, in which case that
     * step is skipped.
     */
    private LPAWSIOTManager accountManager;
    /**
     * Callback of the most recent iotEnabledSkill call. alexaListener reports the skill activity's
     * outcome to it, so the listener relies on iotEnabledSkill having set it first.
     */
    private IotCloudCallback callback;

    /**
     * 帐户状态修改
     */
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPIOTAccountStateChangeNotify";
    /**
     * Enbale Skill 任务Activity回调
     */
    private AmazonAlexaRequestListener alexaListener = new AmazonAlexaRequestListener() {
        @Override
        public void onCancel() {
            System.out.println("取消...");
            // A cancel is reported as a failure, so callers see only success or failure.
            callback.onFailure(new Exception("cancel..."));
        }

        @Override
        public void onFailure(Exception exception) {
            System.out.println("error === " + exception.getMessage());
            callback.onFailure(exception);
        }

        // 成功回调接口
        @Override
        public void onSuccess(String responseBody) {
            System.out.println("Enbale Skill 成功...");
            // The response body is dropped and onSuccess gets null, so callers learn only that
            // enabling finished.
            callback.onSuccess(null);
        }
    };

    /**
     * Extra key in the state broadcast, holding the int accountState (0, 1 or 2).
     */
    public static final String ACCOUNT_STATE = "com.zentalia.lpvr.iotlib.ACCOUNT_STATE";

    public class LpIOTAccountState {
    }

    /**
     * Package-private, so instances are created from within this package. accountManager may be
     * null.
     */
    LPAWSIOTAccount(Context context, LPAWSIOTManager accountManager) {
        this.context = context;
        this.accountManager = accountManager;
    }

    /**
     * 获取Iot Account登陆状态
     */
    public int getAccountState() {
        // Reads the stored preferences instead of the accountState field, and checks only that an
        // access token exists, not its expiry. A token that expired an hour ago still yields 0
        // here, while checkToken would try a refresh.
        final SharedPreferences prefs = AvsUtil.getPreferences(context.getApplicationContext());
        if (prefs.contains("iot_access_token")) {//存在AccessToken
            System.out.println("状态已登录.....");
            return 0;
        } else {
            System.out.println("状态未登录.....");
            return 2;
        }
    }

    /**
     * 获取Alexa Skill 回调接口
     */
    public AmazonAlexaRequestListener getAmazonAlexaRequestListener() {
        // Returns the same listener instance each time, and it reports to whatever callback
        // iotEnabledSkill stored last.
        return alexaListener;
    }

    /**
     * 修改密码（Forget Password）
     *
     * @param username : 用户名
     * @param code     : 验证码
     * @param password : 密码
     */
    public void iotConfirmForgetPassword(final String username, String code,
                                         final String password, final IotCloudCallback callback) {
        // TextUtils.isEmpty is true for null as well as "". A missing or blank argument therefore
        // fails at once through the String form of onFailure, and no request is sent.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(code)
                && !TextUtils.isEmpty(password)) {
            IOTAccountRequestManager.confirmForgetPassword(username, code, password, new HttpRequestUtils.ResultCallback() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }

                @Override
                public void onSuccess(Object object) {
                    // Reply handling used by the requests here: the result must be an
                    // OkHttpResponseItem whose body is non-empty and parses to a ResponseEntity.
                    // Only a code of "0" counts as success; any other code passes the server's
                    // message to onFailure.
                    if (object != null && object instanceof OkHttpResponseItem) {
                        String body = ((OkHttpResponseItem) object).body;
                        Logger.info("LPAWSIOTAccount", "body === " + body);
                        if (!TextUtils.isEmpty(body)) {
                            ResponseEntity entity = GsonCore.fromJson(body, ResponseEntity.class);
                            if (entity != null) {
                                // This local code is the server's result code. It hides the
                                // verification code parameter of the same name, which is used only
                                // for the request.
                                String code = entity.getCode();
                                if (TextUtils.equals("0", code)) {//成功
                                    callback.onSuccess(entity);
                                } else {//失败
                                    callback.onFailure(entity.getMessage());
                                }
                            } else {
                                callback.onFailure(new Exception("null response body"));
                            }
                        } else {
                            callback.onFailure(new Exception("null response body"));
                        }
                    } else {
                        callback.onFailure(new Exception("null or error response"));
                    }
                }
            });
        } else {
            callback.onFailure("Incomplete information...");
        }
    }

    /**
     * 输入确认码（Signup）
     *
     * @param username : 用户名
     * @param code     : 验证码
     */
    public void iotConfirmSignup(final String username, String code, final IotCloudCallback callback) {
        // Both arguments must be non-empty, and the reply is handled the same way as in
        // iotConfirmForgetPassword.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(code)) {
            IOTAccountRequestManager.confirmSignup(username, code, new HttpRequestUtils.ResultCallback() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }

                @Override
                public void onSuccess(Object object) {
                    if (object != null && object instanceof OkHttpResponseItem) {
                        String body = ((OkHttpResponseItem) object).body;
                        Logger.info("LPAWSIOTAccount", "确认注册成功 : body === " + body);
                        if (!TextUtils.isEmpty(body)) {
                            ResponseEntity entity = GsonCore.fromJson(body, ResponseEntity.class);
                            if (entity != null) {
                                // As above, this code is the server's result code, not the
                                // confirmation code argument.
                                String code = entity.getCode();
                                if (TextUtils.equals("0", code)) {//成功
                                    callback.onSuccess(entity);
                                } else {//失败
                                    callback.onFailure(entity.getMessage());
                                }
                            } else {
                                callback.onFailure(new Exception("null response body"));
                            }
                        } else {
                            callback.onFailure(new Exception("null response body"));
                        }
                    } else {
                        callback.onFailure(new Exception("null or error response"));
                    }
                }
            });
        } else {
            callback.onFailure("Incomplete information...");
        }
    }

    /**
     * 开通技能（Enable Skill）
     *
     * @param stateOnly : true只获取状态
     */
    public void iotEnabledSkill(final boolean stateOnly, final IotCloudCallback callback) {
        // Stored before the token check because the skill activity started below reports back
        // later through alexaListener, which reads this field.
        this.callback = callback;
        // The enable request needs a current access token, so it runs only from checkToken's
        // success path, possibly after a refresh round trip.
        checkToken(new LPAWSIOTManager.TokenCallback() {

            @Override
            public void onSuccess(String accessToken) {
                IOTAccountRequestManager.enableSkill(context, accessToken, "SMART_CHARGER", new HttpRequestUtils.ResultCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        // Handling matches the other requests up to code "0". After that, the
                        // result bean decides between reporting success, failing, or opening the
                        // skill activity.
                        if (object != null && object instanceof OkHttpResponseItem) {
                            String body = ((OkHttpResponseItem) object).body;
                            Logger.info("LPAWSIOTAccount", "body === " + body);
                            if (!TextUtils.isEmpty(body)) {
                                ResponseEntity entity = GsonCore.fromJson(body, ResponseEntity.class);
                                if (entity != null) {
                                    String code = entity.getCode();
                                    if (TextUtils.equals("0", code)) {//成功
                                        ResponseEntity.ResultBean bean = entity.getResult();
                                        if (bean != null) {
                                            //如果已开通直接回调
                                            if (("ENABLED".equalsIgnoreCase(bean.getStatus()) || "ENABLING".equalsIgnoreCase(bean.getStatus())) && "LINKED".equalsIgnoreCase(bean.getAccountLink())) {
                                                // The skill counts as done only when its status is
                                                // ENABLED or ENABLING (any case) and the account
                                                // link is LINKED. For example, status "enabled" with
                                                // link "UNLINKED" falls through to the
                                                // authorization-URL branch.
                                                callback.onSuccess(entity);
                                            } else {
                                                //没开通，跳转Activity
                                                if (TextUtils.isEmpty(bean.getAuthUrl())) {
                                                    // Without an authorization URL there is nothing to
                                                    // open, so the reply is treated as bad data.
                                                    callback.onFailure("server error data..");
                                                } else {
                                                    if (stateOnly) {//只获取状态
                                                        // In state-only mode, a skill that is not yet
                                                        // enabled is reported as a failure with the message
                                                        // "getState..", and no activity is opened.
                                                        callback.onFailure("getState..");
                                                        return;
                                                    }
                                                    // The callback is not called on this path. The
                                                    // outcome comes later through alexaListener and the
                                                    // stored callback field.
                                                    Intent intent = new Intent(context, EnableSkillActivety.class);
                                                    intent.putExtra("enable_skill_url", bean.getAuthUrl());
                                                    // Android requires FLAG_ACTIVITY_NEW_TASK when an
                                                    // activity is started from a context that is not an
                                                    // Activity.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    context.startActivity(intent);
                                                }
                                            }
                                        } else {
                                            callback.onFailure("no result..");
                                        }
                                    } else {//失败
                                        callback.onFailure(entity.getMessage());
                                    }
                                } else {
                                    callback.onFailure(new Exception("null response body"));
                                }
                            } else {
                                callback.onFailure(new Exception("null response body"));
                            }
                        } else {
                            callback.onFailure(new Exception("null or error response"));
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                // Reached when token refresh gave up after repeated failures; the last error is
                // passed on.
                callback.onFailure(e);
                e.printStackTrace();
            }

            @Override
            public void onNotLoggedIn() {
                // Reached with no stored token, or with an expired one lacking a refresh token or
                // user name. No request is made.
                callback.onFailure(new Exception("not login.."));
            }
        });

    }

    /**
     * 忘记密码（Forgot Password）
     *
     * @param username : 用户名
     */
    public void iotForgetPassword(final String username, final IotCloudCallback callback) {
        // A null or empty user name fails at once without a request.
        if (TextUtils.isEmpty(username)) {
            callback.onFailure("Incomplete information...");
        } else {
            IOTAccountRequestManager.forgetPassword(username, new HttpRequestUtils.ResultCallback() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }

                @Override
                public void onSuccess(Object object) {
                    if (object != null && object instanceof OkHttpResponseItem) {
                        String body = ((OkHttpResponseItem) object).body;
                        Logger.info("LPAWSIOTAccount", "body === " + body);
                        if (!TextUtils.isEmpty(body)) {
                            ResponseEntity entity = GsonCore.fromJson(body, ResponseEntity.class);
                            if (entity != null) {
                                String code = entity.getCode();
                                if (TextUtils.equals("0", code)) {//成功
                                    callback.onSuccess(entity);
                                } else {//失败
                                    callback.onFailure(entity.getMessage());
                                }
                            } else {
                                callback.onFailure(new Exception("null response body"));
                            }
                        } else {
                            callback.onFailure(new Exception("null response body"));
                        }
                    } else {
                        callback.onFailure(new Exception("null or error response"));
                    }
                }
            });
        }
    }

    /**
     * 查询账户是否存在（Lookup Member）
     *
     * @param username 用户名
     */
    public void iotLookupMember(String username, String appClientid, final IotCloudCallback callback) {
        // Both the user name and the app client id are required.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(appClientid)) {
            IOTAccountRequestManager.lookupMember(username, appClientid, new HttpRequestUtils.ResultCallback() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }

                @Override
                public void onSuccess(Object object) {
                    if (object != null && object instanceof OkHttpResponseItem) {
                        String body = ((OkHttpResponseItem) object).body;
                        Logger.info("LPAWSIOTAccount", "查询账户成功 : body === " + body);
                        if (!TextUtils.isEmpty(body)) {
                            ResponseEntity entity = GsonCore.fromJson(body, ResponseEntity.class);
                            if (entity != null) {
                                String code = entity.getCode();
                                if (TextUtils.equals("0", code)) {
                                    callback.onSuccess(entity);
                                } else {
                                    callback.onFailure(entity.getMessage());
                                }
                            } else {
                                // These messages read "null response message" rather than "null
                                // response body" as elsewhere, which matters to callers that
                                // compare the text.
                                callback.onFailure(new Exception("null response message"));
                            }
                        } else {
                            callback.onFailure(new Exception("null response message"));
                        }
                    } else {
                        callback.onFailure(new Exception("null or error response"));
                    }

                }
            });
        } else {
            callback.onFailure("Incomplete information...");
        }
    }

    /**
     * 重新发送确认码（Resend Confirmcode）
     *
     * @param username : 用户名
     */
    public void iotResendConfirmCode(String username, final IotCloudCallback callback) {
        // Only the user name is checked before the request.
        if (TextUtils.isEmpty(username)) {
            callback.onFailure("Incomplete information...");
        } else {
            IOTAccountRequestManager.resendConfirmCode(username, new HttpRequestUtils.ResultCallback() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }

                @Override
                public void onSuccess(Object object) {
                    if (object != null && object instanceof OkHttpResponseItem) {
                        String body = ((OkHttpResponseItem) object).body;
                        Logger.info("LPAWSIOTAccount", "body === " + body);
                        if (!TextUtils.isEmpty(body)) {
                            ResponseEntity entity = GsonCore.fromJson(body, ResponseEntity.class);
                            if (entity != null) {
                                String code = entity.getCode();
                                if (TextUtils.equals("0", code)) {//成功
                                    callback.onSuccess(entity);
                                } else {//失败
                                    callback.onFailure(entity.getMessage());
                                }
                            } else {
                                callback.onFailure(new Exception("null response body"));
                            }
                        } else {
                            callback.onFailure(new Exception("null response body"));
                        }
                    } else {
                        callback.onFailure(new Exception("null or error response"));
                    }
                }
            });
        }
    }

    /**
     * 用户登录（Sign in）
     *
     * @param username : 用户名
     * @param password : 密码
     */
    public void iotSignIn(final String username, String password, final IotCloudCallback callback) {
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            IOTAccountRequestManager.signIn(username, password, new HttpRequestUtils.ResultCallback() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    // A transport failure marks the account as signed out and broadcasts state 2.
                    setAccountState(2);
                    callback.onFailure(e);
                }

                @Override
                public void onSuccess(Object object) {
                    if (object != null && object instanceof OkHttpResponseItem) {
                        String body = ((OkHttpResponseItem) object).body;
                        // the body carries the tokens, so it is not logged
                        Logger.info("LPAWSIOTAccount", "登陆成功");
                        if (!TextUtils.isEmpty(body)) {
                            ResponseEntity entity = GsonCore.fromJson(body, ResponseEntity.class);
                            if (entity != null) {
                                String code = entity.getCode();
                                if (TextUtils.equals("0", code)) {
                                    //成功
                                    saveTokens(context, username, entity);//保存Token
                                    setAccountState(0);
                                    // Device registration runs only after a successful sign-in and
                                    // only when a manager was supplied.
                                    if (accountManager != null) {
                                        //注册设备
                                        accountManager.registerDevice(true);
                                    }
                                } else {
                                    // Any non-zero code leaves the stored tokens alone and
                                    // broadcasts state 2.
                                    setAccountState(2);
                                }
                                // Unlike the other requests, sign-in calls onSuccess whether or
                                // not the code is "0". The caller must read the entity's code to
                                // know whether sign-in worked.
                                callback.onSuccess(entity);
                            } else {
                                // An empty body or an entity that parses to null fails without
                                // touching accountState, unlike the transport and wrong-type
                                // failures.
                                callback.onFailure(new Exception("null response body"));
                            }
                        } else {
                            callback.onFailure(new Exception("null response body"));
                        }
                    } else {
                        setAccountState(2);
                        callback.onFailure(new Exception("null or error response"));
                    }
                }
            });
        } else {
            callback.onFailure("Incomplete information...");
        }

    }

    /**
     * 用户注册（Sign up）
     */
    public void iotSignUp(String email, String pwd, String clientId, final IotCloudCallback callback) {
        // Email, password and client id must all be non-empty.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(clientId)) {
            IOTAccountRequestManager.signUp(email, pwd, clientId, new HttpRequestUtils.ResultCallback() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }

                @Override
                public void onSuccess(Object object) {
                    if (object != null && object instanceof OkHttpResponseItem) {
                        String body = ((OkHttpResponseItem) object).body;
                        Logger.info("LPAWSIOTAccount", "注册成功 : body === " + body);
                        if (!TextUtils.isEmpty(body)) {
                            ResponseEntity entity = GsonCore.fromJson(body, ResponseEntity.class);
                            if (entity != null) {
                                String code = entity.getCode();
                                if (TextUtils.equals("0", code)) {
                                    callback.onSuccess(entity);
                                } else {
                                    callback.onFailure(entity.getMessage());
                                }
                            } else {
                                callback.onFailure(new Exception("null response body"));
                            }
                        } else {
                            callback.onFailure(new Exception("null response body"));
                        }
                    } else {
                        callback.onFailure(new Exception("null or error response"));
                    }
                }
            });
        } else {
            callback.onFailure("Incomplete information...");
        }
    }

    /**
     * 用户退出（Sign out）
     */
    public void iotSignout(final IotCloudCallback callback) {
        // Sign-out needs an access token. If none can be obtained, the stored tokens stay in place
        // and only the callback is told.
        this.checkToken(new LPAWSIOTManager.TokenCallback() {

            @Override
            public void onSuccess(String accessToken) {
                IOTAccountRequestManager.signOut(accessToken, new HttpRequestUtils.ResultCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        if (object != null && object instanceof OkHttpResponseItem) {
                            String body = ((OkHttpResponseItem) object).body;
                            Logger.info("LPAWSIOTAccount", "body === " + body);
                            if (!TextUtils.isEmpty(body)) {
                                ResponseEntity entity = GsonCore.fromJson(body, ResponseEntity.class);
                                if (entity != null) {
                                    String code = entity.getCode();
                                    if (TextUtils.equals("0", code)) {//成功
                                        // Local tokens are cleared only after the server accepts
                                        // the sign-out. After this, getAccountState returns 2 and
                                        // checkToken reports not logged in.
                                        clearTokens();
                                        setAccountState(2);
                                        callback.onSuccess(entity);
                                    } else {//失败
                                        // On a refused sign-out, the tokens and state are left
                                        // unchanged.
                                        callback.onFailure(entity.getMessage());
                                    }
                                } else {
                                    callback.onFailure(new Exception("null response body"));
                                }
                            } else {
                                callback.onFailure(new Exception("null response body"));
                            }
                        } else {
                            callback.onFailure(new Exception("null or error response"));
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
                e.printStackTrace();
            }

            @Override
            public void onNotLoggedIn() {
                callback.onFailure(new Exception("not login.."));
            }
        });
    }

    /**
     * Public, so other code can set the state. Every call broadcasts even when the value is
     * unchanged, which is why checkToken and refreshToken compare before calling.
     */
    public void setAccountState(int state) {
        this.accountState = state;
        this.broadcastAccountState();
    }

    /**
     * 广播 各个状态，UI更新控制
     */
    private void broadcastAccountState() {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATE_CHANGED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ACCOUNT_STATE, accountState);
        // LocalBroadcastManager delivers only to receivers registered through it in this process,
        // not to other apps.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 保存 token机制
     */
    private void saveTokens(Context context, String userName, ResponseEntity entity) {
        // Writes only the fields present in the reply, so a refresh reply without a new refresh
        // token keeps the old one.
        SharedPreferences.Editor editor = AvsUtil.getPreferences(context.getApplicationContext()).edit();
        if (entity.getResult() != null) {
            if (!TextUtils.isEmpty(entity.getResult().getAccessToken())) {
                editor.putString("iot_access_token", entity.getResult().getAccessToken());
                // The expiry is set locally at fifty minutes from now (50 * 60 * 1000 = 3,000,000
                // ms), not read from the reply. A token saved at time t is treated as valid until
                // t + 3,000,000.
                editor.putLong("iot_token_expires", System.currentTimeMillis() + 50 * 60 * 1000);//50分钟
            }
            if (!TextUtils.isEmpty(entity.getResult().getRefreshToken())) {
                editor.putString("iot_refresh_token", entity.getResult().getRefreshToken());
            }
            if (!TextUtils.isEmpty(entity.getResult().getUsername())) {
                // A user name in the reply replaces the one passed in, and that stored name is
                // what checkToken later sends with the refresh token.
                userName = entity.getResult().getUsername();
            }
        }
        if (!TextUtils.isEmpty(userName))
            editor.putString("iot_username", userName);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // checks made right after see the new values.
        editor.apply();
    }

    /**
     * 清除 Token 机制
     */
    void clearTokens() {
        // Removes all four token keys in one edit, so getAccountState then returns 2 and
        // checkToken takes the not-logged-in path.
        SharedPreferences.Editor editor = AvsUtil.getPreferences(context.getApplicationContext()).edit();
        editor.remove("iot_access_token");
        editor.remove("iot_refresh_token");
        editor.remove("iot_username");
        editor.remove("iot_token_expires");
        editor.apply();
    }

    /**
     * 检查 Token机制
     */
    void checkToken(LPAWSIOTManager.TokenCallback callback) {
        SharedPreferences prefs = AvsUtil.getPreferences(context.getApplicationContext());
        if (prefs.contains("iot_access_token")) {//存在AccessToken
            System.out.println("包含token.....");
            // A missing expiry reads as 0, which is in the past, so such a token goes down the
            // refresh path.
            long expires = prefs.getLong("iot_token_expires", 0);
            if (expires > System.currentTimeMillis()) {//token有效
                System.out.println("token有效.....");
                // The token is handed over before the state update, so the caller's request starts
                // first. The broadcast is sent only if the state was not already 0.
                callback.onSuccess(prefs.getString("iot_access_token", null));
                if (accountState != 0) {
                    setAccountState(0);
                }
                return;
            } else {
                System.out.println("包含refreshToken === " + prefs.contains("iot_refresh_token") + "包含Username === " + prefs.contains("iot_username"));
                // Refresh needs both the refresh token and the user name. If either is missing,
                // the code falls through to the not-logged-in case even though an access token is
                // stored.
                if (prefs.contains("iot_refresh_token") && prefs.contains("iot_username")) {//token 无效,存在refresh Token
                    refreshToken(context, prefs.getString("iot_username", ""), prefs.getString("iot_refresh_token", ""), callback);
                    // The callback is answered later by refreshToken or handleRefreshError, not
                    // here.
                    return;
                }
            }
        }

        // Reached when there is no access token, or when it is expired and cannot be refreshed.
        callback.onNotLoggedIn();
        if (accountState != 2) {
            setAccountState(2);
        }
        Logger.info("LPAWSIOTAccount", "检测token失败, 未登录...");

    }

    /**
     * 刷新 Token
     *
     * @param userName     : Token对应的用户
     * @param refreshToken : 刷新用的token
     * @param callback     : 回调
     */
    private void refreshToken(final Context context, final String userName, final String refreshToken, final LPAWSIOTManager.TokenCallback callback) {
        IOTAccountRequestManager.refreshToken(userName, refreshToken, new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object != null && object instanceof OkHttpResponseItem) {
                    String body = ((OkHttpResponseItem) object).body;
                    // the body carries the tokens, so it is not logged
                    Logger.info("LPAWSIOTAccount", "刷新Token成功");
                    if (!TextUtils.isEmpty(body)) {
                        ResponseEntity entity = GsonCore.fromJson(body, ResponseEntity.class);
                        // Success needs a parsed entity with code "0" and a non-null result.
                        // Anything else counts as one failed attempt.
                        if (entity != null && TextUtils.equals("0", entity.getCode()) && entity.getResult() != null) {//成功
                            // Resetting the counter gives the next chain of failures a fresh ten
                            // tries.
                            refreshFailures = 0;
                            saveTokens(context, userName, entity);//保存 token
                            if (accountState != 0) {
                                setAccountState(0);
                            }
                            // The token handed to the caller comes from the reply itself, not from
                            // preferences.
                            callback.onSuccess(entity.getResult().getAccessToken());
                        } else {//失败
                            // The whole body becomes the error message, so the final failure
                            // carries the server's reply text.
                            handleRefreshError(new Exception(body), context, userName, refreshToken, callback);
                        }
                    } else {
                        handleRefreshError(new Exception(body), context, userName, refreshToken, callback);
                    }
                } else {
                    handleRefreshError(new Exception("body null..."), context, userName, refreshToken, callback);
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                handleRefreshError(e, context, userName, refreshToken, callback);
            }
        });
    }

    /**
     * 刷新Token 失败的处理
     */
    private void handleRefreshError(Exception e, final Context context, final String userName, final String refreshToken, final LPAWSIOTManager.TokenCallback callback) {
        Logger.info("LPAWSIOTAccount", " refreshTokenError === " + e.getMessage());
        // Example: failures one through nine each re-issue the refresh at once. The tenth resets
        // the count to 0, reports the error and sets state 1.
        this.refreshFailures++;
        if (this.refreshFailures >= 10) {
            this.refreshFailures = 0;
            callback.onFailure(e);
            // State 1 is broadcast only on a change. The stored tokens are not cleared, so the
            // next checkToken starts a new refresh chain.
            if (accountState != 1) {
                setAccountState(1);
            }
            return;
        } else {
            // The retry reuses the same user name and refresh token, with no delay between
            // attempts.
            refreshToken(context, userName, refreshToken, callback);
        }
    }

}

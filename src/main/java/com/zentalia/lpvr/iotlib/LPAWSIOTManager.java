/*
 * Connects the device's IoT account to the cloud over HTTP for location data and over MQTT to a
 * device shadow whose thing name is the Android ID. The private constructor reads that ID and,
 * when the account state is 0, registers the device. Registration connects through MqttHelper and
 * only then subscribes to the shadow's update and get "accepted" topics. Each update message can
 * trigger one action: dial a number, pick a contact, select a page item or start navigation. The
 * result is then published back to the shadow as reported state. Every HTTP method first asks the
 * account for a token through TokenCallback.
 */
package com.zentalia.lpvr.iotlib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.iot.action.IOTLocalPreference;
import com.zentalia.lpvr.iotlib.iot.action.MqttHelper;
import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.iotlib.iot.model.PublishBean;
import com.zentalia.lpvr.iotlib.iot.model.SubscribeTopicBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;
import com.zentalia.lpvr.iotlib.iot.model.upload.DefaultLocationUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.LocationUpload;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.lpvrbean.LPLocation;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class LPAWSIOTManager {

    /**
     * Taken from getApplicationContext so the static singleton never keeps the caller's Activity
     * alive; it is used for contacts queries, starting the dialer and MqttHelper lookups.
     */
    private final Context appContext;

    /**
     * The lint warning about a static Context holder is suppressed; the instance only stores the
     * application context taken in the constructor.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile LPAWSIOTManager instance;

    /**
     * Built once in the constructor with a back reference to this manager, and the source of every
     * token through checkToken.
     */
    private final LPAWSIOTAccount account;

    /**
     * Set once in the constructor and reused as the device id for addDevice, the location upload
     * and subscribe, and formatted into every shadow topic name.
     */
    private String androidId;

    private LPAWSIOTManager(Context context) {
        appContext = context.getApplicationContext();
        IOTAccountRequestManager.setEnvironment(false);
        IOTLocalPreference.init(context);  //初始化IOT本地存储
        account = new LPAWSIOTAccount(context, this);
        // 获取Android唯一id
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Runs after androidId is assigned, because registerDevice passes androidId to addDevice;
        // any other account state waits for an explicit registerDevice call.
        if (account.getAccountState() == 0) {
            registerDevice(false);
        }

    }

    /**
     * Double-checked locking on a volatile field, so only the first caller's context builds the
     * instance; the context argument of every later call is ignored.
     */
    public static LPAWSIOTManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LPAVSManager.class) {
                if (instance == null) {
                    instance = new LPAWSIOTManager(context);
                }
            }
        }
        return instance;
    }

    // ------------------------------------------------------------------------------- 其他 -------------------------------------------------------------------------------

    /**
     * 拨号(phoneNumber)
     *
     * @param phoneNumber
     */
    public void callPhoneNumber(String phoneNumber) {
        // Returns silently without the CALL_PHONE runtime permission, so a Call command from the
        // shadow is then dropped with only the success report sent.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Logger.info("LPAWSIOTManager", "start call number = " + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /**
     * 与mqtt断开连接
     */
    public void disconnect() {
        // Delegates to the shared MqttHelper, which also holds the subscriptions made in
        // subscribeTopicUpdate and subscribeTopicGet.
        MqttHelper.getInstance(appContext).disconnect();
    }

    // ------------------------------------------------------------------------------- 其他 -------------------------------------------------------------------------------

    /**
     * 获取本地iot管理类
     *
     * @return
     */
    public LPAWSIOTAccount getLPAWSIOTAccount() {
        return account;
    }

    // ------------------------------------------------------------------------------- SDK私有接口 -------------------------------------------------------------------------------

    /**
     * 获取默认位置数据
     */
    public void iotGetDefaultLocation(String locationType, IotCloudCallback callback) {
        if (account != null) {
            if (TextUtils.isEmpty(locationType)) {
                callback.onFailure("Incomplete information...");
                return;
            }
            //  判断token
            account.checkToken(new LPAWSIOTManager.TokenCallback() {
                @Override
                public void onSuccess(String accessToken) {
                    IOTAccountRequestManager.getLocation(locationType, accessToken, new HttpRequestUtils.ResultCallback() {
                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                            callback.onFailure(e);
                        }

                        @Override
                        public void onSuccess(Object result) {
                            // Only an OkHttpResponseItem carries a body here; any other result
                            // object, including null, is treated as a failure.
                            if (result != null && result instanceof OkHttpResponseItem) {
                                OkHttpResponseItem item = (OkHttpResponseItem) result;
                                String body = item.body;
                                Logger.info("LPAWSIOTManager", "获取默认位置成功 : body === " + body);
                                if (!TextUtils.isEmpty(body)) {
                                    ResponseEntity bean = GsonCore.fromJson(body, ResponseEntity.class);
                                    if (bean != null) {
                                        String code = bean.getCode();
                                        // String comparison, so a null code also lands in the
                                        // failure branch with whatever message the entity holds.
                                        if (TextUtils.equals("0", code)) {
                                            callback.onSuccess(bean);
                                        } else {
                                            String message = bean.getMessage();
                                            callback.onFailure(message);
                                        }
                                    } else {
                                        callback.onFailure(new Exception());
                                    }
                                } else {
                                    callback.onFailure(new Exception());
                                }
                            } else {
                                callback.onFailure(new Exception());
                            }
                        }
                    });
                }

                @Override
                public void onNotLoggedIn() {
                    // Callers see not being logged in as a plain String failure, unlike transport
                    // errors, which arrive as the Exception itself.
                    callback.onFailure("not login");
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }

            });
        }
    }

    /**
     * 上传默认位置
     */
    public void iotUploadDefaultLocation(DefaultLocationUpload entity, IotCloudCallback callback) {
        if (account != null) {
            //  判断token
            account.checkToken(new LPAWSIOTManager.TokenCallback() {
                @Override
                public void onSuccess(String token) {
                    IOTAccountRequestManager.saveDefaultLocation(entity,
                            token,
                            new HttpRequestUtils.ResultCallback() {
                                @Override
                                public void onFailure(Exception e) {
                                    e.printStackTrace();
                                    callback.onFailure(e);
                                }

                                @Override
                                public void onSuccess(Object result) {
                                    if (result != null && result instanceof OkHttpResponseItem) {
                                        OkHttpResponseItem item = (OkHttpResponseItem) result;
                                        String body = item.body;
                                        Logger.info("LPAWSIOTManager", "上传默认位置成功 : body === " + body);
                                        if (!TextUtils.isEmpty(body)) {
                                            ResponseEntity bean = GsonCore.fromJson(body, ResponseEntity.class);
                                            if (bean != null) {
                                                String code = bean.getCode();
                                                if (TextUtils.equals("0", code)) {
                                                    callback.onSuccess(bean);
                                                } else {
                                                    String message = bean.getMessage();
                                                    callback.onFailure(message);
                                                }
                                            } else {
                                                callback.onFailure(new Exception());
                                            }
                                        } else {
                                            callback.onFailure(new Exception());
                                        }
                                    } else {
                                        callback.onFailure(new Exception());
                                    }
                                }
                            });
                }

                @Override
                public void onNotLoggedIn() {
                    callback.onFailure("not login");
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }
            });
        }
    }

    /**
     * 上传位置
     */
    public void iotUploadLocation() {
        if (account != null) {
            //  判断token
            account.checkToken(new LPAWSIOTManager.TokenCallback() {
                @Override
                public void onSuccess(String token) {
                    // Defaults stay at 0.0 when the location util has no fix yet, so a position of
                    // 0,0 is uploaded rather than the upload being skipped.
                    double mLatitude = 0.00;
                    double mLongitude = 0.00;
                    LPLocation location = LPAVSManager.getInstance().getLocationUtil().getLpLocation();
                    if (location != null) {
                        mLatitude = location.getLatitude();
                        mLongitude = location.getLongitude();
                    }
                    // 上传位置
                    Logger.info("LPAWSIOTManager", "开始上传位置...");
                    LocationUpload upload = new LocationUpload(mLatitude, mLongitude, androidId);
                    IOTAccountRequestManager.saveLiveLocation(
                            upload,
                            token,
                            new HttpRequestUtils.ResultCallback() {
                                @Override
                                public void onFailure(Exception e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onSuccess(Object result) {
                                    if (result != null && result instanceof OkHttpResponseItem) {
                                        OkHttpResponseItem item = (OkHttpResponseItem) result;
                                        String body = item.body;
                                        Logger.info("LPAWSIOTManager", "位置上传结果 : body === " + body);
                                    }
                                }
                            }
                    );
                }

                @Override
                public void onNotLoggedIn() {
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    // ------------------------------------------------------------------------------- IOT相关 -------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------- MQTT -------------------------------------------------------------------------------

    /**
     * 注册当前设备
     */
    public void registerDevice(boolean isLogin) {
        System.out.println("androidId == " + androidId);
        account.checkToken(new LPAWSIOTManager.TokenCallback() {
            @Override
            public void onSuccess(String token) {
                MqttHelper
                        .getInstance(appContext)
                        .addDevice(token, isLogin, androidId, null, "DEVICE", "SPEAKER", new MqttHelper.OnConnectedListener() {
                            @Override
                            public void onConnected() {
                                Logger.info("LPAWSIOTManager", "设备注册成功...");
                                subscribeTopicUpdate();
                                subscribeTopicGet();
                            }
                        });
            }

            @Override
            public void onNotLoggedIn() {
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Optional listener for UI-facing events; while it is null, multi-contact lists, page
     * selections, multi-place navigation and destination notifications are dropped.
     */
    private IotSubscribeCallback subscribeCallback;

    public void setIotSubscribeCallback(IotSubscribeCallback callback) {
        this.subscribeCallback = callback;
    }

    /**
     * 订阅update话题
     */
    public void subscribeTopicUpdate() {
        // For an androidId of abc this yields $aws/things/abc/shadow/update/accepted.
        String topic = String.format("$aws/things/%s/shadow/update/accepted", androidId);
        MqttHelper.getInstance(appContext).subscribe(topic, androidId, new MqttHelper.OnMessageArrived() {
            @Override
            public void onNewMessage(String response) {
                Logger.info("LPAWSIOTManager", "Update订阅成功 : response === " + response);
                if (!TextUtils.isEmpty(response)) {
                    SubscribeTopicBean subscribeTopicBean = GsonCore.fromJson(response, SubscribeTopicBean.class);
                    // The shared contacts list is emptied on every message, so a listener that
                    // kept the list it was handed will see it cleared by the next update.
                    contacts.clear();
                    // Empty defaults let the report below still be built when the JSON fails to
                    // parse or carries no desired section.
                    String simpleCard = "";
                    String origin = "";
                    if (subscribeTopicBean != null) {
                        System.out.println("subscribeTopicBean === " + subscribeTopicBean.toString());
                        SubscribeTopicBean.StateBean topicBeanState = subscribeTopicBean.getState();
                        if (topicBeanState != null && topicBeanState.getDesired() != null) {
                            System.out.println("topicBeanState === " + topicBeanState.toString());
                            simpleCard = topicBeanState.getDesired().getSimpleCard();
                            origin = topicBeanState.getDesired().getOrigin();
                            if (!TextUtils.isEmpty(simpleCard)) {
                                switch (simpleCard) {
                                    case "Call":
                                        // With no number given, contacts are matched by name.
                                        // Exactly one match dials directly. Zero or several
                                        // matches go to the listener, so it can receive an empty
                                        // list.
                                        if (TextUtils.isEmpty(topicBeanState.getDesired().getContactPhoneNumber())) {
                                            // 根据名字添加联系人
                                            addContactsByName(topicBeanState.getDesired().getContactName());
                                            // 打电话
                                            if (!contacts.isEmpty() && contacts.size() == 1) {
                                                callPhoneNumber(contacts.get(0).getContactPhoneNumber());
                                            } else if (subscribeCallback != null) {
                                                // 显示联系人列表
                                                subscribeCallback.onContactsListMessageCome(contacts);
                                            }
                                        } else {
                                            // 打电话
                                            callPhoneNumber(topicBeanState.getDesired().getContactPhoneNumber());
                                        }
                                        break;
                                    case "Page":
                                        if (subscribeCallback != null) {
                                            subscribeCallback.onSelected(topicBeanState.getDesired().getOrdinalNumber());
                                        }
                                        break;
                                    case "Navigate":
                                        // A null list does nothing. A single place starts
                                        // navigation with its placeId and the navigate value as
                                        // the name. Any other size, including zero, goes to the
                                        // listener as a NovemberBean.
                                        List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList = topicBeanState.getDesired().getPlaceList();
                                        if (placeList != null) {
                                            if (placeList.size() == 1) {
                                                skipGoogleMap(placeList.get(0).getPlaceId(), topicBeanState.getDesired().getNavigateValue());
                                            } else if (subscribeCallback != null) {
                                                subscribeCallback.onNovemberListMessageCome(
                                                        new NovemberBean(topicBeanState.getDesired().getNavigateValue(), placeList)
                                                );
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
                    // The report built below always starts with this exact prefix, so the device's
                    // own publish echoed back on update/accepted is ignored here instead of being
                    // answered again in a loop.
                    if (response.startsWith("{\"state\":{\"desired\":null,")) {
                        return;
                    }
                    PublishBean publishBean = new PublishBean();
                    publishBean.getState().setDesired(null);
                    publishBean.getState().getReported().setOrigin(origin);
                    publishBean.getState().getReported().setSimpleCard(simpleCard);
                    publishBean.getState().getReported().setResult("success");
                    // Contact
                    publishBean.getState().getReported().getResultObj().setContactList(contacts);
                    String content = GsonCore.toJson(publishBean);
                    StringBuilder stringBuilder = new StringBuilder(content);
                    // Index 10 falls right after the ten characters {"state":{, so for serialized
                    // text such as {"state":{"reported":...} the result becomes
                    // {"state":{"desired":null,"reported":...}. This works only while state is the
                    // first field and the JSON is compact.
                    stringBuilder.insert(10, "\"desired\":null,");
                    String content_new = stringBuilder.toString();
                    Logger.info("LPAWSIOTManager", "publish : " + content_new);
                    // Publishes to the plain update topic; the accepted echo of this message is
                    // the one filtered out above.
                    MqttHelper.getInstance(appContext).publish(String.format("$aws/things/%s/shadow/update", androidId), content_new);
                }
            }
        });
    }

    /**
     * 订阅get话题
     */
    public void subscribeTopicGet() {
        String topic = String.format("$aws/things/%s/shadow/get/accepted", androidId);
        MqttHelper.getInstance(appContext).subscribe(topic, androidId, new MqttHelper.OnMessageArrived() {
            @Override
            public void onNewMessage(String response) {
                AvsUtil.printLongLog("LPAWSIOTManager", "Get订阅成功 : response === " + response);
            }
        });
    }

    // ------------------------------------------------------------------------------- MQTT -------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------- MQTT Message Handle -------------------------------------------------------------------------------

    /**
     * 重新设定目的地
     */
    public void setDestination(double latitude, double longitude) {
        // 设置预约点经纬度
        ContextPool.getInstance().mLatitude = latitude;
        // Stores the coordinates in ContextPool's shared fields, where other code can read them;
        // nothing here sends them to the cloud.
        ContextPool.getInstance().mLongitude = longitude;
    }

    /**
     * 设置目的地，接收到IOT下发的指令
     */
    public void onSetDestinationNotify(DestinationBean objectBean) {
        // 回传监听
        if (subscribeCallback != null) {
            // Forwards the destination to the listener only when one is set; otherwise the
            // notification is dropped.
            this.subscribeCallback.onLPAVSSetDestinationNotify(objectBean);
        }
    }

    /**
     * 导航
     */
    public void skipGoogleMap(String placeId, String placeName) {
        // Delegates to the location util owned by LPAVSManager, passing the application context
        // along with the place id and its display name.
        LPAVSManager.getInstance().getLocationUtil().skipGoogleMap(appContext, placeId, placeName);
    }

    // ------------------------------------------------------------------------------- MQTT Message Handle -------------------------------------------------------------------------------

    private List<ContactBean> contacts = new ArrayList<>();

    /**
     * 根据名字添加联系人
     *
     * @param name
     */
    private void addContactsByName(String name) {
        // An empty name adds nothing, so the Call branch then hands an empty list to the listener.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        ContentResolver cr = appContext.getContentResolver();
        // Reads every contact and filters in Java, because matching is a case-insensitive
        // substring test; for example, ann matches both Anna and Joanne.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            AvsUtil.showLongToast(appContext, "Call error...");
            return;
        }
        while (cursor.moveToNext()) {
            //获取联系人姓名
            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            System.out.println("姓名 === " + contactName);
            if (TextUtils.isEmpty(contactName) || !contactName.toLowerCase().contains(name.toLowerCase())) {
                continue;
            }
            ContactBean contactsBean = new ContactBean();
            contactsBean.setContactName(contactName);
            //获取Id
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // 等同于  select * from phone where contact_id = #id
            //ContactsContract.CommonDataKinds.Phone.CONTENT_URI 表示要查询的Uri
            //projection 用来告诉系统我们要查那什么东西？
            //selection 告诉系统，我们的条件是什么？
            //selectionArgs 是对selection设置过滤条件后的值填充
            //sortOrder 按照结果排序
            Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    "contact_id=" + id, null, null);
            // A null phone cursor ends the whole search after closing the outer cursor, keeping
            // whatever contacts were already collected.
            if (phone == null) {
                cursor.close();
                return;
            }
            while (phone.moveToNext()) {
                //获取电话号码
                String phoneNumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Dashes and spaces are stripped before use, so 12-34 56 becomes 123456.
                phoneNumber = phoneNumber.replace("-", "").replace(" ", "");
                System.out.println("PhoneNumber === " + phoneNumber);
                // 空判断
                if (TextUtils.isEmpty(phoneNumber)) {
                    // A number that is empty after stripping is skipped, so a contact is only
                    // added once a usable number is found.
                    continue;
                }
                contactsBean.setContactPhoneNumber(phoneNumber);
                contacts.add(contactsBean);
                // Only the first usable number is kept for each contact; a contact with no usable
                // number is never added.
                break;
            }
            phone.close();
        }
        cursor.close();
    }

    /**
     * The three outcomes of LPAWSIOTAccount.checkToken. onSuccess receives the access token that
     * each request here forwards. Every caller in this class handles onNotLoggedIn separately from
     * onFailure.
     */
    public interface TokenCallback {
        void onSuccess(String token);

        void onNotLoggedIn();

        void onFailure(Exception e);
    }

}

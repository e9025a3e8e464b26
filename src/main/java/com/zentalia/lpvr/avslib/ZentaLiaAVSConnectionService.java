/*
 * Runs as a sticky foreground Android service that keeps one long-lived GET open to the manager's
 * directives URL and feeds its multipart stream to AndroidSystemHandler. Network-available signals
 * come from a broadcast receiver on API 23 and from a network callback on every other level; each
 * one submits openDownchannel to a dedicated thread. Once the synchronize-state event gets a 2xx
 * status, the service is marked online, a heartbeat chain starts and a recycle timer is armed. The
 * main-looper handler turns those timers into cancelDownchannel and sendHeartbeat calls. When an
 * open attempt ends, whether by error, cancel or the stream closing, the service goes offline,
 * waits and reopens, and each attempt re-checks the account and the network.
 */
package com.zentalia.lpvr.avslib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsExceptionMessage;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.NetUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import app.log.Logger;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ZentaLiaAVSConnectionService extends Service {
    private static final String TAG = "ZentaLiaAVSConnection";
    private static final String PRIMARY_CHANNEL = "com.zentalia.lpvr.avslib.MUSIC_CHANNEL_ID";
    /**
     * Notification id passed to startForeground; the channel id above is used both when creating
     * the channel and when building the notification.
     */
    private static final int PRIMARY_NOTIFY = 412;
    private static final String AUTHORIZATION = "Authorization";
    /**
     * 240000 ms is 240 s between successful heartbeats.
     */
    private static final long PING_INTERVAL = 240000L;
    /**
     * 3000000 ms is 50 minutes, after which the open downchannel is cancelled so the reconnect
     * loop opens a fresh one.
     */
    private static final long DOWNCHANNEL_INTERVAL = 3000000L;

    private final IBinder binder = new DownchannelBinder();
    /**
     * Volatile because worker threads read it, while onDestroy clears it on the main thread; it is
     * copied from the manager once, in onCreate.
     */
    private volatile LPAlexaAccount account;
    private NotificationManager notificationManager;
    /**
     * Guards against starting or stopping foreground mode twice.
     */
    private boolean foregroundStarted;
    /**
     * Set true only by the synchronize-state callback and set false when an open attempt ends;
     * sendHeartbeat does nothing while it is false.
     */
    private boolean online;

    /**
     * Kept so cancelDownchannel can abort the blocking request from the handler or heartbeat
     * threads; it is not cleared after use.
     */
    private Call downchannelCall;
    private AndroidSystemHandler systemHandler;

    private DownChannelStateChangeListener stateChangeListener;
    private ConnectivityManager connectivityManager;
    // the network monitor, unregistered in onDestroy
    private BroadcastReceiver netChangeReceiver;
    private ConnectivityManager.NetworkCallback networkCallback;
    // 0x50 closes the downchannel after its lifetime, 0xC4 sends a heartbeat
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x50:
                    cancelDownchannel();
                    break;
                case 0xC4:
                    sendHeartbeat();
                    break;
            }
        }
    };

    private void stopForegroundNotification() {
        if (foregroundStarted) {
            foregroundStarted = false;
            // Cancels every notification this app has posted, not only the foreground one.
            notificationManager.cancelAll();
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.error(TAG, "downchannel service onCreate...");
        // Registers this instance with the manager before anything else, and onStartCommand
        // repeats the registration after a sticky restart.
        getAvsManager().setConnectionService(this);
        // The manager must be set before registerNetworkMonitor and isNetworkConnected run, since
        // both read it.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        systemHandler = new AndroidSystemHandler(getAvsManager());
        account = getAvsManager().getAccount();
        startForegroundNotification();
        // onCreate does not open the downchannel itself; the monitor registered here calls
        // openDownchannel when it reports a network as available.
        registerNetworkMonitor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.error(TAG, "downchannel service onDestroy...");
        stopForegroundNotification();
        if (netChangeReceiver != null) {
            unregisterReceiver(netChangeReceiver);
        }
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        // Drops every pending recycle and heartbeat message so neither fires after the service is
        // gone.
        handler.removeCallbacksAndMessages(null);
        // without an account the reopen that follows the cancel does nothing, and no heartbeat
        // is sent
        account = null;
        cancelDownchannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.error(TAG, "onStartCommand...");
        getAvsManager().setConnectionService(this);
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.error(TAG, "onUnbind...");
        return super.onUnbind(intent);
    }

    private Notification createNotification() {
        // Notification channels exist only from API 26, so older levels build the notification
        // without creating a channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(PRIMARY_CHANNEL, "Downchannel Service",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Downchannel Service");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PRIMARY_CHANNEL);
        // No sound is set on both the channel and the builder, so starting foreground mode makes
        // no noise.
        builder.setSound(null);
        return builder.build();
    }

    private LPAVSManager getAvsManager() {
        return LPAVSManager.getInstance();
    }

    private void registerNetworkMonitor() {
        // Only API 23 exactly uses the CONNECTIVITY_ACTION broadcast; every lower and higher level
        // takes the callback branch.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(netChangeReceiver = new NetChangeReceiver(), intentFilter);
        } else {
            if (connectivityManager != null) {
                // An empty NetworkRequest matches any network; onAvailable opens the downchannel,
                // while onLost only reports state, because the open request fails on its own and
                // enters the retry path.
                connectivityManager.requestNetwork(new NetworkRequest.Builder().build(), networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        Logger.error(TAG, "网络可用..." + isNetworkConnected());
                        openDownchannel();
                        getAvsManager().sendConnectionState();
                        onNetworkStateChanged();
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        Logger.error(TAG, "网络不可用..." + isNetworkConnected());
                        getAvsManager().sendConnectionState();
                        onNetworkStateChanged();
                    }
                });
            }

        }
    }

    private void sendHeartbeat() {
        Logger.info(TAG, "Sending heartbeat");
        // The handler fires on the main thread, so the blocking ping is moved to a cached pool
        // thread.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                // If the account is missing, is not logged in, or the service is offline, nothing
                // is sent and no new heartbeat is scheduled, so the chain stops until the next
                // successful synchronize.
                if (account != null) {
                    if (account.checkLoginState(false)) {
                        if (online) {
                            boolean success = false;
                            ResponseBody responseBody = null;
                            try {
                                Request request = new Request.Builder()
                                        .url(getAvsManager().getPingUrl())
                                        .get()
                                        .addHeader(AUTHORIZATION, "Bearer " + account.getAccessToken())
                                        .build();
                                // Uses a plain copy of the shared client with its default
                                // timeouts, unlike the downchannel's unlimited ones.
                                Response response = ClientUtil.getInstance().getClient().newBuilder().build().newCall(request).execute();
                                responseBody = response.body();
                                if (response.isSuccessful()) {
                                    success = true;
                                    Logger.info(TAG, "Sending heartbeat Success");
                                } else {
                                    if (responseBody != null) {
                                        String errorBody = responseBody.string();
                                        Logger.error(TAG, "sendHeartbeat error : " + response.code() + errorBody);
                                        // The error body is parsed as an AVS exception message;
                                        // only the code UNAUTHORIZED_REQUEST_EXCEPTION, matched
                                        // case-insensitively, logs the manager's account out.
                                        AvsExceptionMessage avsExceptionMessage = GsonCore.fromJson(errorBody, AvsExceptionMessage.class);
                                        if (avsExceptionMessage != null && avsExceptionMessage.getPayload() != null
                                                && !TextUtils.isEmpty(avsExceptionMessage.getPayload().getCode())
                                                && avsExceptionMessage.getPayload().getCode().equalsIgnoreCase("UNAUTHORIZED_REQUEST_EXCEPTION")) {
                                            getAvsManager().getAccount().logOut();
                                        }
                                    }


                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.error(TAG, "Sending heartbeat Failure : " + e.toString());
                            } finally {
                                if (responseBody != null) {
                                    responseBody.close();
                                }
                                if (!success) {
                                    // Any failed ping, whether a non-2xx status or an exception,
                                    // cancels the downchannel, which makes the downchannel thread
                                    // run its finally block and reconnect.
                                    cancelDownchannel();
                                }
                            }
                            if (success) {
                                // Only a successful ping keeps the chain going, 240 s later.
                                scheduleHeartbeat(PING_INTERVAL);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The synchronized lock covers only submitting the task; the request and the stream parsing
     * run later on the dedicated downchannel thread.
     */
    synchronized void openDownchannel() {
        ThreadPoolUtil.getInstance().getDownchannelThread().execute(new Runnable() {
            @Override
            public void run() {
                if (account != null && account.checkLoginState(true)) {
                    // Together with the login check and isNetworkConnected, this is the only thing
                    // that stops the reconnect loop: when any check fails, the task returns
                    // without scheduling another open.
                    if (account.getState() == 0) {
                        if (isNetworkConnected()) {
                            ResponseBody body = null;
                            // Delay before the next open attempt: 2000 ms by default, raised in
                            // the catch block for network errors.
                            long stepTime = 2 * 1000L;
                            try {
                                // Zero timeouts mean OkHttp never times out the connect, read or
                                // write, so the stream can stay open for the whole 50-minute
                                // lifetime.
                                OkHttpClient client = ClientUtil.getInstance().getClient().newBuilder()
                                        .connectTimeout(0, TimeUnit.MILLISECONDS)
                                        .readTimeout(0, TimeUnit.MILLISECONDS)
                                        .writeTimeout(0, TimeUnit.MILLISECONDS)
                                        .build();
                                Request request = new Request.Builder()
                                        .url(getAvsManager().getDirectivesUrl())
                                        .get()
                                        .addHeader(AUTHORIZATION, "Bearer " + account.getAccessToken())
                                        .build();
                                // Stored before execute so that another thread can cancel this
                                // exact call while it blocks.
                                downchannelCall = client.newCall(request);
                                Response response = downchannelCall.execute();
                                body = response.body();
                                if (body != null) {
                                    if (response.isSuccessful()) {
                                        Logger.info(TAG, "openDownchannel success...");
                                        if (getAvsManager().getPlayer() != null) {
                                            getAvsManager().getPlayer().updateState();
                                        }
                                        // After a successful open the service sends three events:
                                        // verify-gateway, discovery with the account's report
                                        // JSON, and synchronize-state. Only synchronize-state has
                                        // a callback, and that callback moves the service online.
                                        getAvsManager().sendEvent(LPAVSEvent.getVerifyGatewayEvent(), "", null);
                                        getAvsManager().sendEvent(LPAVSEvent.getDiscoveryEvent(account.getAddOrUpdateReportEventJson()),
                                                account.getAccessToken(), null);
                                        getAvsManager().sendEvent(LPAVSEvent.getSynchronizeStateEvent(), "", new AvsSendEventCallback() {
                                            @Override
                                            public void success(int status) {
                                                // A 2xx status re-arms the 50-minute recycle, marks
                                                // the service online and fires the first heartbeat
                                                // at once, delay 0.
                                                if (status >= 200 && status < 300) {
                                                    if (handler.hasMessages(0x50)) {
                                                        handler.removeMessages(0x50);
                                                    }
                                                    handler.sendEmptyMessageDelayed(0x50, DOWNCHANNEL_INTERVAL);
                                                    online = true;
                                                    scheduleHeartbeat(0);
                                                    if (stateChangeListener != null) {
                                                        stateChangeListener.onOnline();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void failure() {

                                            }

                                            @Override
                                            public void complete() {

                                            }
                                        });

                                        String boundaryHint = ResponseParser.getBoundary(response);
                                        // Parsing runs on this downchannel thread; the finally
                                        // block runs once it returns or throws, for example after
                                        // a cancel.
                                        systemHandler.parseMultipartResponse(body, boundaryHint);
                                    } else {
                                        // On a non-2xx response the body is read as an error
                                        // message, and UNAUTHORIZED_REQUEST_EXCEPTION logs the
                                        // account out, so the next attempt's login check can end
                                        // the loop.
                                        String responseBody = body.string();
                                        Logger.error(TAG, "openDownChannel error : " + response.code() + responseBody);
                                        AvsExceptionMessage avsExceptionMessage = GsonCore.fromJson(responseBody, AvsExceptionMessage.class);
                                        if (avsExceptionMessage != null && avsExceptionMessage.getPayload() != null
                                                && !TextUtils.isEmpty(avsExceptionMessage.getPayload().getCode())
                                                && avsExceptionMessage.getPayload().getCode().equalsIgnoreCase("UNAUTHORIZED_REQUEST_EXCEPTION")) {
                                            getAvsManager().getAccount().logOut();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Cancels the stored call so that a partly set-up request does not
                                // stay open.
                                cancelDownchannel();
                                // network errors wait longer before reconnecting
                                if (e instanceof SocketException || e instanceof UnknownHostException) {
                                    // For example, an UnknownHostException gives 2000 + 10000 =
                                    // 12000 ms before the next attempt, while other exceptions
                                    // keep 2000 ms.
                                    stepTime = 2 * 1000L;
                                    stepTime += 10 * 1000L;
                                }
                                String errorLog = "exception ::: " + e.toString() + "\n" + Arrays.toString(e.getStackTrace()).replace(",", "\n");
                                Logger.error(TAG, errorLog);
                            } finally {
                                // Every attempt ends here: the service goes offline, pending
                                // recycle and heartbeat messages are removed so they cannot act on
                                // the next call, and the listener hears onOffline.
                                online = false;
                                if (handler.hasMessages(0x50)) {
                                    handler.removeMessages(0x50);
                                }
                                if (handler.hasMessages(0xC4)) {
                                    handler.removeMessages(0xC4);
                                }
                                if (stateChangeListener != null) {
                                    stateChangeListener.onOffline();
                                }
                                if (body != null) {
                                    body.close();
                                }

                                try {
                                    // The downchannel client was built with newBuilder, so it
                                    // shares this connection pool; evicting idle connections makes
                                    // the next attempt open a fresh connection.
                                    ClientUtil.getInstance().getClient().connectionPool().evictAll();
                                    int unclosedCount = ClientUtil.getInstance().getClient().connectionPool().connectionCount();
                                    int idleCount = ClientUtil.getInstance().getClient().connectionPool().idleConnectionCount();
                                    Logger.error(TAG, "未关闭的连接" + unclosedCount + "\n" + "空闲的连接" + idleCount);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                onDownchannelStateChanged(false);
                                // Blocks the downchannel thread for 2000 or 12000 ms and then
                                // submits a new attempt, which re-checks the account and the
                                // network before connecting.
                                SystemClock.sleep(stepTime);
                                openDownchannel();
                            }
                        }
                    }
                }
            }
        });
    }

    public void startForegroundNotification() {
        if (!foregroundStarted) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Clears this app's earlier notifications before the foreground notification is
                // posted.
                notificationManager.cancelAll();
            }
            Notification notification = createNotification();
            if (notification != null) {
                startForeground(PRIMARY_NOTIFY, notification);
                foregroundStarted = true;
            }
        }
    }


    boolean isNetworkConnected() {
        if (connectivityManager != null) {
            // Returns false when there is no connectivity manager or no active network, and
            // otherwise reports whether the active network is connected.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    public void setStateChangeListener(DownChannelStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    /**
     * Cancelling makes the blocked execute or stream read fail on the downchannel thread, which
     * leads to the finally block and the reconnect; a call that is already cancelled is skipped.
     */
    void cancelDownchannel() {
        if (downchannelCall != null && !downchannelCall.isCanceled()) {
            downchannelCall.cancel();
        }
    }

    /**
     * Removing the pending 0xC4 first keeps at most one heartbeat queued; a delay of 0 runs it on
     * the next main-loop pass.
     */
    private void scheduleHeartbeat(long time) {
        if (handler.hasMessages(0xC4)) {
            handler.removeMessages(0xC4);
        }
        handler.sendEmptyMessageDelayed(0xC4, time);
    }


    synchronized void onStateSync(boolean isonline) {

    }

    void onStateChanged(boolean connected) {

    }

    private void onNetworkStateChanged() {

    }

    private void onDownchannelStateChanged(boolean state) {

    }

    public void onSessionChanged(boolean isLive) {
    }

    /**
     * Called from the downchannel and pool threads, not from the main thread: onOnline after a 2xx
     * synchronize, and onOffline each time an open attempt ends.
     */
    public interface DownChannelStateChangeListener {
        void onOnline();

        void onOffline();
    }

    /**
     * Has no methods, so binding clients get only the handle and no API through it.
     */
    public class DownchannelBinder extends Binder {
        public DownchannelBinder() {
        }
    }

    public class NetChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                int state = NetUtil.getNetWorkState(context);
                // NetUtil states 0 and 1 take the available path, which reopens the downchannel;
                // any other value only reports the connection state.
                if (state == 0 || state == 1) {
                    Logger.error(TAG, "网络可用..." + isNetworkConnected());
                    openDownchannel();
                    getAvsManager().sendConnectionState();
                    onNetworkStateChanged();
                } else {
                    Logger.error(TAG, "网络不可用..." + isNetworkConnected());
                    getAvsManager().sendConnectionState();
                    onNetworkStateChanged();
                }
            }
        }
    }
}

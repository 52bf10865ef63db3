/*
 * Sends a text message after the SEND_SMS permission check and reports the outcome once through a
 * caller-supplied callback. requestSendSms stores the callback and user data in static fields and
 * registers a receiver for the send-result broadcast before asking for permission. The send path
 * splits and sends the message. The result reaches the callback either from the receiver or from
 * the delayed completeSuccess; both clear the static state and unregister the receiver, so a later
 * report finds no callback and does nothing. Only one send is tracked at a time, as a new request
 * overwrites the stored callback.
 */
package app.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;

import java.util.List;

import permission.PermissionUtils;

public class SmsSender {

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILURE = 0;

    /**
     * Delay after each part is sent before completeSuccess reports success, unless a broadcast
     * result has already cleared the callback.
     */
    public static final int RESULT_DELAY_MS = 5000;

    public static SmsResultCallback pendingCallback;
    public static Object pendingData;
    public static BroadcastReceiver resultReceiver;
    /**
     * Parts still awaiting an OK result; set by the send runnable and counted down by the
     * receiver.
     */
    private static int pendingParts;

    public interface SmsResultCallback {
        void onResult(int status, Object extra);
    }

    /**
     * r is handed to the permission check next to the send, settings and dismiss runnables, and
     * PermissionUtils decides when it runs; any Throwable from the permission step is ignored.
     */
    public static void requestSendSms(final String phone, final String msg,
                                      SmsResultCallback callback,
                                      Object userData,
                                      final Runnable r) {
        pendingCallback = callback;
        pendingData = userData;
        registerResultReceiver();
        try {
            requestPermissionAndSend(phone, msg, r);
        } catch (Throwable err) {
        }
    }

    public static void requestPermissionAndSend(final String phone, final String msg, final Runnable r) {
        // createSendRunnable does the sending, createGrantRunnable opens the app's settings page
        // and logs a click, and createDismissRunnable only logs.
        Runnable grantRunnable = createSendRunnable(phone, msg);
        Runnable settingsRunnable = createGrantRunnable();
        Runnable dismissRunnable = createDismissRunnable();
        String msgContent = APP.getString(R.string.zz_tip_msg_permission_request_sendsms);

        PermissionUtils.checkPermissionWithTip("", "android.permission.SEND_SMS", msgContent, grantRunnable, r, settingsRunnable, dismissRunnable);
    }

    public static Runnable createSendRunnable(final String phone, final String msg) {
        return new Runnable() {
            @Override
            public void run() {
                SmsManager sms = SmsManager.getDefault();
                // Every part shares one broadcast PendingIntent with request code 0, so the
                // receiver cannot tell parts apart and relies on the pendingParts count.
                Intent resultIntent = new Intent("com.torbedor.iReader.smssendresult");
                List<String> msgList = sms.divideMessage(msg);
                // Example: a message split into 3 parts sets pendingParts to 3; the first two OK
                // results bring it to 2 and 1 and return, and the third reports success.
                pendingParts = msgList.size();
                for (String mes : msgList) {
                    sms.sendTextMessage(phone, null, mes, null,
                            PendingIntent.getBroadcast(APP.getAppContext(),
                                    0, resultIntent, 0));
                    // One delayed success is posted per part on the current handler; only the
                    // first one to run while the callback is still set has an effect.
                    APP.getCurrHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            completeSuccess();
                        }
                    }, RESULT_DELAY_MS);
                }
            }
        };
    }

    public static Runnable createGrantRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                PermissionUtils.openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                ArrayMap<String, String> map = new ArrayMap<>();
                // Both popup events use pos "2"; tg is "1" for the settings choice and "0" for
                // dismiss.
                map.put("tg", "1");
                map.put("pos", "2");
                BEvent.event("usPe_popup_click", map);
            }
        };
    }

    public static Runnable createDismissRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg", "0");
                map.put("pos", "2");
                BEvent.event("usPe_popup_click", map);
            }
        };
    }

    private static void setCallback(SmsResultCallback cb) {
        pendingCallback = cb;
    }

    private static void setPendingData(Object data) {
        pendingData = data;
    }

    private static void completeSuccess() {
        notifySuccess();
    }

    public static void registerResultReceiver() {
        // Drops any receiver left from a previous request first, so at most one is registered.
        unregisterResultReceiver();
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Waits for every part's result, so the first failure or the last success is reported.
                if (getResultCode() == Activity.RESULT_OK && --pendingParts > 0) {
                    return;
                }
                unregisterResultReceiver();
                if (pendingCallback == null) {
                    return;
                }
                if (intent.getAction().equals("com.torbedor.iReader.smssendresult")) {
                    if (getResultCode() == Activity.RESULT_OK) {
                        pendingCallback.onResult(STATUS_SUCCESS, pendingData);
                    } else {
                        pendingCallback.onResult(STATUS_FAILURE, pendingData);
                    }
                }
                // Clearing the static state here turns any pending delayed success into a no-op.
                setCallback(null);
                setPendingData(null);
            }
        };
        APP.getAppContext().registerReceiver(resultReceiver, new IntentFilter("com.torbedor.iReader.smssendresult"));
    }

    public static void unregisterResultReceiver() {
        // The null check makes repeated calls harmless, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (resultReceiver != null) {
            APP.getAppContext().unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    public static void notifySuccess() {
        unregisterResultReceiver();
        if (pendingCallback == null) {
            return;
        }
        pendingCallback.onResult(STATUS_SUCCESS, pendingData);
        pendingCallback = null;
        pendingData = null;
    }

    public static void notifyFailure() {
        unregisterResultReceiver();
        if (pendingCallback == null) {
            return;
        }
        pendingCallback.onResult(STATUS_FAILURE, pendingData);
        pendingCallback = null;
        pendingData = null;
    }

    /**
     * Opens the system messaging app with the number and text filled in instead of sending
     * directly; no callback is involved.
     */
    public static void sendSmsIntent(String phone, String msg) {
        Uri uri = Uri.parse("smsto:" + phone);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", msg);
        APP.startActivity(intent);
    }

    /**
     * Unlike notifySuccess and notifyFailure, this clears the state without calling the callback.
     */
    public static void releaseSmsState() {
        pendingCallback = null;
        pendingData = null;
        unregisterResultReceiver();
    }

}

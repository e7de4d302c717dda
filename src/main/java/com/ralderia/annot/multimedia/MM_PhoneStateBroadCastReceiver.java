/*
 * Mutes or restores the audio service's music volume from phone broadcasts. An outgoing call
 * mutes. Any other broadcast is judged by the current call state: ringing or off-hook mutes, and
 * idle unmutes. Nothing happens until setService has supplied a service.
 */
package com.ralderia.annot.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ralderia.app.logger.AppLog;

public class MM_PhoneStateBroadCastReceiver extends BroadcastReceiver {

    /**
     * Static, so a service set through one receiver instance is seen by every instance that
     * receives broadcasts.
     */
    private static MM_AudioPlayService service;

    public void setService(MM_AudioPlayService service) {
        MM_PhoneStateBroadCastReceiver.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug("suyu", "onReceive");
        if (service == null)
            return;
        if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)){ //如果是去电
            AppLog.debug("suyu", "1");
            service.setMuted(true);
        }else{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    AppLog.debug("suyu", "3");
                    service.setMuted(false);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    AppLog.debug("suyu", "2");
                    service.setMuted(true);
                    break;
                default:
                    AppLog.debug("suyu", "4");
            }
        }
    }

}

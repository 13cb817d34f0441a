/*
 * Registers a call state listener the first time any broadcast reaches this receiver. When the
 * phone starts ringing, it lowers playback volume, moves the volume bar and saves zone state.
 */
package it.welrodex.hiwifi.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import it.welrodex.hiwifi.activities.NavigationDrawer;
import it.welrodex.hiwifi.activities.PlayerFragment;

public class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * Static, so the listener is registered once per process no matter how many receiver instances
     * the system creates.
     */
    private static boolean listening = false;

    public PhoneStateReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new listener is built on every broadcast, but only the first one is ever passed to
        // listen.
        CallStateListener customPhoneListener = new CallStateListener(context);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(!listening) {
            telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            listening = true;
        }
    }

    public class CallStateListener extends PhoneStateListener {
        Context context;

        public CallStateListener(Context c){
            context = c;
        }

        @Override
        public void onCallStateChanged(int state, String inComingNumber){
            super.onCallStateChanged(state, inComingNumber);
            // Any Throwable from the static player and drawer calls is swallowed, so a failure
            // never escapes the telephony callback.
            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Ringing sets volume to 1, moves the volume bar to 10 and saves zone
                        // state. Off-hook, idle and any other state change nothing.
                        PlayerFragment.setVolume(1L);
                        PlayerFragment.volumeBar.setProgress(10);
                        NavigationDrawer.saveZoneState();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        break;
                    default:
                        break;
                }
            }catch(Throwable error){
            }
        }
    }
}

/*
 * Receives Firebase push messages and routes each one of two ways. Freshchat messages play the
 * default notification ringtone and are then handed to Freshchat. All other messages have their
 * data map copied into a Bundle and passed to PartnerManager.handlePush. When Firebase issues a
 * new token, it is registered with PartnerManager and also given to Freshchat.
 */
package ar.com.solbedor.partner.services;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import ar.com.solbedor.partner.api.PartnerManager;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.i("SOLBEDOR_PARTNER", "Llega push: "+ remoteMessage.getData().toString());
        final PartnerManager partnerManager = PartnerManager.getInstance(getApplicationContext());


        if (Freshchat.isFreshchatNotification(remoteMessage)){
            // A failure to play the sound is only printed, so Freshchat still receives the message
            // below.
            try{
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Freshchat.handleFcmMessage(getApplicationContext(), remoteMessage);
        }
        else {
            Bundle pushData = new Bundle();
            // Each data key becomes a string extra under the same key, so an empty data map yields
            // an empty Bundle.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                pushData.putString(entry.getKey(), entry.getValue());
            }
            partnerManager.handlePush(pushData);
        }

    }

    // Registers the new push token with the backend and with Freshchat.
    @Override
    public void onNewToken(String token) {
        PartnerManager partnerManager = PartnerManager.getInstance(getApplicationContext());
        partnerManager.registerDevice(token, new PartnerManager.ErrorCallback() {
            @Override
            public void onError(String message) {
                // Errors are ignored.
            }
        });
        // Runs whether or not registerDevice reports an error, so Freshchat always gets the latest
        // token.
        Freshchat.getInstance(this).setPushRegistrationToken(token);
    }

}

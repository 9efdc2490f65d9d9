/*
 * Uploads stored signatures one at a time, taking each from the front of the SignatureStore list.
 * Each intent starts sendNextSignature, which uploads only the first record. On confirm, the
 * callback removes that record and sends the next one, so the queue drains until it is empty. On
 * cancel, the same record is retried ten seconds later.
 */
package ar.com.solbedor.partner.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.model.SignatureStore;

import java.util.ArrayList;

public class FirmaService extends IntentService{
    Handler handler;
    PartnerManager.ConfirmCallback signatureCallback = new PartnerManager.ConfirmCallback() {
        @Override
        public void onConfirm() {
            // The record is removed before the next send, so index 0 then points at the next
            // unsent record.
            SignatureStore.removeFirst(getApplicationContext());
            sendNextSignature();
        }

        @Override
        public void onCancel() {
            scheduleRetry();
        }
    };


    public FirmaService() {
        super("FirmaService");
    }


    private void scheduleRetry () {
        handler = new Handler();
        // The delay of 10000 ms means a failed upload is retried after ten seconds, and it keeps
        // retrying until one succeeds.
        handler.postDelayed(new Runnable() {
            public void run() {
                sendNextSignature();
            }
        }, 10000L);
    }

    private void sendNextSignature () {
        ArrayList<SignatureStore> recordsPending = SignatureStore.load(getApplicationContext());

        // An empty store ends the chain, and no retry is scheduled.
        if (recordsPending.size() == 0) {
            return;
        }

        SignatureStore firma = recordsPending.get(0);
        PartnerManager partnerManager = PartnerManager.getInstance(getApplicationContext());
        partnerManager.uploadSignature(firma, signatureCallback);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            sendNextSignature();
        }
    }

}

/*
 * Configures the expansion-file downloader service. It supplies the public key and salt the base
 * class asks for, and names StardomAlarmReceiver as its alarm receiver, and that receiver starts
 * this service again.
 */
package com.nordanix.stardom;

import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class StardomDownloaderService extends DownloaderService {

    @Override
    public String getPublicKey() {
        Log.d("DOWNLOAD", "getPublicKey");
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        Log.d("DOWNLOAD", "getSALT");
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        Log.d("DOWNLOAD", "ogetAlarmReceiverClassName");
        // Returns the fully qualified class name, which ties this service to the receiver that
        // restarts it.
        return StardomAlarmReceiver.class.getName();
    }
    
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    
    /*
     * Replace this with random byte array for live application! */
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0
    };

}

package com.melvotra.sdk.exception_recording;

import android.app.IntentService;
import android.content.Intent;

import com.melvotra.sdk.Utils;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UploadSchedulerService extends IntentService {

    public UploadSchedulerService() {
        super(UploadSchedulerService.class.getName());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        //Schedule upload with a minimum delay of 5 sec.
        Utils.scheduleUpload(getApplicationContext(), 5000, false);

    }

}

/*
 * Provides two static helpers: Base64-encoding a string into a single line, and queuing
 * UploadIntentService through JobScheduler to run after a delay on an unmetered network.
 */
package com.melvotra.sdk;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

public class Utils {

    static String getBase64String(String baseString) {
        String returnString = "";
        if (baseString != null) {
            // Base64.DEFAULT breaks long output into lines, so newlines are stripped; null input
            // returns the empty string.
            returnString = Base64.encodeToString(baseString.getBytes(), Base64.DEFAULT).replace("\n", "");
        }

        return returnString;
    }

    public static void scheduleUpload(Context context, int delay, boolean instantUpload) {
        // Because the job id is fixed, each call replaces any pending upload job with that id.
        JobInfo.Builder uploadScheduler = new JobInfo.Builder(1000119, new ComponentName(context, UploadIntentService.class));
        uploadScheduler.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        uploadScheduler.setRequiresCharging(false);
        uploadScheduler.setMinimumLatency(delay);

        if(instantUpload) {
            // The deadline makes the job run within about one second even when no unmetered
            // network is available.
            uploadScheduler.setOverrideDeadline(1000);
        }

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(uploadScheduler.build());

        Log.i(MelvoTraInternals.APP_CAM_LOG, "Upload scheduled");
    }

}

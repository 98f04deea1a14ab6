/*
 * Uploads every file in the app's "recordings" folder to the configured server on a background
 * thread and reports the job as finished when the pass is done. Files answered with a 2xx status
 * are deleted, while failed or refused ones stay on disk. The job asks to be rescheduled if any
 * file was kept. The upload URL and API key come from static fields that must be set before the
 * job runs.
 */
package com.melvotra.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Sends each file of the recordings folder to the upload server; what it took is deleted.
 */
public class UploadIntentService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The upload blocks on network I/O, so it runs off the main thread; the reschedule flag is
        // the negation of uploadAll, which is true only when nothing was kept.
        new Thread(() -> jobFinished(params, !uploadAll())).start();
        // Returning true means the work goes on after this call returns, until jobFinished is
        // called.
        return true;
    }

    private boolean uploadAll() {
        boolean allSent = true;
        File[] files = new File(getFilesDir(), "recordings").listFiles();
        if (files == null) {
            // A missing folder (or any listing error) counts as nothing to send, so no reschedule.
            return true;
        }
        for (File file : files) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(MelvoTraInternals.uploadUrl + file.getName()).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Basic " + Utils.getBase64String(MelvoTraInternals.apiKey));
                OutputStream out = connection.getOutputStream();
                out.write(Files.readAllBytes(file.toPath()));
                out.close();
                int code = connection.getResponseCode();
                // Integer division accepts the whole 2xx range, for example 204 / 100 == 2, but
                // 500 / 100 == 5 falls through.
                if (code / 100 == 2) {
                    file.delete();
                    continue;
                }
            } catch (Exception exception) {
                Log.e(MelvoTraInternals.APP_CAM_LOG, "Upload failed", exception);
            }
            // Reached for a non-2xx response or any exception; the file stays for a later run.
            allSent = false;
        }
        return allSent;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        //files that are left wait for the next run
        return true;
    }

}

/*
 * Writes an uncaught exception's message and stack traces to a text file beside the recording
 * path, then starts UploadSchedulerService to queue the upload. Finally it passes the exception to
 * the handler it wraps, so that handler must not be null.
 */
package com.melvotra.sdk.exception_recording;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

public class MelvoTraUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public Thread.UncaughtExceptionHandler defaultHandler;
    private String fileLocation;
    private Context context;

    public MelvoTraUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler, String fileLocation) {
        this.defaultHandler = defaultHandler;
        this.fileLocation = fileLocation;
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The path's .mp4 is swapped for .txt, so /x/rec.mp4 becomes /x/rec.txt; any existing file
        // is overwritten.
        File excFile = new File(fileLocation.replace(".mp4", ".txt"));
        try {
            excFile.createNewFile();
            try (FileOutputStream fOut = new FileOutputStream(excFile)) {
                fOut.write(getInfoFromException(e).getBytes());
            }

        } catch (Exception exception) {
            // Write failures are only printed, so the upload and default handling still run.
            exception.printStackTrace();

        }

        //start UploadSchedulerService to upload the crashed file
        Intent i = new Intent(context, UploadSchedulerService.class);
        context.startService(i);


        //propagate exception to the default handler
        defaultHandler.uncaughtException(t, e);

    }

    private String getInfoFromException(Throwable e) {

        // Output is the message line, one tab-indented "at" line per frame, then a blank gap.
        String error = e.getMessage() + "\n";
        StackTraceElement[] theStackTrace = e.getStackTrace();
        if (theStackTrace.length > 0) {
            for (int i = 0; i < theStackTrace.length; i++) {
                error += "at\t" + theStackTrace[i].toString() + "\n";
            }
            error += "\n\n";
        }
        Throwable theCause = e.getCause();
        if (theCause != null) {
            // Only the direct cause is written; deeper causes in the chain are left out.
            error += "Caused by: " + theCause.toString() + "\n";
            theStackTrace = theCause.getStackTrace();
            for (int i = 0; i < theStackTrace.length; i++) {
                error += "at\t" + theStackTrace[i].toString() + "\n";
            }
        }
        return error;
    }

}

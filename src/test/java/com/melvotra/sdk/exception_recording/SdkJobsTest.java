/*
 * Runs under Robolectric to check three steps of crash reporting. First, the crash handler writes
 * a text report, passes the crash to the previous handler and starts the scheduler service.
 * Second, the scheduler service enqueues the upload job. Third, the upload job deletes accepted
 * files and keeps refused ones. A local mock HTTP server stands in for the upload endpoint, so no
 * network is needed.
 */
package com.melvotra.sdk.exception_recording;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.melvotra.sdk.MelvoTraInternals;
import com.melvotra.sdk.UploadIntentService;
import com.melvotra.sdk.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void crashWritesReportStartsUploadAndPropagates() throws Exception {
        // A one-element array lets the lambda record what the previous handler received.
        Throwable[] propagated = new Throwable[1];
        Throwable crash = new Error("boom", new RuntimeException("root"));
        new MelvoTraUncaughtExceptionHandler(app, (t, e) -> propagated[0] = e, app.getFilesDir() + "/x.mp4")
                .uncaughtException(null, crash);

        // The handler was given an .mp4 path, and the report is expected beside it under the same
        // base name with .txt.
        String report = new String(Files.readAllBytes(new File(app.getFilesDir(), "x.txt").toPath()));
        assertTrue(report.startsWith("boom\nat\t" + crash.getStackTrace()[0] + "\n"));
        // The cause section is expected after two blank lines, with its frames prefixed by "at"
        // and a tab.
        assertTrue(report.contains("\n\n\nCaused by: java.lang.RuntimeException: root\nat\t"));
        assertSame(crash, propagated[0]);
        assertEquals(UploadSchedulerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void schedulerServiceSchedulesUploadAndInstantUploadReplacesIt() {
        // The instance initializer attaches the application as base context so the service can
        // reach system services without being started through the normal lifecycle.
        new UploadSchedulerService() {{ attachBaseContext(app); }}.onHandleIntent(null);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(1000119);
        assertEquals(UploadIntentService.class.getName(), job.getService().getClassName());
        assertEquals(5000, job.getMinLatencyMillis());
        // Checks that the scheduler service sets no deadline on the job.
        assertFalse(job.hasLateConstraint());

        Utils.scheduleUpload(app, 0, true);
        // Scheduling again under the same job id replaces the pending job rather than adding a
        // second one.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertEquals(1000, scheduler.getPendingJob(1000119).getMaxExecutionDelayMillis());
    }

    @Test
    public void uploadJobDeletesTakenFileAndKeepsRefused() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        // The first request gets the default 200 and the second gets 500. Directory listing order
        // is not fixed, so the test matches files by request path, not by name.
        server.enqueue(new MockResponse().setResponseCode(500));
        // The trailing slash makes each request path "/" plus the file name.
        MelvoTraInternals.uploadUrl = server.url("/").toString();
        MelvoTraInternals.apiKey = "key";
        File folder = new File(app.getFilesDir(), "recordings");
        folder.mkdirs();
        for (String name : new String[] {"a.mp4", "a.txt"}) {
            Files.write(new File(folder, name).toPath(), name.getBytes());
        }

        UploadIntentService service = Robolectric.setupService(UploadIntentService.class);
        service.onStartJob(null);
        RecordedRequest taken = server.takeRequest(5, TimeUnit.SECONDS);
        RecordedRequest refused = server.takeRequest(5, TimeUnit.SECONDS);
        // Polls for up to 100 × 50 ms = 5 s while the job's thread finishes and calls jobFinished.
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        String name = taken.getPath().substring(1);
        assertEquals("Basic a2V5", taken.getHeader("Authorization"));
        // Each file was written with its own name as content, so the body identifies the uploaded
        // file.
        assertEquals(name, taken.getBody().readUtf8());
        assertFalse(new File(folder, name).exists());
        assertTrue(new File(folder, refused.getPath().substring(1)).exists());
        // One file was refused, so the job must ask to be rescheduled.
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
    }

}

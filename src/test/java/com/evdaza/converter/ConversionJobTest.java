/*
 * Feeds ConversionJob lines of ffmpeg's console output and checks the duration and percent it
 * derives from them. It then writes a job to a Parcel and reads it back to check that every field
 * survives. RobolectricTestRunner supplies a working android.os.Parcel on the JVM.
 */
package com.evdaza.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversionJobTest
{
    @Test
    public void parsesDurationAndProgress()
    {
        ConversionJob job = new ConversionJob();
        // "00:25:00.00" is 25 × 60 = 1500 seconds.
        job.parseDuration("  Duration: 00:25:00.00, start: 0.000000, bitrate: 1205 kb/s");
        assertEquals(1500, job.durationSeconds);

        // Reset, so the second parse, now with trimmed set, starts from no duration. The test
        // expects a trimmed job's duration to be capped at 600 seconds, the length the trimmed
        // jobs in the other tests pass to ffmpeg with "-t 600".
        job.durationSeconds = 0;
        job.trimmed = true;
        job.parseDuration("  Duration: 00:25:00.00, start: 0.000000, bitrate: 1205 kb/s");
        assertEquals(600, job.durationSeconds);

        // time=00:01:23.45 is 83.45 s of the 600, or 13.9 %. The expected 13 shows that the
        // percent is truncated, not rounded.
        job.updateProgress("frame=  2075 fps=0.0 q=-1.0 size=    5120kB time=00:01:23.45 bitrate= 502.6kbits/s speed= 166x");
        assertEquals(13, job.progress);
        // A line with no time= field leaves the last progress as it was.
        job.updateProgress("Stream mapping:");
        assertEquals(13, job.progress);
    }

    @Test
    public void parcelKeepsEveryField()
    {
        ConversionJob job = new ConversionJob();
        job.title = "clip.mp4";
        job.outputPath = "/out/clip.mp4";
        job.inputPath = "/in/clip.mov";
        job.ffmpegArgs = new String[]{"-i", "/in/clip.mov", "/out/clip.mp4"};
        job.notificationId = 7;
        job.startTime = 123456789L;
        job.durationSeconds = 600;
        job.progress = 42;
        job.trimmed = true;

        Parcel parcel = Parcel.obtain();
        job.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it must go back to 0 before the creator
        // reads.
        parcel.setDataPosition(0);
        ConversionJob copy = ConversionJob.CREATOR.createFromParcel(parcel);

        assertEquals(job.title, copy.title);
        assertEquals(job.outputPath, copy.outputPath);
        assertEquals(job.inputPath, copy.inputPath);
        assertArrayEquals(job.ffmpegArgs, copy.ffmpegArgs);
        assertEquals(job.notificationId, copy.notificationId);
        assertEquals(job.startTime, copy.startTime);
        assertEquals(job.durationSeconds, copy.durationSeconds);
        assertEquals(job.progress, copy.progress);
        assertTrue(copy.trimmed);
    }
}

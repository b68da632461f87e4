/*
 * Holds one conversion's settings and progress, and carries them between components through a
 * Parcel. parseDuration and updateProgress each pull a timestamp out of a text line. The first
 * fills durationSeconds, capped at maxTrimSeconds for trimmed jobs. The second turns a later
 * timestamp into a percentage of that duration. updateProgress therefore changes nothing until
 * parseDuration has set a nonzero duration.
 */
package com.evdaza.converter;

import android.os.Parcel;
import android.os.Parcelable;

public class ConversionJob implements Parcelable
{
    /**
     * 600 seconds. MainActivity also passes this value as the -t length of trimmed jobs, so the
     * cut and the progress base stay equal.
     */
    public static long maxTrimSeconds = 10 * 60; // in seconds

    public String title;
    public String outputPath;
    public String inputPath;
    public String[] ffmpegArgs;
    public boolean trimmed;
    public int notificationId;
    public long startTime;
    public long durationSeconds;
    public int progress;

    public ConversionJob()
    {
    }

    public static final Parcelable.Creator<ConversionJob> CREATOR = new Parcelable.Creator<ConversionJob>()
    {
        public ConversionJob createFromParcel(Parcel in)
        {
            return new ConversionJob(in);
        }

        public ConversionJob[] newArray(int size)
        {
            return new ConversionJob[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with trimmed stored as an
     * int where nonzero means true; changing one order without the other shifts every later field.
     */
    protected ConversionJob(Parcel in)
    {
        title = in.readString();
        outputPath = in.readString();
        inputPath = in.readString();
        ffmpegArgs = in.createStringArray();
        notificationId = in.readInt();
        startTime = in.readLong();
        durationSeconds = in.readLong();
        progress = in.readInt();
        trimmed = in.readInt() != 0;
    }

    /**
     * Expects "H:M:S" in whole numbers; "01:02:03" gives 3600 + 120 + 3 = 3723. Fewer than three
     * parts or a non-numeric part throws, and both callers catch it.
     */
    private static long parseTimeSeconds(String line)
    {
        String[] time = line.split(":");

        long hours = Integer.parseInt(time[0]);
        long minutes = Integer.parseInt(time[1]);
        long seconds = Integer.parseInt(time[2]);

        return (hours * 3600) + (minutes * 60) + seconds;
    }

    public void updateProgress(String line)
    {
        try
        {
            // Takes the text after "time=" up to three characters before " bitrate=", dropping the
            // fraction: "time=00:01:30.25 bitrate=" yields "00:01:30", which is 90 s.
            long currentProgressSeconds = parseTimeSeconds(line.substring(line.indexOf("time=") + 5, line.indexOf(" bitrate=") - 3));
            // With a 600 s duration, 90 s gives 9000 / 600 = 15. A duration of 0 throws
            // ArithmeticException, which is caught, so progress keeps its old value.
            progress = (int) ((currentProgressSeconds * 100) / durationSeconds);
        }
        catch (Exception ignored)
        {
        }
    }

    public void parseDuration(String line)
    {
        try
        {
            // Uses the same cut, between "Duration: " and three characters before ", start: ". A
            // line without ", start: " makes the end index negative and throws, which is caught,
            // so durationSeconds stays as it was.
            durationSeconds = parseTimeSeconds(line.substring(line.indexOf("Duration: ") + 10, line.indexOf(", start: ") - 3));

            // A trimmed output lasts at most maxTrimSeconds, so the percentage base is capped the
            // same way: a 25-minute input gives 600 instead of 1500.
            if (trimmed && durationSeconds > maxTrimSeconds)
            {
                durationSeconds = maxTrimSeconds;
            }
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(outputPath);
        out.writeString(inputPath);
        out.writeStringArray(ffmpegArgs);
        out.writeInt(notificationId);
        out.writeLong(startTime);
        out.writeLong(durationSeconds);
        out.writeInt(progress);
        out.writeInt(trimmed ? 1 : 0);
    }
}

package d.a.a;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the FFmpeg wrapper the app was built with (its classes were obfuscated to d.a.a).
 * It hands on to the ffmpeg of this machine: the path in the system property "ffmpeg.path", or
 * "ffmpeg" on PATH.
 */
public class h
{
    private static h instance;

    /** The one instance. */
    public static h a(Context context)
    {
        if (instance == null)
        {
            instance = new h();
        }
        return instance;
    }

    /** True when ffmpeg runs here. */
    public boolean a()
    {
        try
        {
            return new ProcessBuilder(i.ffmpeg(), "-version").redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Starts ffmpeg with these args in the background; the handler hears of it. */
    public i a(String[] args, d_2 handler) throws IOException
    {
        return new i(args, handler);
    }

    /** True while the task runs, until its handler has heard that it finished. */
    public boolean a(i task)
    {
        return task.running;
    }
}

package d.a.a;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Stand-in for the FFmpeg wrapper's running task: one ffmpeg process, whose output is read on this
 * thread and handed to the handler on the main thread.
 */
public class i extends Thread
{
    boolean running = true;
    private final Process process;
    private final d_2 handler;
    private final Handler main = new Handler(Looper.getMainLooper());

    static String ffmpeg()
    {
        return System.getProperty("ffmpeg.path", "ffmpeg");
    }

    i(String[] args, d_2 handler) throws IOException
    {
        List<String> command = new ArrayList<>();
        command.add(ffmpeg());
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        this.handler = handler;
        main.post(handler::H);
        start();
    }

    @Override
    public void run()
    {
        StringBuilder output = new StringBuilder();
        // ffmpeg ends its progress lines with '\r', the others with '\n'.
        Scanner lines = new Scanner(process.getInputStream()).useDelimiter("[\r\n]+");
        while (lines.hasNext())
        {
            String line = lines.next();
            output.append(line).append('\n');
            main.post(() -> handler.a(line));
        }

        int exitCode;
        try
        {
            exitCode = process.waitFor();
        }
        catch (InterruptedException e)
        {
            exitCode = -1;
        }

        boolean succeeded = exitCode == 0;
        main.post(() ->
        {
            if (succeeded)
            {
                handler.c(output.toString());
            }
            else
            {
                handler.b(output.toString());
            }
            running = false;
            handler.a();
        });
    }
}

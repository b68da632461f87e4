package d.a.a;

/**
 * Stand-in for the FFmpeg wrapper's response handler (the wrapper's classes were obfuscated to
 * d.a.a). Every call comes on the main thread.
 */
public interface d_2
{
    /** ffmpeg has started. */
    void H();

    /** A line that ffmpeg printed. */
    void a(String line);

    /** ffmpeg failed; its whole output. */
    void b(String output);

    /** ffmpeg succeeded (exit 0); its whole output. */
    void c(String output);

    /** ffmpeg has finished, after b or c. */
    void a();
}

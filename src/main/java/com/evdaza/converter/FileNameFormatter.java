/*
 * One regex pass turns a title into a file name; each bad character is swapped for one "_", so the
 * result is as long as the title.
 */
package com.evdaza.converter;

/**
 * Makes a title safe to use as a file name.
 */
public class FileNameFormatter
{
    /**
     * Each character a file name can't hold (\ / : * ? " < > | and control characters) becomes "_".
     */
    public static String format(String title)
    {
        // Example: "holiday: day 1.mp4" gives "holiday_ day 1.mp4".
        return title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}

package com.nononsenseapps.filepicker;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.List;

/** Stand-in for the file picker library's helpers: reads FilePickerActivity's result. */
public class Utils
{
    public static List<Uri> getSelectedFilesFromResult(Intent data)
    {
        return data.getParcelableArrayListExtra(FilePickerActivity.EXTRA_PATHS);
    }

    public static File getFileForUri(Uri uri)
    {
        return new File(uri.getPath());
    }
}

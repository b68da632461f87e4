package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the file picker library's activity, a small working picker: it lists what is in
 * EXTRA_START_PATH (a click on a folder opens it), lets the user check several files when
 * EXTRA_ALLOW_MULTIPLE is set, and OK returns the checked files as file Uris with RESULT_OK.
 */
public class FilePickerActivity extends Activity
{
    public static final String EXTRA_START_PATH = "filepicker.START_PATH";
    public static final String EXTRA_ALLOW_MULTIPLE = "filepicker.ALLOW_MULTIPLE";
    public static final String EXTRA_ALLOW_CREATE_DIR = "filepicker.ALLOW_CREATE_DIR";
    public static final String EXTRA_MODE = "filepicker.MODE";
    public static final String EXTRA_PATHS = "filepicker.PATHS";
    public static final int MODE_FILE = 0;

    private ListView list;
    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Button okButton = new Button(this);
        okButton.setId(android.R.id.button1);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(v -> returnCheckedFiles());

        list = new ListView(this);
        list.setId(android.R.id.list);
        // EXTRA_MODE and EXTRA_ALLOW_CREATE_DIR are never read here, so only files come back and
        // no folder can be made, whatever those extras say. The library's picker acts on both.
        list.setChoiceMode(getIntent().getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false) ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener((parent, view, position, id) ->
        {
            if (files[position].isDirectory())
            {
                show(files[position]);
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(okButton);
        layout.addView(list);
        setContentView(layout);

        show(new File(getIntent().getStringExtra(EXTRA_START_PATH)));
    }

    private void show(File folder)
    {
        files = folder.listFiles();
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int n = 0; n < files.length; n++)
        {
            names[n] = files[n].getName() + (files[n].isDirectory() ? "/" : "");
        }
        list.clearChoices();
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    private void returnCheckedFiles()
    {
        ArrayList<Uri> uris = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int n = 0; n < files.length; n++)
        {
            if (checked.get(n) && files[n].isFile())
            {
                uris.add(Uri.fromFile(files[n]));
            }
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_PATHS, uris));
        finish();
    }
}

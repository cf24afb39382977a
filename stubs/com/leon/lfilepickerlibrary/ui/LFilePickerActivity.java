// Stand-in for LFilePicker (com.leon.lfilepickerlibrary), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the folders and the matching files under the start folder (built in code, no layouts). A
 * tap on a folder opens it; the first row goes back up (not above the start folder). Single mode
 * returns a tapped file at once; multi mode ticks files and returns them with the button. The
 * result is RESULT_OK with "paths" (ArrayList of absolute paths) and "path" (the folder shown).
 */
public class LFilePickerActivity extends Activity {

    private File startDir;
    private File currentDir;
    private boolean multiMode;
    private int maxNum;
    private String notFoundBooks;
    private boolean isGreater;
    private long fileSize;
    private boolean chooseFiles;
    private String[] filter;

    private final List<File> entries = new ArrayList<>();
    private TextView pathView;
    private ListView listView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(LFilePicker.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        String title = intent.getStringExtra(LFilePicker.EXTRA_TITLE);
        int titleStyle = intent.getIntExtra(LFilePicker.EXTRA_TITLE_STYLE, 0);
        multiMode = intent.getBooleanExtra(LFilePicker.EXTRA_MULTI, true);
        maxNum = intent.getIntExtra(LFilePicker.EXTRA_MAX_NUM, 0);
        notFoundBooks = intent.getStringExtra(LFilePicker.EXTRA_NOT_FOUND);
        isGreater = intent.getBooleanExtra(LFilePicker.EXTRA_IS_GREATER, true);
        fileSize = intent.getLongExtra(LFilePicker.EXTRA_FILE_SIZE, 0);
        chooseFiles = intent.getBooleanExtra(LFilePicker.EXTRA_CHOOSE_FILES, true);
        filter = intent.getStringArrayExtra(LFilePicker.EXTRA_FILTER);
        String startPath = intent.getStringExtra(LFilePicker.EXTRA_START_PATH);
        startDir = new File(startPath != null ? startPath
                : Environment.getExternalStorageDirectory().getAbsolutePath());
        currentDir = startDir;

        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        if (title != null) {
            setTitle(title);
            TextView titleView = new TextView(this);
            if (titleStyle != 0) {
                titleView.setTextAppearance(titleStyle);
            }
            titleView.setText(title);
            titleView.setPadding(pad, pad, pad, pad);
            root.addView(titleView);
        }
        pathView = new TextView(this);
        pathView.setPadding(pad, 0, pad, pad);
        root.addView(pathView);

        listView = new ListView(this);
        listView.setChoiceMode(multiMode && chooseFiles ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        adapter = new ArrayAdapter<>(this, multiMode && chooseFiles
                ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(position);
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // There is no select-all here; the library's toolbar menu offers one in multi mode.
        if (multiMode || !chooseFiles) {
            Button confirm = new Button(this);
            confirm.setText("确定");
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });
            root.addView(confirm);
        }
        setContentView(root);
        showDir(currentDir);
    }

    private boolean canGoUp() {
        return !currentDir.getAbsolutePath().equals(startDir.getAbsolutePath())
                && currentDir.getParentFile() != null;
    }

    private void showDir(File dir) {
        currentDir = dir;
        pathView.setText(dir.getAbsolutePath());
        entries.clear();
        adapter.clear();
        listView.clearChoices();
        if (canGoUp()) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] files = dir.listFiles();
        List<File> folders = new ArrayList<>();
        List<File> matches = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.isHidden()) {
                    continue;
                }
                if (file.isDirectory()) {
                    folders.add(file);
                } else if (chooseFiles && accepts(file)) {
                    matches.add(file);
                }
            }
        }
        Comparator<File> byName = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        Collections.sort(folders, byName);
        Collections.sort(matches, byName);
        for (File folder : folders) {
            entries.add(folder);
            adapter.add(folder.getName() + "/");
        }
        for (File file : matches) {
            entries.add(file);
            adapter.add(file.getName());
        }
        adapter.notifyDataSetChanged();
    }

    private boolean accepts(File file) {
        if (filter != null && filter.length > 0) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            boolean matched = false;
            for (String suffix : filter) {
                if (name.endsWith(suffix.toLowerCase(Locale.ROOT))) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return false;
            }
        }
        if (fileSize > 0) {
            return isGreater ? file.length() > fileSize : file.length() < fileSize;
        }
        return true;
    }

    private void onEntryClick(int position) {
        File entry = entries.get(position);
        if (entry.isDirectory()) {
            showDir(entry);
            return;
        }
        if (!multiMode) {
            finishWith(new ArrayList<>(Arrays.asList(entry.getAbsolutePath())));
            return;
        }
        if (maxNum > 0 && checkedFiles().size() > maxNum) {
            listView.setItemChecked(position, false);
            Toast.makeText(this, "最多可以选择" + maxNum + "个文件", Toast.LENGTH_SHORT).show();
        }
    }

    private ArrayList<String> checkedFiles() {
        ArrayList<String> paths = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            File entry = entries.get(checked.keyAt(i));
            if (checked.valueAt(i) && entry.isFile()) {
                paths.add(entry.getAbsolutePath());
            }
        }
        return paths;
    }

    private void confirm() {
        if (!chooseFiles) {
            finishWith(new ArrayList<String>());
            return;
        }
        ArrayList<String> paths = checkedFiles();
        if (paths.isEmpty()) {
            if (notFoundBooks != null) {
                Toast.makeText(this, notFoundBooks, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        finishWith(paths);
    }

    private void finishWith(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra("paths", paths);
        data.putExtra("path", currentDir.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (canGoUp()) {
            showDir(currentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}

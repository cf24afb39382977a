// Stand-in for LFilePicker (com.leon.lfilepickerlibrary), which no registry serves.
// Written from this project's callers (only the members they use); not the library's source.
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

/**
 * Builds the request for LFilePickerActivity and starts it for a result. The result is RESULT_OK
 * with extras "paths" (ArrayList of the chosen files' absolute paths) and "path" (the folder shown).
 */
public class LFilePicker {

    public static final String EXTRA_TITLE = "lfilepicker.title";
    public static final String EXTRA_TITLE_STYLE = "lfilepicker.titleStyle";
    public static final String EXTRA_THEME = "lfilepicker.theme";
    public static final String EXTRA_MULTI = "lfilepicker.multi";
    public static final String EXTRA_MAX_NUM = "lfilepicker.maxNum";
    public static final String EXTRA_START_PATH = "lfilepicker.startPath";
    public static final String EXTRA_NOT_FOUND = "lfilepicker.notFound";
    public static final String EXTRA_IS_GREATER = "lfilepicker.isGreater";
    public static final String EXTRA_FILE_SIZE = "lfilepicker.fileSize";
    public static final String EXTRA_CHOOSE_FILES = "lfilepicker.chooseFiles";
    public static final String EXTRA_FILTER = "lfilepicker.filter";

    private Activity activity;
    private int requestCode;
    private int titleStyle;
    private int theme;
    private String title;
    private boolean multiMode = true;
    private int maxNum = 0;
    private String startPath;
    private String notFoundBooks;
    private boolean isGreater = true;
    private long fileSize = 0;
    private boolean chooseMode = true;
    private String[] fileFilter;

    /**
     * Only an Activity can launch the picker here; the library also offers withFragment and
     * withSupportFragment.
     */
    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** Text appearance of the title line. */
    public LFilePicker withTitleStyle(int style) {
        this.titleStyle = style;
        return this;
    }

    public LFilePicker withTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public LFilePicker withTitle(String title) {
        this.title = title;
        return this;
    }

    /** true: several files can be ticked and confirmed; false: a tap on a file returns it. */
    public LFilePicker withMutilyMode(boolean multiMode) {
        this.multiMode = multiMode;
        return this;
    }

    /** Most files that can be ticked in multi mode (0: no limit). */
    public LFilePicker withMaxNum(int maxNum) {
        this.maxNum = maxNum;
        return this;
    }

    public LFilePicker withStartPath(String startPath) {
        this.startPath = startPath;
        return this;
    }

    /** Message shown when confirming with nothing chosen. */
    public LFilePicker withNotFoundBooks(String message) {
        this.notFoundBooks = message;
        return this;
    }

    /** With withFileSize: true lists files larger than the size, false files smaller than it. */
    public LFilePicker withIsGreater(boolean isGreater) {
        this.isGreater = isGreater;
        return this;
    }

    /** Size bound in bytes (0: none). */
    public LFilePicker withFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    /** true: files are chosen; false: the folder shown is chosen. */
    public LFilePicker withChooseMode(boolean chooseMode) {
        this.chooseMode = chooseMode;
        return this;
    }

    /** File name endings listed, such as ".mp3" (case ignored); null or empty lists every file. */
    public LFilePicker withFileFilter(String[] fileFilter) {
        this.fileFilter = fileFilter;
        return this;
    }

    /**
     * With no activity set, the Intent constructor throws a NullPointerException here; the library
     * checks for this first and throws its own RuntimeException.
     */
    public void start() {
        Intent intent = new Intent(activity, LFilePickerActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TITLE_STYLE, titleStyle);
        intent.putExtra(EXTRA_THEME, theme);
        intent.putExtra(EXTRA_MULTI, multiMode);
        intent.putExtra(EXTRA_MAX_NUM, maxNum);
        intent.putExtra(EXTRA_START_PATH, startPath);
        intent.putExtra(EXTRA_NOT_FOUND, notFoundBooks);
        intent.putExtra(EXTRA_IS_GREATER, isGreater);
        intent.putExtra(EXTRA_FILE_SIZE, fileSize);
        intent.putExtra(EXTRA_CHOOSE_FILES, chooseMode);
        intent.putExtra(EXTRA_FILTER, fileFilter);
        activity.startActivityForResult(intent, requestCode);
    }
}

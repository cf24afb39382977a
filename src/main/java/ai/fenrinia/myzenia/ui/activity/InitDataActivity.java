/*
 * Prepares bundled audio data on first run or after the app version changes, then moves on to
 * MainActivity. onCreate configures FFmpegKit. If the required permissions are granted, it hands
 * the work to the disk executor; otherwise it goes straight to MainActivity. First-run setup
 * copies the voice-change assets, copies or converts background and effect files into raw
 * directories, stores bean lists as JSON in ConfigStore and sets the init flag. A version change
 * refreshes the stored background list. The collect methods fill bgmFiles and effectFiles, and
 * later steps read them by index, so collection must run first.
 */
package ai.fenrinia.myzenia.ui.activity;

import app.core.common.util.AppInfo;
import app.file.AssetUtils;
import app.file.ConfigStore;
import app.file.FileUtil;
import app.file.LogUtil;
import app.file.ToastUtil;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.BackGroundBeans;
import ai.fenrinia.myzenia.beans.EffectBeans;
import ai.fenrinia.myzenia.utils.PermissionUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.Signal;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InitDataActivity extends BaseActivity {

    public Context context;



    /**
     * Filled in array order by collectBgmFiles. registerBgmBeans and updateNewBgmSelectList read
     * it by index, so a file that ensureAudioFile could not produce shifts every later entry down
     * by one.
     */
    public List<File> bgmFiles = new ArrayList<>();
    public List<File> effectFiles = new ArrayList<>();

    /**
     * Runs on the disk executor. The two collect calls come first because both register methods
     * index into the lists they fill. Each default voice-change asset is copied only when its
     * target file is missing, so a rerun keeps existing files. The init flag is written last, so
     * if an earlier step throws, the flag stays unset and setup runs again on the next launch.
     */
    public final void prepareAppData() {
        LogUtil.debug("InitDataActivity", "2=" + Thread.currentThread().getName());
        collectBgmFiles();
        collectEffectFiles();

        /**
         * 初始化变声数据
         */
        File file_c1 = new File(FileUtil.getRecordChangingRawDir(context) + "/changing_default_48k.raw");
        if (file_c1.exists()) {
            LogUtil.debug("InitDataActivity", "file_c1文件exists");
        } else {
            LogUtil.debug("InitDataActivity", "file_c1文件copy");
            AssetUtils.copyAssets(context, "changing_default_48k.raw", FileUtil.getRecordChangingRawDir(context));
        }
        File file_c2 = new File(FileUtil.getRecordChangingWaveDir(context) + "/changing_default_48k.wav");
        if (file_c2.exists()) {
            LogUtil.debug("InitDataActivity", "file_c2文件exists");
        } else {
            LogUtil.debug("InitDataActivity", "file_c2文件copy");
            AssetUtils.copyAssets(context, "changing_default_48k.wav", FileUtil.getRecordChangingWaveDir(context));
        }
        // Stores the default voice-change list JSON from resources under changinglist, overwriting
        // any value already stored.
        String changinglist = getResources().getString(R.string.init_select_voice_change_list_json);
        ConfigStore.putString(getApplicationContext(), "changinglist",
                changinglist);

        registerBgmBeans();
        registerEffectBeans();


        /**
         * 标志myzenia初始化完成
         */
        ConfigStore.putBoolean(getApplicationContext(), "config_myzenia_init_data", true);
    }

    /**
     * Shows a loading message and runs the setup on the disk executor. The navigation is then
     * posted back to the main thread, so dismissLoading and startActivity run there.
     */
    public void initInBackground() {
        LogUtil.debug("InitDataActivity","1="+Thread.currentThread().getName());
        showLoading("初始化数据");
        MyApp.getInstance().getAppExecutors().getDiskIO().execute(new Runnable() {
            @Override
            public void run() {

                // A fresh install has no stored flag and no stored version name, so it gets both
                // the first-run setup and the background list update.
                boolean isInit = ConfigStore.getBoolean(getApplicationContext(), "config_myzenia_init_data", false);
                boolean dataUpdated = checkVersionChanged();




                if (!isInit) {
                    prepareAppData();
                }
                // The background files are collected again before updateNewBgmSelectList reads
                // bgmFiles by index.
                if (dataUpdated) {
                    InitDataActivity.this.collectBgmFiles();
                    InitDataActivity.this.updateNewBgmSelectList();
                }

                MyApp.getInstance().getAppExecutors().getMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        // This sleep runs on the main thread and keeps the loading message up for
                        // 2000 ms before MainActivity starts.
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        LogUtil.debug("InitDataActivity","3="+Thread.currentThread().getName());
                        dismissLoading();
                        Intent intent = new Intent(InitDataActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * A missing stored version name reads back as the empty default and counts as changed.
     * Otherwise the result is true only when the stored name differs from AppInfo's current name.
     * This method only reads the key and never writes it.
     */
    public final boolean checkVersionChanged() {
        String oldVName = "";
        String currentVName = AppInfo.getVersionName(context);
        oldVName = ConfigStore.getString(context, "config_myzenia_version_name", "");
        return TextUtils.isEmpty(oldVName) || !TextUtils.equals(currentVName, oldVName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_data);
        context = InitDataActivity.this;


        // FFmpegKit is told to ignore SIGXCPU and log at info level here, before any conversion
        // can start on the worker.
        FFmpegKitConfig.ignoreSignal(Signal.SIGXCPU);
        FFmpegKitConfig.setLogLevel(Level.AV_LOG_INFO);

        MyApp.getDatabase().getVoiceChangeDao().findByName("X");

        // Without the required permissions no setup runs and the init flag stays unset, so setup
        // is attempted again on a later launch that has them.
        if (PermissionUtil.hasRequiredPermissions(context)) {
            initInBackground();

        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();

        }


    }


    /**
     * Passes each name in BGM_INIT_LIST through ensureAudioFile and appends each non-null raw file
     * in array order.
     */
    public final void collectBgmFiles() {
        String[] bgmList = getResources().getStringArray(R.array.BGM_INIT_LIST);
        for (String bgm : bgmList) {

            File bgmFile = ensureAudioFile(FileUtil.getBackGroundMp3Dir(context), FileUtil.getBackGroundRawDir(context), bgm);
            if (bgmFile != null) {
                bgmFiles.add(bgmFile);
            }
        }

    }

    /**
     * The loop runs from 0 up to and including MAX_SELECTED_BGM_NUM, so it reads that value plus
     * one entries from bgmFiles. The display name is the path without its directory or extension:
     * /a/b/rain.raw gives rain.
     */
    public final void registerBgmBeans() {
        int maxSelectCount = getResources().getInteger(R.integer.MAX_SELECTED_BGM_NUM);
        for (int i = 0; i <= maxSelectCount; i++) {
            File file = bgmFiles.get(i);
            String filePath = file.getPath();
            filePath = filePath.substring(0, filePath.lastIndexOf("."));
            BackGroundBeans bean = new BackGroundBeans();
            bean.file = file;
            bean.filePath = file.getPath();
            bean.fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

            addBackgroundBean(bean);
        }
    }


    /**
     * Same as collectBgmFiles, but uses EFFECT_INIT_LIST and the effect mp3 and raw directories.
     */
    public final void collectEffectFiles() {
        String[] effectList = getResources().getStringArray(R.array.EFFECT_INIT_LIST);
        for (String effect : effectList) {

            File effectFile = ensureAudioFile(FileUtil.getEffectMp3Dir(context), FileUtil.getEffectRawDir(context), effect);
            if (effectFile != null) {
                effectFiles.add(effectFile);
            }
        }

    }

    /**
     * Same as registerBgmBeans, reading MAX_SELECTED_EFFECT_NUM plus one entries from effectFiles
     * and storing each through addEffectBean.
     */
    public final void registerEffectBeans() {
        int maxEffectSelectCount = getResources().getInteger(R.integer.MAX_SELECTED_EFFECT_NUM);
        for (int i = 0; i <= maxEffectSelectCount; i++) {
            File file = effectFiles.get(i);
            String filePath = file.getPath();
            filePath = filePath.substring(0, filePath.lastIndexOf("."));
            EffectBeans bean = new EffectBeans();
            bean.file = file;
            bean.filePath = file.getPath();
            bean.fileName = filePath.substring(filePath.lastIndexOf("/") + 1);


            addEffectBean(bean);
        }
    }


    /**
     * Fixes the first two slots of the stored background list and expects at least two stored
     * entries. Slot 0 must carry the empty-file display name and slot 1 the external-music name. A
     * slot that already has the right name is kept. Otherwise a new bean with that name and the
     * file at the same index of bgmFiles is inserted. In slot 0 the old bean is removed first; in
     * slot 1 it is not removed, so it moves to index 2. With no stored list, the init flag is
     * cleared and the activity finishes.
     */
    public void updateNewBgmSelectList() {
        LogUtil.debug("InitDataActivity", "updateNewBgmSelectList->");
        String json = ConfigStore.getString(getApplicationContext(), "backgroundlist", "");
        if (!TextUtils.isEmpty(json)) {
            List<BackGroundBeans> temps = new Gson().fromJson(json, new TypeToken<List<BackGroundBeans>>() {
            }.getType());
            LogUtil.debug("InitDataActivity", "temps=" + temps.size());

            String empty_name = getResources().getString(R.string.EMPTY_RAW_FILE_NAME_DISAPAY_NAME);
            String external_name = getResources().getString(R.string.START_EXTERNAL_MUSIC);
            for (int i = 0; i < 2; i++) {
                BackGroundBeans storedBean = temps.get(i);
                BackGroundBeans replacementBean = new BackGroundBeans();
                if (i == 0) {
                    if (!storedBean.getFileName().equals(empty_name)) {
                        temps.remove(i);
                        replacementBean.setFileName(empty_name);
                    } else {
                        continue;
                    }
                } else if (i == 1) {
                    if (!storedBean.getFileName().equals(external_name)) {
                        replacementBean.setFileName(external_name);
                    } else {
                        continue;
                    }
                }
                replacementBean.file = bgmFiles.get(i);
                replacementBean.filePath = replacementBean.file.getPath();
                temps.add(i, replacementBean);
            }

            String jsonString_1 = new Gson().toJson(temps);
            ConfigStore.putString(getApplicationContext(), "backgroundlist", jsonString_1);
        } else {
            ConfigStore.putBoolean(getApplicationContext(), "config_myzenia_init_data", false);
            finish();
        }
    }



    /**
     * Maps an asset name to its file in rawDir. A name ending in .mp3 becomes the same base name
     * with .raw, and any other name is kept as is, so song.mp3 maps to rawDir/song.raw. An
     * existing target is returned without copying. Otherwise an mp3 asset is copied to mp3Dir and
     * converted, and convertToRawPcm's result, which may be null, is returned. Any other asset is
     * copied straight into rawDir.
     */
    public final File ensureAudioFile(String mp3Dir, String rawDir, String fileName) {
        File file_c1 = new File(rawDir + "/" + (fileName.endsWith(".mp3") ? FileUtil.removeExtension(fileName) + ".raw" : fileName));
        if (file_c1.exists()) {
            LogUtil.debug("InitDataActivity", fileName + "文件exists");
        } else {
            // 不存在的文件名字
            LogUtil.debug("InitDataActivity", rawDir+ "/" + fileName + "文件copy");
            String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
            LogUtil.debug("InitDataActivity", "0suffix:" + suffix);
            if (suffix.equals("mp3")) {
                LogUtil.debug("InitDataActivity", "1suffix:" + suffix);
                AssetUtils.copyAssets(context, fileName, mp3Dir);
                // decode from mp3 to raw
                String originFileName = new File(mp3Dir + "/" + fileName).getAbsolutePath();
                File rawFile = convertToRawPcm(originFileName, rawDir);
                return rawFile;
            } else {
                AssetUtils.copyAssets(context, fileName, rawDir);
            }
        }
        return file_c1;
    }


    /**
     * Loads effectlist from ConfigStore and removes a stored bean whose file name matches the new
     * one. It then appends the new bean and writes the list back as JSON, so registering a name
     * again moves its entry to the end.
     */
    public final void addEffectBean(EffectBeans bean) {
        LogUtil.debug("InitDataActivity", "add->");
        String json = ConfigStore.getString(getApplicationContext(), "effectlist", "");
        List<EffectBeans> temps = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            temps = new Gson().fromJson(json, new TypeToken<List<EffectBeans>>() {
            }.getType());
            LogUtil.debug("InitDataActivity", "temps=" + temps.size());
        }

        for (int i = 0; i < temps.size(); i++) {
            EffectBeans temp = temps.get(i);
            if (temp.getFileName().equals(bean.getFileName())) {
                temps.remove(i);
            }
        }

        if (!temps.contains(bean)) {
            temps.add(bean);
            String jsonString = new Gson().toJson(temps);
            ConfigStore.putString(getApplicationContext(), "effectlist", jsonString);
        }
    }

    /**
     * Same storage pattern as addEffectBean, using the backgroundlist key. Before storing, a name
     * that is a substring of one of the two fixed raw names is replaced by a display string. For
     * example, a bean named empty_480_bytes gets the EMPTY_RAW_FILE_NAME_DISAPAY_NAME resource.
     */
    public final void addBackgroundBean(BackGroundBeans bean) {
        LogUtil.debug("InitDataActivity", "add->");
        String json = ConfigStore.getString(getApplicationContext(), "backgroundlist", "");
        List<BackGroundBeans> temps = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            temps = new Gson().fromJson(json, new TypeToken<List<BackGroundBeans>>() {
            }.getType());
            LogUtil.debug("InitDataActivity", "temps=" + temps.size());
        }

        for (int i = 0; i < temps.size(); i++) {
            BackGroundBeans temp = temps.get(i);
            if (temp.getFileName().equals(bean.getFileName())) {
                temps.remove(i);
            }
        }

        if (!temps.contains(bean)) {
            if ("empty_480_bytes.raw".contains(bean.getFileName())) {
                bean.setFileName(context.getString(R.string.EMPTY_RAW_FILE_NAME_DISAPAY_NAME));
            } else if ("external_music.raw".contains(bean.getFileName())) {
                bean.setFileName(context.getString(R.string.START_EXTERNAL_MUSIC));
            }
            temps.add(bean);
            String jsonString = new Gson().toJson(temps);
            ConfigStore.putString(getApplicationContext(), "backgroundlist", jsonString);
        }
    }



    /**
     * Starts an asynchronous FFmpegKit conversion to headerless mono signed 16-bit little-endian
     * PCM at 48000 Hz. It returns the target File right away, before the conversion finishes, and
     * the callback only logs or shows a toast. It returns null for a null or missing path, for a
     * name containing a space, and when an exception is caught.
     */
    public final File convertToRawPcm(String filePath, String rawDir) {
        File result = null;
        try {
            if (filePath == null) {
                return result;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                return result;
            }

            String name = file.getName();
            //如果文件名中有空格,可能ffmpeg会出错
            int spaceIndex = name.indexOf(" ");
            if (spaceIndex != -1) {
                ToastUtil.show("文件名不能含有空格!");
                return result;
            }
            // The base name is everything before the last dot. A name with no dot makes
            // lastIndexOf return -1 and substring throw, and the catch then leaves the result
            // null.
            String originalFileName = name.substring(0, name.lastIndexOf("."));
            LogUtil.info("InitDataActivity", "originalFileName=" + originalFileName);

            File rawFile = new File(rawDir, originalFileName + ".raw");
            // Arguments are split on spaces, which is why names with spaces are rejected above.
            // The -y flag overwrites an existing raw file at the target path.
            String command = "-y -i " + file.getAbsolutePath() + " -acodec pcm_s16le -f s16le -ac 1 -ar 48000 " + rawFile.getAbsolutePath();

            Log.e("InitDataActivity", "ffmpegCommand=" + command);
            FFmpegKit.executeAsync(command, new FFmpegSessionCompleteCallback() {
                @Override
                public void apply(FFmpegSession session) {
                    if (session.getReturnCode().isValueSuccess()) {
                        LogUtil.debug("InitDataActivity","ffmpeg succ!");
                    } else {
                        ToastUtil.show("ffmpeg failed!");
                    }
                }
            }, null, null);


            result = rawFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}

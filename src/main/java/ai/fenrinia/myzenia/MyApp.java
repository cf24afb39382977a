/*
 * Sets up process-wide state when the application starts: a static self reference, a local
 * broadcast manager, executors, the shared OkGo HTTP client and the Room database, which other
 * code reaches through static getters. Activity lifecycle callbacks count started activities and
 * send local broadcasts when that count leaves or returns to zero, and on every resume. A Room
 * creation callback fills a newly created database with its initial rows on the disk executor.
 */
package ai.fenrinia.myzenia;

import app.core.AppExecutors;
import app.file.LogUtil;
import sdk.audio.usb.util.DeviceState;

import ai.fenrinia.myzenia.beans.BackGroundBeans;
import ai.fenrinia.myzenia.db.FenriniaDatabase;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class MyApp extends Application {

    public static boolean floatMenuStale = false;
    public static boolean enabled = false;

    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    public static MyApp instance = null;
    public LocalBroadcastManager localBroadcastManager;
    /**
     * Number of activities between onStart and onStop; the lifecycle callbacks act only when it
     * passes through zero.
     */
    public int startedActivityCount = 0;
    public boolean inForeground = false;

    public static FenriniaDatabase getDatabase() {
        return database;
    }

    /**
     * Assigned at the end of onCreate and null until then, which populateInitialData checks for.
     */
    public static FenriniaDatabase database;

    public static List<BackGroundBeans> backgroundBeans = new ArrayList<>();
    public static List<String> names = new ArrayList<>();

    public AppExecutors appExecutors;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DeviceState.state = 4;

        // Set first so that later steps in this method, and callbacks they trigger, can reach the
        // application through getInstance.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Created before the database is built so that databaseCallback can post to its disk
        // executor.
        appExecutors = new AppExecutors();

        initHttpClient();
        // lifecycleCallbacks is a field initializer, so it is already assigned at construction
        // when it is registered here.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // DB
        RoomDatabase.Builder<FenriniaDatabase> builder = Room.databaseBuilder(
                getApplicationContext(),
                FenriniaDatabase.class,
                "fenrinia_db.db");
        builder.addMigrations(FenriniaDatabase.migration1to2);
        builder.addCallback(databaseCallback);

        // Permits DAO calls on the main thread; without it Room throws when a query runs there.
        builder.allowMainThreadQueries();
        // build does not open the file; the creation callback fires on first access, by which time
        // database is already assigned.
        database = builder.build();
    }

    public final void initHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Read, write and connect timeouts are each 60 seconds; responses are not cached, and OkGo
        // does not retry failed requests.
        builder.readTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(60000L, TimeUnit.MILLISECONDS);
        OkGo okGo = OkGo.getInstance();
        // init runs on the singleton before the client and the cache and retry options are set on
        // it.
        okGo.init(this);
        okGo.setOkHttpClient(builder.build());
        okGo.setCacheMode(CacheMode.NO_CACHE);
        okGo.setCacheTime(-1L);
        okGo.setRetryCount(0);
    }

    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // 程序进入前台
            if (startedActivityCount++ == 0) {
                inForeground = true;
                LogUtil.debug("MyApp", "前台-onActivityStarted=" + inForeground);
                Intent startedIntent = new Intent("ai.fenrinia.myzenia.action_front_start_once");
                localBroadcastManager.sendBroadcast(startedIntent);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Sent on every resume, not only when the app returns to the foreground.
            Intent hideIntent = new Intent("ai.fenrinia.myzenia.action_hide_floatring_menu");
            localBroadcastManager.sendBroadcast(hideIntent);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // 程序进入后台
            if (--startedActivityCount == 0) {
                inForeground = false;
                LogUtil.debug("MyApp", "后台-onActivityStopped=" + inForeground);
                Intent stopIntent = new Intent("ai.fenrinia.myzenia.action_back_stop_once");
                localBroadcastManager.sendBroadcast(stopIntent);

                // Sent after the background broadcast, in that order, each time the app leaves the
                // foreground.
                Intent showIntent = new Intent("ai.fenrinia.myzenia.action_show_floatring_menu");
                localBroadcastManager.sendBroadcast(showIntent);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * DB
     */
    public RoomDatabase.Callback databaseCallback = new RoomDatabase.Callback() {
        @Override
        public void onCreate(SupportSQLiteDatabase db) {
            // 在后台线程初始数据
            appExecutors.getDiskIO().execute(new Runnable() {
                @Override
                public void run() {
                    FenriniaDatabase.populateInitialData();
                }
            });
        }
    };

    public AppExecutors getAppExecutors() {
        return appExecutors;
    }
}

package ai.fenrinia.myzenia;

import app.core.AppExecutors;
import app.file.LogUtil;
import app.core.config.state.DeviceState;

import ai.fenrinia.myzenia.beans.BackGroundBeans;
import ai.fenrinia.myzenia.db.FenriniaDatabase;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.room.RoomDatabase;

import c.s.o0;
import c.u.a.g;

import com.lzy.okgo.cache.CacheMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class MyApp extends Application {

    public static boolean initialized = false;
    public static boolean enabled = false;

    public static MyApp instance = null;
    public c.p.a.a_2 localBroadcastManager;
    public int startedActivityCount = 0;
    public boolean inForeground = false;

    public static FenriniaDatabase getDatabase() {
        return database;
    }

    public static FenriniaDatabase database;

    public static List<BackGroundBeans> backgroundBeans = new ArrayList<>();
    public static List<String> names = new ArrayList<>();

    public AppExecutors gateway;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DeviceState.state = 4;

        // Assigned before the database is built because populateInitialData reads resources
        // through getInstance().
        instance = this;
        localBroadcastManager = c.p.a.a_2.a(this);
        gateway = new AppExecutors();

        initHttpClient();
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // DB
        RoomDatabase.a_2<FenriniaDatabase> builder = o0.a(
                getApplicationContext(),
                FenriniaDatabase.class,
                "fenrinia_db.db");
        builder.a(FenriniaDatabase.migration1to2);
        builder.a(databaseCallback);

        builder.a();
        // populateInitialData reads this static field and inserts nothing while it is still null.
        database = builder.b();
    }

    public final void initHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Read, write and connect timeouts are each 60000 ms, which is 60 s.
        builder.readTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(60000L, TimeUnit.MILLISECONDS);
        d.h.a.a_2 okGo = d.h.a.a_2.i();
        okGo.a(this);
        okGo.a(builder.build());
        okGo.a(CacheMode.NO_CACHE);
        okGo.a(-1L);
        okGo.a(0);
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
                localBroadcastManager.a(startedIntent);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Sent on every resume, not only when the app comes to the foreground.
            Intent hideIntent = new Intent("ai.fenrinia.myzenia.action_hide_floatring_menu");
            localBroadcastManager.a(hideIntent);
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
                localBroadcastManager.a(stopIntent);

                Intent showIntent = new Intent("ai.fenrinia.myzenia.action_show_floatring_menu");
                localBroadcastManager.a(showIntent);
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
    public RoomDatabase.b_2 databaseCallback = new RoomDatabase.b_2() {
        @Override
        public void a(g db) {
            // 在后台线程初始数据
            Executors.newSingleThreadScheduledExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    FenriniaDatabase.populateInitialData();
                }
            });
        }
    };

    public AppExecutors getGateway() {
        return gateway;
    }
}

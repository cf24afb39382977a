/*
 * Declares the Room database with one DAO, a routine that seeds it from a string-array resource,
 * and a migration from version 1 to 2 whose body is empty.
 */
package ai.fenrinia.myzenia.db;

import ai.fenrinia.myzenia.MyApp;
import ai.fenrinia.myzenia.R;
import ai.fenrinia.myzenia.beans.ChangingBeans;

import app.data.VoiceChangeDao;
import app.data.VoiceChangeData;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.gson.Gson;

/**
 * 应用LocalDB
 */
public abstract class FenriniaDatabase extends RoomDatabase {
    public abstract VoiceChangeDao getVoiceChangeDao();

    // 初始数据
    public static void populateInitialData() {
        // Returns without inserting anything if it is called before MyApp has assigned the
        // database.
        FenriniaDatabase db = MyApp.getDatabase();
        if (db == null) {
            return;
        }
        String[] initDataArray = MyApp.getInstance().getResources().getStringArray(R.array.voice_change_init_list);

        VoiceChangeDao dao = db.getVoiceChangeDao();

        // Each array entry becomes one row whose id is its index, so three entries give ids 0, 1
        // and 2; the whole JSON string is kept as content, and only its name is parsed out of it.
        VoiceChangeData[] changeDatas = new VoiceChangeData[initDataArray.length];
        Gson gson = new Gson();
        for (int i = 0; i < initDataArray.length; i++) {
            // Malformed JSON makes Gson throw here, and because the single insert comes after the
            // loop, no rows are written in that case.
            ChangingBeans changingBeans = gson.fromJson(initDataArray[i], ChangingBeans.class);
            changeDatas[i] = new VoiceChangeData();
            changeDatas[i].id = i;
            changeDatas[i].name = changingBeans.getName();
            changeDatas[i].content = initDataArray[i];
        }

        dao.insert(changeDatas);
    }

    // 迁移方案
    public static final Migration migration1to2 = new Migration(1,2 ) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
        }
    };
}

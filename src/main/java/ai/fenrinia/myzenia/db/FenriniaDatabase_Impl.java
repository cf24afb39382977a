/*
 * Implements the abstract database for Room. createOpenHelper wires a RoomOpenHelper delegate into
 * the SQLite configuration taken from the builder, and Room calls the delegate as the file is
 * created, opened, validated or migrated. The delegate creates, checks and drops the single
 * VoiceChangeData table and passes create, open and destructive-migration events on to the
 * callbacks registered with the builder. The table name appears in the create statement, the
 * validation map, the drop statement, clearAllTables and the invalidation tracker, so all of them
 * must be kept in step. One DAO instance is created on first request and then reused.
 */
package ai.fenrinia.myzenia.db;

import androidx.room.RoomDatabase;

import app.data.VoiceChangeDao;
import app.data.VoiceChangeDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FenriniaDatabase_Impl extends FenriniaDatabase {
    // Volatile so that a DAO published inside the synchronized block is fully visible to threads
    // that read it without taking the lock in getVoiceChangeDao.
    public volatile VoiceChangeDao _voiceChangeDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate declares version 1; the two strings passed after it are the identity hashes
        // Room checks against the value stored in room_master_table.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // This statement and the column map in onValidateSchema must describe the same table. Any
                // difference in type, nullability or primary key makes validation fail.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `VoiceChangeData` (`id` INTEGER NOT NULL, `name` TEXT, `content` TEXT, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must be the same string as the first hash passed to RoomOpenHelper below, or the
                // stored identity will not match.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f5184572af130b9f5ec773f910e6522a')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `VoiceChangeData`");
                // mCallbacks is null when the builder registered none; each callback is notified
                // of the destructive migration after the table has been dropped.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        // This is how MyApp's databaseCallback, added with addCallback, learns
                        // that the file was just created and starts seeding it.
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Assigned before internalInitInvalidationTracker and the callbacks run, so code they reach already sees
                // this connection.
                mDatabase = _db;
                FenriniaDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes full-text-search sync triggers before any migration runs.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsVoiceChangeData = new HashMap<String, TableInfo.Column>(3);
                // Column arguments are the name, the type, not-null, the position in the primary
                // key (1 for id, 0 for the others), the default value and an origin flag.
                _columnsVoiceChangeData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsVoiceChangeData.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsVoiceChangeData.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysVoiceChangeData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesVoiceChangeData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoVoiceChangeData = new TableInfo("VoiceChangeData", _columnsVoiceChangeData, _foreignKeysVoiceChangeData, _indicesVoiceChangeData);
                // Reads the table's actual columns, foreign keys and indices from SQLite; any
                // difference from the expected TableInfo returns a failed result that carries both
                // descriptions, and Room then reports a schema error.
                final TableInfo _existingVoiceChangeData = TableInfo.read(_db, "VoiceChangeData");
                if (! _infoVoiceChangeData.equals(_existingVoiceChangeData)) {
                    return new RoomOpenHelper.ValidationResult(false, "VoiceChangeData(ai.fenrinia.myzenia.db.VoiceChangeData).\n"
                            + " Expected:\n" + _infoVoiceChangeData + "\n"
                            + " Found:\n" + _existingVoiceChangeData);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "f5184572af130b9f5ec773f910e6522a", "53b4fb235f807e8d54df2207f9acc9bb");
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfigBuilder.name(configuration.name);
        _sqliteConfigBuilder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries, as MyApp does.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Deletes the rows rather than dropping the table, so the schema and the identity row
            // remain.
            _db.execSQL("DELETE FROM `VoiceChangeData`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint writes logged pages back into the
            // main file, and VACUUM then rebuilds the file to release freed space; VACUUM is
            // skipped while an outer transaction is still open, because SQLite cannot vacuum
            // inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Registers VoiceChangeData as the only observed table, with no shadow or view tables, so
        // observers are notified when writes touch it.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "VoiceChangeData");
    }

    @Override
    public List<Migration> getAutoMigrations(
            Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Lists the type converters the DAO needs, so Room can check them against those supplied
        // to the builder.
        _typeConvertersMap.put(VoiceChangeDao.class, VoiceChangeDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public VoiceChangeDao getVoiceChangeDao() {
        // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
        // check inside the lock stops two threads from each creating one.
        if (_voiceChangeDao != null) {
            return _voiceChangeDao;
        } else {
            synchronized(this) {
                if(_voiceChangeDao == null) {
                    _voiceChangeDao = new VoiceChangeDao_Impl(this);
                }
                return _voiceChangeDao;
            }
        }
    }
}

package ai.fenrinia.myzenia.db;

import androidx.room.RoomDatabase;

import app.data.VoiceChangeDao;
import app.data.VoiceChangeDao_Impl;

import c.s.a0;
import c.s.h0;
import c.s.q0;
import c.s.x0.c_2;
import c.s.x0.f_2;
import c.u.a.h;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FenriniaDatabase_Impl extends FenriniaDatabase {
    public volatile VoiceChangeDao _voiceChangeDao;

    @Override
    public c.u.a.h a(a0 configuration) {
        final q0 _openCallback = new q0(configuration, new q0.a_2(1) {
            @Override
            public void a(c.u.a.g _db) {
                // This statement and the column map in g must describe the same table. Any
                // difference in type, nullability or primary key makes validation fail.
                _db.b("CREATE TABLE IF NOT EXISTS `VoiceChangeData` (`id` INTEGER NOT NULL, `name` TEXT, `content` TEXT, PRIMARY KEY(`id`))");
                _db.b("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must be the same string as the first hash passed to q0 below, or the
                // stored identity will not match.
                _db.b("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f5184572af130b9f5ec773f910e6522a')");
            }

            @Override
            public void b(c.u.a.g _db) {
                // Drops the table, losing all stored rows, and then notifies every registered
                // callback.
                _db.b("DROP TABLE IF EXISTS `VoiceChangeData`");
                if (f != null) {
                    for (int _i = 0, _size = f.size(); _i < _size; _i++) {
                        f.get(_i).b(_db);
                    }
                }
            }

            @Override
            public void c(c.u.a.g _db) {
                if (f != null) {
                    for (int _i = 0, _size = f.size(); _i < _size; _i++) {
                        f.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(c.u.a.g _db) {
                // Assigned before this.a and the callbacks run, so code they reach already sees
                // this connection.
                a_5 = _db;
                FenriniaDatabase_Impl.this.a(_db);
                if (f != null) {
                    for (int _i = 0, _size = f.size(); _i < _size; _i++) {
                        f.get(_i).c(_db);
                    }
                }
            }

            @Override
            public void e(c.u.a.g _db) {
            }

            @Override
            public void f(c.u.a.g _db) {
                c_2.a(_db);
            }

            @Override
            public q0.b_2 g(c.u.a.g _db) {
                final HashMap<String, f_2.a_2> _columnsVoiceChangeData = new HashMap<String, f_2.a_2>(3);
                // These three entries mirror the CREATE TABLE statement above. Change both
                // together.
                _columnsVoiceChangeData.put("id", new f_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsVoiceChangeData.put("name", new f_2.a_2("name", "TEXT", false, 0, null, 1));
                _columnsVoiceChangeData.put("content", new f_2.a_2("content", "TEXT", false, 0, null, 1));
                final HashSet<f_2.b_2> _foreignKeysVoiceChangeData = new HashSet<f_2.b_2>(0);
                final HashSet<f_2.d_2> _indicesVoiceChangeData = new HashSet<f_2.d_2>(0);
                final f_2 _infoVoiceChangeData = new f_2("VoiceChangeData", _columnsVoiceChangeData, _foreignKeysVoiceChangeData, _indicesVoiceChangeData);
                final f_2 _existingVoiceChangeData = f_2.a(_db, "VoiceChangeData");
                // On a mismatch it returns false with the expected and found table descriptions so
                // the difference can be read.
                if (! _infoVoiceChangeData.equals(_existingVoiceChangeData)) {
                    return new q0.b_2(false, "VoiceChangeData(ai.fenrinia.myzenia.db.VoiceChangeData).\n"
                            + " Expected:\n" + _infoVoiceChangeData + "\n"
                            + " Found:\n" + _existingVoiceChangeData);
                }
                return new q0.b_2(true, null);
            }
        }, "f5184572af130b9f5ec773f910e6522a", "53b4fb235f807e8d54df2207f9acc9bb");
        final h.b_2.a_2 _sqliteConfigBuilder = h.b_2.a(configuration.b);
        _sqliteConfigBuilder.a(configuration.c);
        _sqliteConfigBuilder.a(_openCallback);
        final h.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
        final h _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public h0 d() {
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // VoiceChangeData is the only table passed here.
        return new h0(this, _shadowTablesMap, _viewTables, "VoiceChangeData");
    }

    @Override
    public List<c.s.w0.b_2> a(
            Map<Class<? extends c.s.w0.a_2>, c.s.w0.a_2> autoMigrationSpecs) {
        // No auto-migrations are supplied, so the list is always empty.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends c.s.w0.a_2>> i() {
        return new HashSet<Class<? extends c.s.w0.a_2>>();
    }

    @Override
    public Map<Class<?>, List<Class<?>>> j() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(VoiceChangeDao.class, VoiceChangeDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public VoiceChangeDao getVoiceChangeDao() {
        if (_voiceChangeDao != null) {
            return _voiceChangeDao;
        } else {
            // Double-checked locking. The volatile field lets later calls skip the lock, and the
            // second null check inside the lock ensures only one DAO is ever created.
            synchronized(this) {
                if(_voiceChangeDao == null) {
                    _voiceChangeDao = new VoiceChangeDao_Impl(this);
                }
                return _voiceChangeDao;
            }
        }
    }
}

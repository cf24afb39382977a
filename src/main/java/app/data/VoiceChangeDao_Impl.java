/*
 * Implements VoiceChangeDao against a RoomDatabase with hand-bound SQLite statements. Writes go
 * through prepared adapters inside a transaction, so a batch insert either fully commits or rolls
 * back. Reads take a pooled query, run it through a cursor and copy each row's id, name and
 * content into a new VoiceChangeData. Column indexes are looked up by name once per query, and
 * each cursor and pooled statement is released in a finally block, even when mapping throws.
 */
package app.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VoiceChangeDao_Impl implements VoiceChangeDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<VoiceChangeData> __insertionAdapterOfVoiceChangeData;

  public final EntityDeletionOrUpdateAdapter<VoiceChangeData> __deletionAdapterOfVoiceChangeData;

  public VoiceChangeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds id, name and content in that order to the three placeholders; INSERT OR REPLACE means
    // a row whose id already exists is overwritten rather than rejected.
    this.__insertionAdapterOfVoiceChangeData = new EntityInsertionAdapter<VoiceChangeData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `VoiceChangeData` (`id`,`name`,`content`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VoiceChangeData value) {
        stmt.bindLong(1, value.id);
        // A null name is bound as SQL NULL, so the column stores NULL rather than text.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.content == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.content);
        }
      }
    };
    // Deletion matches only on id, so name and content of the passed object are ignored; an id
    // with no row deletes nothing.
    this.__deletionAdapterOfVoiceChangeData = new EntityDeletionOrUpdateAdapter<VoiceChangeData>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `VoiceChangeData` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VoiceChangeData value) {
        stmt.bindLong(1, value.id);
      }
    };
    new EntityDeletionOrUpdateAdapter<VoiceChangeData>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `VoiceChangeData` SET `id` = ?,`name` = ?,`content` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VoiceChangeData value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.content == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.content);
        }
        stmt.bindLong(4, value.id);
      }
    };
  }

  @Override
  public void insert(VoiceChangeData... voiceChanges) {
    // Room rejects this blocking call when it runs inside a suspending coroutine transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All varargs rows go into one transaction; if one fails, endTransaction runs without the
      // success mark and the whole batch is rolled back.
      __insertionAdapterOfVoiceChangeData.insert(voiceChanges);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction runs in finally so the transaction is closed even after an exception; it
      // commits only if setTransactionSuccessful was reached.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(VoiceChangeData voiceChangeData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfVoiceChangeData.handle(voiceChangeData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<VoiceChangeData> getAll() {
    final String _sql = "SELECT * FROM VoiceChangeData";
    // The statement comes from Room's shared pool with zero arguments and must be released after
    // use, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      // The list is sized to the cursor's row count; an empty table yields an empty list, not
      // null.
      final List<VoiceChangeData> _result = new ArrayList<VoiceChangeData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VoiceChangeData _item;
        _item = new VoiceChangeData();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _item.content = null;
        } else {
          _item.content = _cursor.getString(_cursorIndexOfContent);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public VoiceChangeData findByName(String name) {
    final String _sql = "SELECT * FROM VoiceChangeData WHERE name LIKE ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null name is bound as NULL, and LIKE NULL matches no row, so the method then returns null.
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final VoiceChangeData _result;
      // Only the first row is read; a pattern such as "Robot%" returns one row whose name begins
      // with Robot, and no match yields null.
      if(_cursor.moveToFirst()) {
        _result = new VoiceChangeData();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _result.content = null;
        } else {
          _result.content = _cursor.getString(_cursorIndexOfContent);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed because every column is an int or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

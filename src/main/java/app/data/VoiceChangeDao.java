/*
 * Declares the Room queries for VoiceChangeData rows: a batch insert that replaces rows with the
 * same id, delete, read every row, and fetch the first row whose name matches a LIKE pattern.
 */
package app.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface VoiceChangeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VoiceChangeData... voiceChanges);

    @Delete
    void delete(VoiceChangeData voiceChangeData);

    @Query("SELECT * FROM VoiceChangeData")
    List<VoiceChangeData> getAll();

    @Query("SELECT * FROM VoiceChangeData WHERE name LIKE :name LIMIT 1")
    VoiceChangeData findByName(String name);
}

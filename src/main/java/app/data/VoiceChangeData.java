/*
 * Room entity whose int id is the primary key, with nullable name and content columns.
 */
package app.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity//实体类里面的属性在数据库中都代表一列。
public class VoiceChangeData {
    @NonNull //属性不为null
    @PrimaryKey //主键
    public int id;
    public String name;
    public String content;
}

package ai.fenrinia.myzenia.beans;

import java.io.File;
import java.io.Serializable;

/**
 * 音效：文件、路径和不带扩展名的文件名（列表以 JSON 保存，file 不参与序列化）
 */
public class EffectBeans implements Serializable {

    public transient File file;
    public String filePath;
    public String fileName;

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}

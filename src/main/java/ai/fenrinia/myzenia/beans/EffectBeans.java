package ai.fenrinia.myzenia.beans;

/**
 * 音效：文件、路径和不带扩展名的文件名，与 BackGroundBeans 同形（列表以 JSON 保存，file 不参与序列化）
 */
public class EffectBeans extends BackGroundBeans {
}

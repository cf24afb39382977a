package ai.fenrinia.myzenia.beans;

/**
 * DRC 滑杆参数：名称、范围、步长和当前值（由 R.array.DRC_LIST 的 JSON 解析），与 AutoTuneBeans 同形
 */
public class DrcBeans extends AutoTuneBeans {
}

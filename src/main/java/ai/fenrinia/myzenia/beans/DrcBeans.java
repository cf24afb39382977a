package ai.fenrinia.myzenia.beans;

/**
 * DRC 滑杆参数：名称、范围、步长和当前值（由 R.array.DRC_LIST 的 JSON 解析）
 */
public class DrcBeans {

    public String name;
    public float min;
    public float max;
    public float interval;
    public float value;

    public String getName() {
        return name;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public float getInterval() {
        return interval;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}

/*
 * Holds one slider setting as public fields with getters. name has no setter, so it is filled
 * through the public field. Nothing here checks that min ≤ value ≤ max or that interval is
 * positive.
 */
package ai.fenrinia.myzenia.beans;

/**
 * 一个滑杆参数：名称、范围、步长和当前值
 */
public class AutoTuneBeans {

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

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getInterval() {
        return interval;
    }

    public void setInterval(float interval) {
        this.interval = interval;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}

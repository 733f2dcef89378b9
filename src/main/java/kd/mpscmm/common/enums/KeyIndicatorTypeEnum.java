/*
 * Maps each indicator type to its stored code; SYS_CALC's code is B.
 */
package kd.mpscmm.common.enums;

/**
 * 经营指标类型
 */
public enum KeyIndicatorTypeEnum {
    /** 系统计算 */
    SYS_CALC("B");

    private final String value;

    KeyIndicatorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

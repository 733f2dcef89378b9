/*
 * Maps each roll type to its stored code; ROLLING's code is B.
 */
package kd.mpscmm.common.enums;

/**
 * 展望期间滚动方式
 */
public enum PlanPeriodRollTypeEnum {
    /** 滚动 */
    ROLLING("B");

    private final String value;

    PlanPeriodRollTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

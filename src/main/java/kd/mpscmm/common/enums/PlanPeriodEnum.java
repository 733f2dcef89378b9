/*
 * Gives each plan period type its stored code, its display name and how many periods fill one year
 * ahead. getName looks the name up through ResManager by its key, with the built-in name as the
 * default, and fromValue maps a stored code back to its constant.
 */
package kd.mpscmm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计划周期类型，最大期数为向后一年
 */
public enum PlanPeriodEnum {
    DAY("D", "日", "PlanPeriodEnum_0", 366),
    WEEK("W", "周", "PlanPeriodEnum_1", 53),
    PLAN_WEEK("PW", "计划周", "PlanPeriodEnum_2", 53),
    MONTH("M", "月", "PlanPeriodEnum_3", 12);

    private final String value;
    private final String name;
    private final String nameKey;
    private final int maxPeriodCount;

    PlanPeriodEnum(String value, String name, String nameKey, int maxPeriodCount) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
        this.maxPeriodCount = maxPeriodCount;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameKey, "mpscmm-msplan-opplugin");
    }

    public int getMaxPeriodCount() {
        return maxPeriodCount;
    }

    /**
     * A linear scan over the constants; an unknown code or null gives null, so callers must check
     * the result.
     */
    public static PlanPeriodEnum fromValue(String value) {
        for (PlanPeriodEnum period : values()) {
            if (period.value.equals(value)) {
                return period;
            }
        }
        return null;
    }
}

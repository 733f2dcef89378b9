/*
 * Checks the "entryentityds" rows of each plan scheme in two independent passes that both run, so
 * one entity can collect messages from each. The first pass limits the period count of rolling
 * rows to the maximum that PlanPeriodEnum gives for the row's period type. The second forbids the
 * week and plan-week period types from appearing together within one scheme.
 */
package kd.mpscmm.msplan.opplugin.planworkbench;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.common.enums.PlanPeriodEnum;
import kd.mpscmm.common.enums.PlanPeriodRollTypeEnum;

/**
 * 方案展望期间校验器
 *
 * <p>校验规则：</p>
 * <ul>
 *   <li>分录滚动时期间数不能超过该周期类型的最大限制</li>
 *   <li>计划周与周不可一起使用</li>
 * </ul>
 *
 */
public class OutlookPeriodValidator extends AbstractValidator {

    /**
     * Loads the three entry fields that the two passes read.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldKeys = super.preparePropertys();
        fieldKeys.add("entryentityds.rolltype");
        fieldKeys.add("entryentityds.periodtype");
        fieldKeys.add("entryentityds.periodcount");
        return fieldKeys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        validatePeriodCountMax(dataEntities);
        validatePeriodTypeMix(dataEntities);
    }

    /**
     * 校验滚动周期的期间数不超过该类型的最大限制
     */
    private void validatePeriodCountMax(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("entryentityds");
            if (entries == null) {
                continue;
            }

            for (int i = 0; i < entries.size(); i++) {
                DynamicObject row = entries.get(i);
                String rollType = row.getString("rolltype");
                // 只对滚动类型做校验
                if (!PlanPeriodRollTypeEnum.ROLLING.getValue().equals(rollType)) {
                    continue;
                }

                String periodType = row.getString("periodtype");
                int periodCount = row.getInt("periodcount");

                // Rows with a blank period type or a count of zero or less are not checked. A
                // period type that PlanPeriodEnum does not recognise is skipped just below.
                if (StringUtils.isBlank(periodType) || periodCount <= 0) {
                    continue;
                }

                PlanPeriodEnum periodEnum = PlanPeriodEnum.fromValue(periodType);
                if (periodEnum == null) {
                    continue;
                }

                int maxValue = periodEnum.getMaxPeriodCount();
                // Suppose getMaxPeriodCount returns 12 for a type. A count of 13 on the third row
                // (i = 2) then reports row 3 with the type's display name and 12. Each row over
                // its limit adds its own message.
                if (periodCount > maxValue) {
                    String message = String.format(
                            ResManager.loadKDString(
                                    "分录第%1$s行周期类型为%2$s，期数不能超过%3$s。",
                                    "OutlookPeriodValidator_0",
                                    "mpscmm-msplan-opplugin"),
                            i + 1, periodEnum.getName(), maxValue);
                    this.addErrorMessage(dataEntity, message);
                }
            }
        }
    }

    /**
     * 校验计划周与周不可一起使用
     */
    private void validatePeriodTypeMix(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("entryentityds");
            if (entries == null) {
                continue;
            }

            // Both flags are reset for each entity and look at every row regardless of roll type,
            // so a rolling week row and a non-rolling plan-week row in the same scheme still
            // conflict.
            boolean hasWeek = false;
            boolean hasPlanWeek = false;

            for (DynamicObject row : entries) {
                String periodType = row.getString("periodtype");
                if (StringUtils.isBlank(periodType)) {
                    continue;
                }
                if (PlanPeriodEnum.WEEK.getValue().equals(periodType)) {
                    hasWeek = true;
                } else if (PlanPeriodEnum.PLAN_WEEK.getValue().equals(periodType)) {
                    hasPlanWeek = true;
                }
            }


            // Gives at most one message per entity, however many rows of each type it holds.
            if (hasWeek && hasPlanWeek) {
                String message = ResManager.loadKDString(
                        "计划周与周不可同时使用，请统一选择其中一种。",
                        "OutlookPeriodValidator_1",
                        "mpscmm-msplan-opplugin");
                this.addErrorMessage(dataEntity, message);
            }
        }
    }
}

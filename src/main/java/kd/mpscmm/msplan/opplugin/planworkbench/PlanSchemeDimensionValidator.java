/*
 * For each plan scheme, counts the non-blank plan names on its "entryentitpds" rows other than qty
 * and datetime. When that count is above MAX_PLAN_DIMENSIONS, one error is attached to the scheme.
 */
package kd.mpscmm.msplan.opplugin.planworkbench;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 计划方案整体维度校验器。
 *
 * <p>方案类型下的整体维度排除"数量"、"时间"后，
 * 剩余维度不能超过 {@link #MAX_PLAN_DIMENSIONS} 个。</p>
 */
public class PlanSchemeDimensionValidator extends AbstractValidator {

    /**
     * 整体维度中允许排除的固定维度名称（不占计划维度名额）。
     * 包括"qty"（数量）和"datetime"（时间）。
     */
    private static final Set<String> EXCLUDED_PLAN_NAMES =
            new HashSet<>(Arrays.asList("qty", "datetime"));

    /** 整体维度（时间、数量除外）的最大允许数量 */
    private static final int MAX_PLAN_DIMENSIONS = 10;

    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldKeys = super.preparePropertys();
        // The count needs only the plan name of each entry row.
        fieldKeys.add("entryentitpds.planname");
        return fieldKeys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        validateDimensionCount(dataEntities);
    }

    /**
     * 校验方案下的整体维度（排除时间、数量）不能超过 {@value #MAX_PLAN_DIMENSIONS} 个。
     *
     * @param dataEntities 数据实体数组
     */
    private void validateDimensionCount(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("entryentitpds");
            if (entries == null) {
                continue;
            }

            // Each qualifying row adds one, so a repeated plan name counts every time it appears.
            // Blank names are ignored.
            int dimensionCount = 0;
            for (DynamicObject row : entries) {
                String planName = row.getString("planname");
                if (StringUtils.isBlank(planName)) {
                    continue;
                }
                // 排除 qty（数量）、datetime（时间）
                if (EXCLUDED_PLAN_NAMES.contains(planName)) {
                    continue;
                }
                dimensionCount++;
            }

            // Example: 12 rows, two of them qty and datetime, give a count of 10, which passes,
            // while one more dimension row makes 11 and fails. The exclusion match is exact and
            // case-sensitive, so "QTY" would be counted.
            if (dimensionCount > MAX_PLAN_DIMENSIONS) {
                String message = String.format(
                        ResManager.loadKDString(
                                "除“数量”、“时间”以外的计划维度不能超过%1$s个。",
                                "PlanSchemeDimensionValidator_0",
                                "mpscmm-msplan-opplugin"),
                        MAX_PLAN_DIMENSIONS);
                this.addErrorMessage(dataEntity, message);
            }
        }
    }
}

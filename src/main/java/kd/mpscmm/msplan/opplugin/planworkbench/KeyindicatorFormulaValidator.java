/*
 * Rejects a save when a "system calculation" key indicator formula in the batch fails
 * FormulaValidator. The validator gets three inputs: the batch's own formulas keyed by indicator
 * number, the stored system-calculation formulas of all other indicators, and the numbers a
 * formula may reference, which are the stored numbers plus those in the batch. Both queries run
 * only once the batch is known to hold at least one such formula. Each returned error goes back to
 * the batch entity whose number it names.
 */
package kd.mpscmm.msplan.opplugin.planworkbench;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.enums.KeyIndicatorTypeEnum;
import kd.mpscmm.msplan.business.planworkbench.formula.FormulaEngine;
import kd.mpscmm.msplan.business.planworkbench.formula.validate.FormulaValidationResult;
import kd.mpscmm.msplan.business.planworkbench.formula.validate.FormulaValidator;
import kd.mpscmm.msplan.business.planworkbench.formula.validate.ValidationError;

/**
 * 经营指标公式校验器
 * <p>
 * 仅对"系统计算"类型的指标进行公式校验。
 *
 */
public class KeyindicatorFormulaValidator extends AbstractValidator {

    private static final String FIELD_TYPE = "type";
    private static final String FIELD_FORMULA = "formula";
    private static final String FIELD_NUMBER = "number";
    private static final String ENTITY_KEY = "msplan_keyindicator";

    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldKeys = super.preparePropertys();
        fieldKeys.add(FIELD_TYPE);
        fieldKeys.add(FIELD_FORMULA);
        fieldKeys.add(FIELD_NUMBER);
        return fieldKeys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 收集当前保存批次中"系统计算"类型的指标
        Map<String, String> formulaMap = new LinkedHashMap<>();
        // Keyed by number like formulaMap. If two batch entities share a number, the later one
        // wins in both maps, so only its formula is checked and it receives that number's errors.
        Map<String, ExtendedDataEntity> numberToEntity = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            String type = entity.getString(FIELD_TYPE);
            // Entities of other types are left out of the check. So are system-calculation
            // entities with a blank formula or a blank number.
            if (!KeyIndicatorTypeEnum.SYS_CALC.getValue().equals(type)) {
                continue;
            }

            String formula = entity.getString(FIELD_FORMULA);
            if (StringUtils.isBlank(formula)) {
                continue;
            }

            String number = entity.getString(FIELD_NUMBER);
            if (StringUtils.isNotBlank(number)) {
                formulaMap.put(number, formula);
                numberToEntity.put(number, dataEntity);
            }
        }

        if (formulaMap.isEmpty()) {
            return;
        }

        // 查询库中所有经营指标编码，本次保存中的指标编码同样可被引用
        Set<String> validNumbers = queryAllKeyindicatorNumbers();
        // Every batch entity's number is added whatever its type, so a formula can reference an
        // indicator saved in this same batch even if it is not stored yet.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validNumbers.add(dataEntity.getDataEntity().getString(FIELD_NUMBER));
        }

        // 查询库中已有的所有系统计算指标公式（排除本次保存中的）
        Map<String, String> existingFormulas = queryExistingFormulas(formulaMap.keySet());

        // 执行校验
        FormulaValidator validator = new FormulaValidator(FormulaEngine.getInstance());
        // Example: A is a system-calculation indicator whose formula uses B, and B has another
        // type. Then formulaMap is {A}, validNumbers has the stored numbers plus A and B, and
        // existingFormulas has every stored system formula except A's.
        FormulaValidationResult result = validator.validate(
                formulaMap, existingFormulas, validNumbers);

        if (!result.isValid()) {
            for (ValidationError error : result.getErrors()) {
                // An error whose indicator number is null or not in the batch is attached to the
                // first entity instead, so it is still reported.
                ExtendedDataEntity targetEntity = numberToEntity.get(error.getIndicatorNumber());
                if (targetEntity != null) {
                    addErrorMessage(targetEntity, error.getMessage());
                } else {
                    addErrorMessage(dataEntities[0], error.getMessage());
                }
            }
        }
    }

    /**
     * 查询所有经营指标编码
     */
    private Set<String> queryAllKeyindicatorNumbers() {
        Set<String> numbers = new HashSet<>(16);
        // The null filter reads the number of every msplan_keyindicator row, and blank numbers are
        // dropped.
        DynamicObjectCollection rows = QueryServiceHelper.query(
                ENTITY_KEY, FIELD_NUMBER, null);
        if (rows != null) {
            for (DynamicObject row : rows) {
                String number = row.getString(FIELD_NUMBER);
                if (StringUtils.isNotBlank(number)) {
                    numbers.add(number);
                }
            }
        }
        return numbers;
    }

    /**
     * 查询已有的系统计算指标公式（排除指定编码）
     */
    private Map<String, String> queryExistingFormulas(Set<String> excludeNumbers) {
        Map<String, String> formulas = new LinkedHashMap<>(16);
        // Only system-calculation rows are read. Rows with a blank number or formula are skipped,
        // and so are rows whose number is in this batch, because the batch's edited formulas take
        // the place of their stored versions.
        QFilter typeFilter = new QFilter(FIELD_TYPE, "=", KeyIndicatorTypeEnum.SYS_CALC.getValue());
        DynamicObjectCollection rows = QueryServiceHelper.query(
                ENTITY_KEY, FIELD_NUMBER + "," + FIELD_FORMULA, new QFilter[]{typeFilter});
        if (rows != null) {
            for (DynamicObject row : rows) {
                String number = row.getString(FIELD_NUMBER);
                String formula = row.getString(FIELD_FORMULA);
                if (StringUtils.isNotBlank(number)
                        && StringUtils.isNotBlank(formula)
                        && !excludeNumbers.contains(number)) {
                    formulas.put(number, formula);
                }
            }
        }
        return formulas;
    }
}

package kd.mpscmm.msplan.business.planworkbench.formula.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msplan.business.planworkbench.formula.FormulaEngine;

/**
 * 指标公式校验：语法、引用的指标存在、无循环引用
 */
public class FormulaValidator {

    private static final int VISITING = 1;
    private static final int DONE = 2;

    private final FormulaEngine engine;

    public FormulaValidator(FormulaEngine engine) {
        this.engine = engine;
    }

    /**
     * @param batchFormulas  本次保存的公式（编码 -> 公式），替代库中同编码的公式
     * @param storedFormulas 库中已有的公式（编码 -> 公式）
     * @param allNumbers     库中所有指标编码
     */
    public FormulaValidationResult validate(Map<String, String> batchFormulas, Map<String, String> storedFormulas,
            Set<String> allNumbers) {
        List<ValidationError> errors = new ArrayList<>();
        // 指标编码 -> 其公式引用的指标编码
        Map<String, Set<String>> uses = new HashMap<>(16);
        for (Map.Entry<String, String> stored : storedFormulas.entrySet()) {
            try {
                uses.put(stored.getKey(), engine.parseIndicators(stored.getValue()));
            } catch (IllegalArgumentException e) {
                // 库中公式的语法不在本次校验范围内，不参与循环检查
            }
        }
        for (Map.Entry<String, String> batch : batchFormulas.entrySet()) {
            String number = batch.getKey();
            uses.remove(number);
            Set<String> used;
            try {
                used = engine.parseIndicators(batch.getValue());
            } catch (IllegalArgumentException e) {
                errors.add(new ValidationError(number, String.format(ResManager.loadKDString("指标“%1$s”的公式语法错误：%2$s",
                        "FormulaValidator_0", "mpscmm-msplan-opplugin"), number, e.getMessage())));
                continue;
            }
            uses.put(number, used);
            for (String usedNumber : used) {
                if (!allNumbers.contains(usedNumber) && !batchFormulas.containsKey(usedNumber)) {
                    errors.add(new ValidationError(number, String.format(ResManager.loadKDString(
                            "指标“%1$s”的公式引用了不存在的指标“%2$s”。", "FormulaValidator_1", "mpscmm-msplan-opplugin"),
                            number, usedNumber)));
                }
            }
        }
        Map<String, Integer> states = new HashMap<>(16);
        for (String number : batchFormulas.keySet()) {
            if (!states.containsKey(number)) {
                findCycles(number, uses, states, new ArrayList<>(), errors);
            }
        }
        return new FormulaValidationResult(errors);
    }

    /**
     * 深度优先遍历；回到遍历中的指标即为循环，错误记在循环的起点上，每个循环报告一次
     */
    private void findCycles(String number, Map<String, Set<String>> uses, Map<String, Integer> states, List<String> path,
            List<ValidationError> errors) {
        states.put(number, VISITING);
        path.add(number);
        for (String used : uses.getOrDefault(number, Collections.emptySet())) {
            Integer state = states.get(used);
            if (state == null) {
                findCycles(used, uses, states, path, errors);
            } else if (state == VISITING) {
                List<String> cycle = new ArrayList<>(path.subList(path.indexOf(used), path.size()));
                cycle.add(used);
                errors.add(new ValidationError(used, String.format(ResManager.loadKDString("指标“%1$s”的公式存在循环引用：%2$s。",
                        "FormulaValidator_2", "mpscmm-msplan-opplugin"), used, String.join(" → ", cycle))));
            }
        }
        path.remove(path.size() - 1);
        states.put(number, DONE);
    }
}

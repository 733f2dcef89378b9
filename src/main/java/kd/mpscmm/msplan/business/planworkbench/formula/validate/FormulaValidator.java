/*
 * Validates a batch of indicator formulas against the stored ones. It first builds a map from each
 * code to the codes its formula uses, taken from stored formulas and then overwritten by the
 * batch, and both the reference check and the cycle check read that map. Each problem becomes a
 * ValidationError tied to the batch indicator it belongs to, and all of them are returned
 * together.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msplan.business.planworkbench.formula.FormulaEngine;

/**
 * 指标公式校验：语法、引用的指标存在、无循环引用
 */
public class FormulaValidator {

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
            // The stored formula of a batch code is dropped first, so a batch formula that fails
            // to parse leaves that code with no uses and outside the cycle check.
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
                // A used code passes if it is a stored indicator or is itself saved in this batch.
                if (!allNumbers.contains(usedNumber) && !batchFormulas.containsKey(usedNumber)) {
                    errors.add(new ValidationError(number, String.format(ResManager.loadKDString(
                            "指标“%1$s”的公式引用了不存在的指标“%2$s”。", "FormulaValidator_1", "mpscmm-msplan-opplugin"),
                            number, usedNumber)));
                }
            }
        }
        // 本次保存的指标能经公式回到自身即为循环引用
        for (String number : batchFormulas.keySet()) {
            List<String> path = new ArrayList<>();
            path.add(number);
            // For example, batch A = B+1 with stored B = A*2 gives A → B → A, and A = A+1 gives A
            // → A. Only batch codes are checked as starts.
            if (reachesStart(number, uses, new HashSet<>(16), path)) {
                errors.add(new ValidationError(number, String.format(ResManager.loadKDString("指标“%1$s”的公式存在循环引用：%2$s。",
                        "FormulaValidator_2", "mpscmm-msplan-opplugin"), number, String.join(" → ", path))));
            }
        }
        return new FormulaValidationResult(errors);
    }

    /**
     * 深度优先查找从路径末端回到起点的引用链，找到时路径即为该循环（首尾都是起点）
     */
    private boolean reachesStart(String current, Map<String, Set<String>> uses, Set<String> visited, List<String> path) {
        for (String used : uses.getOrDefault(current, Collections.emptySet())) {
            if (used.equals(path.get(0))) {
                path.add(used);
                return true;
            }
            // visited is shared across the whole search from one start, so a code already found
            // not to lead back is not searched again.
            if (visited.add(used)) {
                path.add(used);
                if (reachesStart(used, uses, visited, path)) {
                    return true;
                }
                // Backtracks: when the branch under this code does not lead back to the start, the
                // code leaves the path.
                path.remove(path.size() - 1);
            }
        }
        return false;
    }
}

/*
 * Holds a validator's error list as given, without copying it; the result is valid exactly when
 * that list is empty.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.validate;

import java.util.List;

/**
 * 公式校验结果
 */
public class FormulaValidationResult {

    private final List<ValidationError> errors;

    public FormulaValidationResult(List<ValidationError> errors) {
        this.errors = errors;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public List<ValidationError> getErrors() {
        return errors;
    }
}

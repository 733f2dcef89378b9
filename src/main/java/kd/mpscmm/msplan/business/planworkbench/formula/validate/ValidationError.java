/*
 * Immutable pair of the indicator code an error belongs to and its message; FormulaValidator makes
 * one per problem, so one indicator can have several.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.validate;

/**
 * 公式校验错误：所在指标与错误信息
 */
public class ValidationError {

    private final String indicatorNumber;
    private final String message;

    public ValidationError(String indicatorNumber, String message) {
        this.indicatorNumber = indicatorNumber;
        this.message = message;
    }

    public String getIndicatorNumber() {
        return indicatorNumber;
    }

    public String getMessage() {
        return message;
    }
}

// Stand-in for the host platform's API: one error reported on a bill.
package kd.bos.entity.validate;

public class ValidationErrorInfo {

    private final Object pkValue;
    private final int dataEntityIndex;
    private final String message;

    /**
     * Only the key, bill index and message are kept; the platform's class also keeps the other
     * arguments.
     */
    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex,
            String validationRuleId, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }
}

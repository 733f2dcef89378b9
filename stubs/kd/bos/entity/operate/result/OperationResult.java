// Stand-in for the host platform's API: the errors that an operation's plug-ins report.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {

    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public void addErrorInfo(ValidationErrorInfo errorInfo) {
        errors.add(errorInfo);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return errors;
    }
}

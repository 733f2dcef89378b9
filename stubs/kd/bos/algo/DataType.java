// Stand-in for the host platform's API: value types, and conversion of a value to one.
package kd.bos.algo;

import java.math.BigDecimal;

public enum DataType {
    LongType, BigDecimalType, BooleanType;

    public static Object convertValue(DataType type, Object value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case LongType:
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case BigDecimalType:
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            default:
                return value instanceof Boolean ? value : "1".equals(value) || "true".equals(value);
        }
    }
}

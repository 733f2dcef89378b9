// Stand-in for the host platform's API: how grave a validation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}

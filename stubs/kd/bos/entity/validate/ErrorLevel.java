// Stand-in for the host platform: how grave an operation's error is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    FatalError
}

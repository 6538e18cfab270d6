/*
 * Authentication method constants; FP is the only one defined.
 */
package util;

public enum AuthMethod {
    FP
}

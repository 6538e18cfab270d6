/*
 * Login mode constants; IMEI is the only one defined.
 */
package util;

public enum LoginMode {
    IMEI
}

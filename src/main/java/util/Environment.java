/*
 * Environment constants; PRODUCTION is the only one defined.
 */
package util;

public enum Environment {
    PRODUCTION
}

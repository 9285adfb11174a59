/*
 * Declares a public class with no fields or methods.
 */
package gov.zalvevel.geps.common.ccf.utils;

public class ProtectionUtil {

}

/*
 * Declares a package-private class with no fields or methods.
 */
package gov.zalvevel.geps.common.ccf.utils;

class ProtectionUtilV2Closure {

}

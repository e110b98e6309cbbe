/*
 * Declares an empty public class with no fields or methods.
 */
package com.ellazo.smart.common.util;

public class FilterUtils {

}

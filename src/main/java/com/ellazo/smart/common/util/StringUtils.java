package com.ellazo.smart.common.util;

/**
 * The same helpers as com.sg.welleza.common.util.StringUtils, under this package's name.
 */
public class StringUtils extends com.sg.welleza.common.util.StringUtils {
}

/*
 * A single mutable static string shared across the process, initially empty.
 */
package kr.co.ellanix.common;

public class CVersion {
	public static String check = "";
 }

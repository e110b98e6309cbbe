/*
 * Loads a class by full name and returns a no-argument instance, or null when that throws an
 * Exception.
 */
package com.ellazo.smart.common.util;

public class ClassUtil
{
    public static Object getClass(String classFullName)
    {
        try
        {
            Class clss = Class.forName(classFullName);
            return clss.newInstance();
        }
        catch(Exception e)
        {
            return null;
        }
    }


}

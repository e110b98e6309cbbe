/*
 * Declares no fields or methods; only the implicit default constructor exists.
 */
package com.ellazo.smart.common.net;

public class RequestMessage
{
}

/*
 * Declares an empty class with no fields or methods.
 */
package io.garronex.util;

public class HttpManager
{
}

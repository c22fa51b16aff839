/*
 * Declares an empty class with no fields or methods.
 */
package com.obronix.common;

public class ImageUtils {
}

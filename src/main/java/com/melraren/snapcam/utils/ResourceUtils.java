/*
 * Declares no fields or methods, so it provides no behaviour.
 */
package com.melraren.snapcam.utils;

public class ResourceUtils {
}

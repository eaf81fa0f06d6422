/*
 * Declares an empty class with no fields or methods.
 */
package com.GarviVex.FastestSms;

public class ZipHelper {
}

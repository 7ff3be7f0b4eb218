/*
 * Declares a class with no fields or methods beyond the implicit public no-argument constructor.
 */
package com.alterel.util;

public class f {
}

/*
 * Declares an interface with no methods or constants, so implementing it adds no obligations.
 */
package com.alterel.util;

public interface d {
}

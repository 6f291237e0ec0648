/*
 * Declares an empty final class with no fields or methods.
 */
package com.ixrorix.txdw;

public final class AppConstants {
}

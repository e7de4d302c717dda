/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralderia.base;

public class Placeholder {
}

/*
 * Declares an empty interface in the home package with no members.
 */
package com.ralderia.home.imp;

public interface HomeTag {
}

/*
 * Empty class with no members, so instances carry no state.
 */
package com.ralderia.status;

public class ConfigSection {
}

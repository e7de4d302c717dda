package com.ralderia.base;

import java.io.Serializable;

/**
 * Base of the entities that the server's JSON answers are read into.
 */
public class BaseEntity implements Serializable {
}

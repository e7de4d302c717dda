/*
 * Declares a module's name and its load and unload steps, each returning a boolean.
 */
package com.ralderia.app;

/**
 * A feature module: registered with AppCore by name, loaded once the home and reader frames exist.
 */
public interface AppModule {

	String getName();

	boolean loadModule();

	boolean unloadModule();
}

package com.ralderia.view.event;

/**
 * A change of the reader's view state, passed to the listeners of such changes.
 */
public class ViewEvent {
}

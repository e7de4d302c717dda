/*
 * Notified with the previous and new Tool when the tool changes.
 */
package com.ralderia.app.event;

public interface DocChangeListener {
    void onDocChanged(com.ralderia.doc.Tool oldDoc, com.ralderia.doc.Tool newDoc);
}

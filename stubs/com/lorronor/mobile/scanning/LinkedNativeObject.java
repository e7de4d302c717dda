// Stand-in for the scanning SDK's native link: the handle of the native state owned by a Java object.
package com.lorronor.mobile.scanning;

class LinkedNativeObject {
    /** Set by the native library when it creates the state; 0 while none exists. */
    private long handle;
}

// Stand-in for the Office 365 SDK: a folder entry.
package com.microsoft.fileservices;

public class Folder extends Item {
}

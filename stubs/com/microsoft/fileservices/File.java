// Stand-in for the Office 365 SDK: a file entry.
package com.microsoft.fileservices;

public class File extends Item {
}

// Stand-in for the Microsoft RMS SDK: the rights of an editable document.
package com.microsoft.rightsmanagement;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EditableDocumentRights {
    public static final String Owner = "OWNER";
    public static final String View = "VIEW";
    public static final String Edit = "EDIT";
    public static final String Extract = "EXTRACT";
    public static final String Print = "PRINT";
    public static final String Comment = "COMMENT";
    public static final String Export = "EXPORT";

    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(Owner, View, Edit, Extract, Print, Comment, Export));
}

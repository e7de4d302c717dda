/*
 * Plain holder for one template option: name, description, list of choices, an integer type and an
 * enabled flag.
 */
package com.ralderia.security.rms.template;

import java.util.ArrayList;

class TemplateOption
{
    public String name;
    public String description;
    public ArrayList<String> choices;
    /**
     * New options start enabled, and the constructor leaves this flag as it is.
     */
    public boolean enabled = true;
    public int type;
    
    public TemplateOption(String name, String description, ArrayList<String> choices, int type)
    {
        this.name = name;
        this.description = description;
        this.choices = choices;
        
        this.type = type;
    }
    
    /**
     * Compares the type code with 4; this class checks no other type value.
     */
    public boolean isTypeFour()
    {
        if(type == 4)
            return true;
        else
            return false;
    }
}

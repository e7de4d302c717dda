/*
 * Holds one section of the template options list. It is either a header row (kind 1, built by
 * createHeader with null description and options and a fixed key) or a regular group (kind 0) with
 * its items and a key chosen by the caller. Selection and description can change after creation;
 * title, kind, key and the options reference cannot.
 */
package com.ralderia.security.rms.template;

import java.util.ArrayList;

public class TemplateOptionGroup {
	private String title;
	private String description;
	private int kind;
	private boolean selected;
	private String key;
	private ArrayList<TemplateOptionItem> options;
	
	public TemplateOptionGroup(String title, String description, int kind, boolean selected, ArrayList<TemplateOptionItem> options, String key){
		this.key = key;
		this.title = title;
		this.description = description;
		this.kind = kind;
		this.selected = selected;
		this.options = options;
	}
	
	public static TemplateOptionGroup createHeader(String title){
		return new TemplateOptionGroup(title, null, 1, false, null, "MORE_OPTIONS_GROUP_TITLE_ID");
	}
	
	public static TemplateOptionGroup create(String title, String description, ArrayList<TemplateOptionItem> options, String key){
		return new TemplateOptionGroup(title, description, 0, false, options, key);
	}
	
	public boolean isHeader(){
		return this.kind == 1;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public void setSelected(boolean selected){
		this.selected = selected;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns the list given to the constructor, not a copy, and null for headers.
	 */
	public ArrayList<TemplateOptionItem> getOptions() {
		return options;
	}	
	
}

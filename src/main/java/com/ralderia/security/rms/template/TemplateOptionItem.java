/*
 * Describes one child row among the template options. It is either a saved watermark carrying its
 * WatermarkTemplate, or a fixed option known only by an optionId string, which the is...Option
 * checks compare against fixed ids.
 */
package com.ralderia.security.rms.template;

import com.ralderia.security.rms.watermark.WatermarkTemplate;

import java.util.ArrayList;

public class TemplateOptionItem {
	private String name;
	private String description;
	private String optionId;
	private WatermarkTemplate policy;	
	private boolean selected = false;
	
	/**
	 * A watermark-backed item always gets the saved-watermark id, so isSavedWatermarkOption is
	 * true for it.
	 */
	TemplateOptionItem(String name, String description, WatermarkTemplate policy){
		this.name = name;
		this.description = description;
		this.optionId = "MORE_OPTIONS_CHILD_SAVED_WATERMARK_ID";
		this.policy = policy;
	}
	
	/**
	 * Leaves policy null, so isSameAs compares this item by optionId.
	 */
	TemplateOptionItem(String name, String description, String optionId){
		this.name = name;
		this.description = description;
		this.optionId = optionId;
	}
	
	/**
	 * A null list yields an empty list. Each template becomes an item named after it, with an
	 * empty description.
	 */
	static ArrayList<TemplateOptionItem> fromPolicies(ArrayList<WatermarkTemplate> policies){
		ArrayList<TemplateOptionItem> result = new ArrayList<TemplateOptionItem>();
		if(policies != null){
			for(WatermarkTemplate policy : policies){
				result.add(new TemplateOptionItem(policy.getName(), "", policy));
			}
		}
		return result;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public WatermarkTemplate getPolicy(){
		return this.policy;
	}
	
	public void setPolicy(WatermarkTemplate policy){
		this.policy = policy;
	}
	
	public boolean isSelected(){
		return this.selected;
	}
	
	public void setSelected(boolean selected){
		this.selected = selected;
	}
	
	public boolean isDateOption(){
		return this.optionId.equals("MORE_OPTIONS_CHILD_DATE_ID");
	}
	
	public boolean isTimeOption(){
		return this.optionId.equals("MORE_OPTIONS_CHILD_TIME_ID");
	}
	
	public boolean isSavedWatermarkOption(){
		return this.optionId.equals("MORE_OPTIONS_CHILD_SAVED_WATERMARK_ID");
	}
	
	public boolean isAddWatermarkOption(){
		return this.optionId.equals("MORE_OPTIONS_CHILD_ADD_WATERMARK_ID");
	}
	
	/**
	 * When this item has a template, a match needs the other item to have a template with the same
	 * name. Otherwise the optionIds must be equal. A null item never matches.
	 */
	public boolean isSameAs(TemplateOptionItem item){
		if(item != null){
			if(policy != null){
				return item.policy != null && policy.getName().equals(item.policy.getName());
			}else{
				return this.optionId.equals(item.optionId);
			}
		}else{
			return false;
		}
	}

}

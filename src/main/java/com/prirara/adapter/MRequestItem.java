/*
 * Base list item; identity selects the row view type and is "default" unless changed.
 */
package com.prirara.adapter;

public class MRequestItem {
	public String identity;
	
	public MRequestItem() {
		this.identity = "default";
	}
}

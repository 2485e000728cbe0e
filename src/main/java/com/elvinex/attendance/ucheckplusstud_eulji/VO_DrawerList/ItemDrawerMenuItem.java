/*
 * Drawer menu entry that adds a display name to the inherited type tag.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_DrawerList;

public class ItemDrawerMenuItem extends DrawerMenuItem {
	public String itemName;
	
	public ItemDrawerMenuItem(){
		super();
	}
}

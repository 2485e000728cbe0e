/*
 * Base drawer menu entry holding an int type tag that defaults to -1.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_DrawerList;

public class DrawerMenuItem {
	public int type = -1;
	
	public DrawerMenuItem(){
		type = -1;
	}
}

/*
 * Holds a count and a selected flag, starting at zero and unselected.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_Clicker;

public class ClickerCountItem {
	public int count;
	public boolean isSelected;
	
	public ClickerCountItem(){
		count = 0;
		isSelected = false;
	}
}

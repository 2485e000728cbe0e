/*
 * Base entry for the lecture selection list, holding an int type tag that defaults to -1.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureSelectList;

public class LectureListItem {
	
	public int type = -1;
	
	public LectureListItem(){
		
	}
}

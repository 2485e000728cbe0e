/*
 * Pop quiz list row that adds lecture time and memo strings to the type tag.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_PopQuiz;

public class ListPopQuizItem extends PopQuizItem {
	public String lecture_time;
	public String lecture_memo;
	
	public ListPopQuizItem(){
		super();
	}

}

/*
 * Base pop quiz entry holding an int type tag that starts at -1.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_PopQuiz;

public class PopQuizItem {
	public int type = -1;
	
	public PopQuizItem(){
		type = -1;
	}
}

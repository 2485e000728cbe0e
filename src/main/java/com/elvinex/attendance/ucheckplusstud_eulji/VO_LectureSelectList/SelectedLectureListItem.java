/*
 * Lecture selection entry that adds day, start and end time, lecture and class numbers,
 * curriculum, teacher and room names, lecture type and two flag strings to the inherited type tag.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureSelectList;

public class SelectedLectureListItem extends LectureListItem {
	
	public String day_week;
	public String start_time;
	public String end_time;
	public int lecture_no;
	public int class_no;
	public String curriculum_nm;
	public String teacher_nm;
	public String room_nm;
	public int lecture_type;
	
	public String attend_use_yn;
	public String out_check_yn;
	
	public SelectedLectureListItem(){
		super();
	}

}

/*
 * Lecture row for an expandable list that adds attendance codes, flags, schedule minutes and
 * times, room and teacher names and battery fields to the inherited type tag. Only the week
 * counters, lecture and class numbers and lecture_type are ints; every other field is a string or
 * a list of strings.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList;

import java.util.ArrayList;

public class AttendanceLectureItem extends LectureItem {
	public String state_cd_attend;
	public String state_cd_leave;
	public String state_cd_middle;
	public String state_cd_cert;
	public String auto_attend_yn;
	public String out_check_yn;
	public String attend_use_yn;
	public String curriculum_nm;
	public String room_cd;
	public String room_nm;
	public String teacher_nm;
	public String day_week;

	public int cur_week;
	public int total_week;

    public int lecture_no;
    public int class_no;

	public String end_gyosi;
    public String start_gyosi;
	public String attend_smin;
	public String attend_emin;
	public String out_smin;
	public String out_emin;
	public String later_min;

	public String start_time;
	public String end_time;

	/**
	 * Both lists stay null until a caller assigns them.
	 */
	public ArrayList<String> b_maddr;
	public ArrayList<String> local_name;
    public String battery_date;
    public String battery_life;

    public int lecture_type;
	public String ap_type;
	
	public AttendanceLectureItem(){
		super();
	}	

}

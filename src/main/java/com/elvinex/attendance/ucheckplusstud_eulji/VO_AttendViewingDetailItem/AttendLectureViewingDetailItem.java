package com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem;

/**
 * One week of a lecture in the attendance detail list.
 */
public class AttendLectureViewingDetailItem extends AttendViewingDetailItem {
    public String attend_time;
    public String leave_time;
    public String attend_type;
    public String class_no;
    public int lecture_week;
    public String objection_status;
}

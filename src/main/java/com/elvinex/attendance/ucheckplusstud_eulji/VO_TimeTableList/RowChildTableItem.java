/*
 * One timetable lecture entry, held in RowTimeTableItem's rowChildArr; it inherits type from
 * TimeTableItem and has no behaviour of its own.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList;

public class RowChildTableItem extends TimeTableItem{

    public int lecture_no;
    public int lecture_type;
    public String curriculum_nm;
    public String teacherNm;
    public String roomNm;
    public String lecture_start_time;
    public String lecture_end_time;
    public String day_week;
    public String attend_use_yn; // "Y" : 출석체크 가능 , "N" : 출석체크 불가능
    public String auto_attend_yn; // 00:OFF, 01:ON(자동출석)
    public String b_maddr;
    public String local_name;

}

package com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingList;

import java.io.Serializable;

/**
 * A lecture whose attendance is viewed or tested, handed between screens in intents.
 */
public class AttendLectureViewingItem implements Serializable {
    public int lecture_no;
    public int lecture_type;
    public String attend_use_yn;
    public String auto_attend_yn;
    public String lecture_start_time;
    public String lecture_end_time;
    public String curriculum_nm;
    public String day_week;
    public String roomNm;
    public String teacherNm;
    public String b_maddr;
    public String local_name_arr;
}

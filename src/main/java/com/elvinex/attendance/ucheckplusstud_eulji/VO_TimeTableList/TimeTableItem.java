/*
 * Base timetable item whose only field, type, starts at -1.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList;

public class TimeTableItem {

    public int type = -1;

    public TimeTableItem()
    {

    }
}

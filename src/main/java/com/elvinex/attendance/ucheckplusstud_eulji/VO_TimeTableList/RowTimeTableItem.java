/*
 * Timetable row pairing a dayOfWeek string with a list of RowChildTableItem entries that starts
 * empty, not null.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList;

import java.util.ArrayList;

public class RowTimeTableItem extends TimeTableItem {
    public String dayOfWeek;
    public ArrayList<RowChildTableItem> rowChildArr = new ArrayList<RowChildTableItem>();
}

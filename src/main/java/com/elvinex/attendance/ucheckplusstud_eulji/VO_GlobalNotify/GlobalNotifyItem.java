/*
 * Plain holder for one notice's number, title, contents, start date and end date, all kept as
 * strings with no parsing.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_GlobalNotify;

public class GlobalNotifyItem {
    public String globalNotifyNo;
    public String globalNotifyTitle;
    public String globalNotifyContents;
    public String globalNotifyStartDate;
    public String globalNotifyEndDate;

    public GlobalNotifyItem(){

    }
}

/*
 * Holds one menu identifier constant, ATTEND_HOME, whose value is HOME.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Etc;

public class MenuID {
    public static final String ATTEND_HOME = "HOME";
}

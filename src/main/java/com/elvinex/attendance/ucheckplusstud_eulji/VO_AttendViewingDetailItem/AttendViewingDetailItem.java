package com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem;

import java.io.Serializable;

/**
 * Base entry of the attendance detail lists that holds only the view type.
 */
public class AttendViewingDetailItem implements Serializable {
    /**
     * Stays -1 unless it is set.
     */
    public int type = -1;
}

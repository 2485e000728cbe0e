/*
 * Holds every field of one attendance request that could not be sent, so it can be serialized and
 * sent again later. It keeps the lecture, class, request type, lecture type and week numbers, the
 * student and date, and the room. It also keeps the readings of the beacon that was heard: signal
 * strength, transmit power, battery, and addresses, UUIDs and major/minor values in the 30 and 40
 * sets. It ends with the MAC check and root status as strings.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendLog;

import java.io.Serializable;

/**
 * A failed attendance request, stored serialized (and encrypted) until it can be sent again.
 */
public class AttendanceLog implements Serializable {
    /**
     * Kept fixed so that logs serialized earlier still read back, since Java rejects a stream
     * whose serialVersionUID differs from the class's.
     */
    private static final long serialVersionUID = 1L;

    public int lecture_no;
    public int class_no;
    public int attend_request_type;
    public int lecture_type;
    public int lecture_week;
    public String student_no;
    public String date;
    public String curriculum_nm;
    public String room_cd;
    public String room_nm;
    public String ap_type;
    public String local_name;
    public String rssi;
    public String tx_power;
    public String bc_battery_life;
    public String bc_maddr30;
    public String bc_uuid30;
    public String bc_major30;
    public String bc_minor30;
    public String bc_maddr40;
    public String bc_uuid40;
    public String bc_major40;
    public String bc_minor40;
    public String isCorrectMAC;
    public String is_rooted;
}

/*
 * Holds a beacon's mac address, local address and AP type as plain strings.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_TestBeaconInfo;

public class TestBeaconItem {
    public String mac_address;
    public String local_address;
    public String ap_type;
}

/*
 * Plain holder for one scanned Bluetooth beacon; strings start empty, while battery, major, minor
 * and TX power start at -1.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Model;

public class FoundBluetoothDevices {
    public String localName = "";
    public String rssi = "";
    public String distance = "";
    public String bluetoothMac = "";
    public String uuid = "";
    public String batteryLife = "-1";
    public int major = -1;
    public int minor = -1;
    public int txPowerLv = -1;
}

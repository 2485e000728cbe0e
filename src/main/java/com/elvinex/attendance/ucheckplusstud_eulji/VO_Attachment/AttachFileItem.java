package com.elvinex.attendance.ucheckplusstud_eulji.VO_Attachment;

/**
 * One attached file of an objection: a server-side file (fileId, fileNo) or a row of the list.
 */
public class AttachFileItem {
    public int type;
    public String fileId;
    public String fileNo;
    public String fileName;
}

/*
 * Holds one reply's fields as public members, with no behaviour and no parcel support.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_QnaBoard;

public class QnaReplyDataItem {
    public int replyNo;
    public int bbsNo;
    public String user_no;
    public int parent_reply_no;
    public String reply_contents;
    public String reply_write_date;
    public String delete_yn;
    public String reply_write_user_nm;
    public int depth;


}

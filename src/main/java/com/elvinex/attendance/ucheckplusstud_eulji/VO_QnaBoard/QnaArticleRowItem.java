/*
 * Carries one Q&A board article row (number, title, writer, date, notice flag, reply count) and
 * lets it pass through an Android Parcel. writeToParcel and readFromParcel walk the same fields in
 * the same order, starting with the inherited type. As a result, a parcel written here is read
 * back field for field by the Parcel constructor that CREATOR calls.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_QnaBoard;

import android.os.Parcel;
import android.os.Parcelable;

public class QnaArticleRowItem extends QnaItem implements Parcelable
{
    public int bbs_no;
    public String bbs_title;
    public String write_user_nm;
    public String write_date;
    public String notice_yn;
    public int reply_count;

    public QnaArticleRowItem()
    {

    }

    public QnaArticleRowItem(Parcel src)
    {
        // Only this class's readFromParcel runs here, because the implicit super() call goes to
        // QnaItem's no-arg constructor.
        readFromParcel(src);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The inherited type is written first, so the first int matches QnaItem's layout, and
        // readFromParcel must read it first as well.
        dest.writeInt(type);

        dest.writeInt(bbs_no);
        dest.writeString(bbs_title);
        dest.writeString(write_user_nm);
        dest.writeString(write_date);
        dest.writeString(notice_yn);
        dest.writeInt(reply_count);
    }

    @Override
    public void readFromParcel(Parcel src) {
        type = src.readInt();

        bbs_no = src.readInt();
        bbs_title = src.readString();
        write_user_nm = src.readString();
        write_date = src.readString();
        notice_yn = src.readString();
        reply_count = src.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public QnaArticleRowItem createFromParcel(Parcel source) {
            return new QnaArticleRowItem(source);
        }

        @Override
        public QnaArticleRowItem[] newArray(int size) {
            return new QnaArticleRowItem[size];
        }
    };
}

/*
 * Holds one university's settings for the list (code, names, URLs, contacts and several yn flags)
 * plus a selection marker, and parcels them after the inherited type. writeToParcel sends type,
 * isSelect and then twelve strings, and readFromParcel takes them back in the same order.
 * describeContents defers to the base class, which returns 0.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_UnivList;

import android.os.Parcel;
import android.os.Parcelable;

public class UnivItemRegistUnivListItem extends RegistUnivListItem implements Parcelable {

    public int isSelect; // 리스트에서 선택된 녀석! 1이면 선택
    public String customer_code; // 언어메뉴코드 - 대학교 고유번호
    public String customer_name; // 언어메뉴이름 - 대학교 이름
    public String customer_url;
    public String customer_ename;
    public String mobile_open_yn;
    public String customer_contacts;
    public String home_url;
    public String pro_native_yn;
    public String kakao_pf_yn;
    public String kakao_pf_url;
    public String fingerprint_use_yn;
    public String authcode_use_yn; // 인증번호사용여부

    public UnivItemRegistUnivListItem() {
    }

    public UnivItemRegistUnivListItem(Parcel src) {
        // Reads every field, type included, so the base class's Parcel constructor plays no part.
        readFromParcel(src);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.isSelect);
        dest.writeString(this.customer_code);
        dest.writeString(this.customer_name);
        dest.writeString(this.customer_url);
        dest.writeString(this.customer_ename);
        dest.writeString(this.mobile_open_yn);
        dest.writeString(this.customer_contacts);
        // The parcel order differs from the declaration order here: home_url and pro_native_yn go
        // last, so readFromParcel must follow this sequence rather than the field list.
        dest.writeString(this.kakao_pf_yn);
        dest.writeString(this.kakao_pf_url);
        dest.writeString(this.fingerprint_use_yn);
        dest.writeString(this.authcode_use_yn);
        dest.writeString(this.home_url);
        dest.writeString(this.pro_native_yn);
    }

    @Override
    public void readFromParcel(Parcel src) {
        // Mirrors writeToParcel position for position; for example, reading home_url before
        // authcode_use_yn would put the auth code flag's value into home_url.
        this.type = src.readInt();
        this.isSelect = src.readInt();
        this.customer_code = src.readString();
        this.customer_name = src.readString();
        this.customer_url = src.readString();
        this.customer_ename = src.readString();
        this.mobile_open_yn = src.readString();
        this.customer_contacts = src.readString();
        this.kakao_pf_yn = src.readString();
        this.kakao_pf_url = src.readString();
        this.fingerprint_use_yn = src.readString();
        this.authcode_use_yn = src.readString();
        this.home_url = src.readString();
        this.pro_native_yn = src.readString();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public UnivItemRegistUnivListItem createFromParcel(Parcel source) {
            return new UnivItemRegistUnivListItem(source);
        }

        @Override
        public UnivItemRegistUnivListItem[] newArray(int size) {
            return new UnivItemRegistUnivListItem[size];
        }
    };
}

package com.elvinex.attendance.ucheckplusstud_eulji.Gcm;

/**
 * Keys shared by the registration service and anything listening for its result.
 */
public class GCMPreferences {
    public static final String REGISTRATION_COMPLETE = "registrationComplete"; //GCM 등록 성공했다는 정보를 전달하는 broadcast에 사용하는 변수이다
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer"; //SharedPreference에 서버 등록 성공 여부를 저장하는 변수명이다.
}

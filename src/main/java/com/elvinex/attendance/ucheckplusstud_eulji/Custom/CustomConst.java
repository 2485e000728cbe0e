package com.elvinex.attendance.ucheckplusstud_eulji.Custom;

public class CustomConst {

    public final static String CUSTOMER_NAME = "샘플대학교";
    public final static String CUSTOMER_ENAME = "Sample University ";
    public final static String CUSTOMER_CODE = "Eulji";
    public final static String CUSTOMER_CONTACTS = "";
    public final static String HOME_URL = "http://app.attendvendor.example";
    public final static String CUSTOMER_URL = "http://app.attendvendor.example/attendsac";

    // 카카오톡을 사용하는 고객일경우 카카오톡 플러스친구 친구가입 사용여부 (Y/N)
    public final static String KAKAO_PF_YN = "Y";
    public final static String KAKAO_PF_URL = "http://pf.kakao.com/_example";

    // 모바일오픈제도를 신청한 고객사일경우 사용 (Y/N)
    public final static String MOBILE_OPEN_YN = "N";
    // 잠금 비밀번호를 사용하는 고객사일경우 사용 (Y/N)
    public final static String USE_LOCK_PASSWORD = "N";
    // 생체인증을 사용하는 고객사일경우 사용 (Y/N)
    public final static String USE_BIO_AUTH = "N";
}

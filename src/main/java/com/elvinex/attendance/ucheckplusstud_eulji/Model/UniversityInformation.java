/*
 * Stores the selected university's profile (code, names, URLs, contacts and feature switches) in
 * the private "UniversityData" preferences file through a lazily created singleton. getInstance
 * rebinds the preferences on each call, so it must run before any accessor. Every setter uses
 * commit, which writes to disk synchronously before returning. The test beacon list is kept only
 * in memory and is separate from the stored values.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Model;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_TestBeaconInfo.TestBeaconItem;

import java.util.ArrayList;

public class UniversityInformation {

    private static UniversityInformation mInstance;

    private SharedPreferences mSharedPref;

    /**
     * Created once and refilled in place, so a reference obtained from getTestBeaconArr sees later
     * updates.
     */
    private ArrayList<TestBeaconItem> mTestBeaconArr = new ArrayList<>();

    private UniversityInformation(){}

    public static UniversityInformation getInstance(Context context){

        if(mInstance == null){
            mInstance = new UniversityInformation();
        }
        mInstance.mSharedPref = context.getSharedPreferences("UniversityData", Context.MODE_PRIVATE);

        return mInstance;
    }

    /**
     * If the key holds a non-string value, getString throws ClassCastException. The value is then
     * removed and null is returned, so later reads also find nothing and return null.
     */
    public String getUniversityCode(){
        String univCode = null;
        try {
            univCode = mSharedPref.getString("UniversityCode", null);
        } catch (ClassCastException e) {
            // 다른 타입으로 저장된 값은 제거
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.remove("UniversityCode");
            editor.commit();
        }
        return univCode;
    }
    /**
     * commit blocks until the write reaches disk; its boolean result is ignored.
     */
    public void setUniversityCode(String univCode){
        mSharedPref.edit().putString("UniversityCode", univCode).commit();
    }

    public String getUniversityName(){
        return  mSharedPref.getString("UniversityName", null);
    }
    public void setUniversityName(String univName){
        mSharedPref.edit().putString("UniversityName", univName).commit();
    }

    public String getUniversityUrl(){
        return mSharedPref.getString("UniversityUrl", null);
    }
    public void setUniversityUrl(String univUrl){
        mSharedPref.edit().putString("UniversityUrl", univUrl).commit();
    }

    public String getUniversityEName(){
        return mSharedPref.getString("UniversityEName", null);
    }
    public void setUniversityEName(String univEName){
        mSharedPref.edit().putString("UniversityEName", univEName).commit();
    }

    public String getUniversityMobileOpenYn(){
        return mSharedPref.getString("UniversityMobileOpenYn", null);
    }
    /**
     * The Yn accessors store and return any string as given, or null if nothing was set; nothing
     * limits them to Y or N.
     */
    public void setUniversityMobileOpenYn(String yn){
        mSharedPref.edit().putString("UniversityMobileOpenYn", yn).commit();
    }

    public String getUniversityContacts(){
        return mSharedPref.getString("UniversityContacts", null);
    }
    public void setUniversityContacts(String contacts){
        mSharedPref.edit().putString("UniversityContacts", contacts).commit();
    }

    public String getUseKakaoContactsYN(){
        return mSharedPref.getString("UseKakaoContactsYN", null);
    }
    public void setUseKakaoContactsYN(String kakaoYN){
        mSharedPref.edit().putString("UseKakaoContactsYN", kakaoYN).commit();
    }

    public String getUseKakaoContactsUrl(){
        return mSharedPref.getString("UseKakaoContactsUrl", null);
    }
    public void setUseKakaoContactsUrl(String kakaoUrl){
        mSharedPref.edit().putString("UseKakaoContactsUrl", kakaoUrl).commit();
    }



    public String getFingerprintUseYN(){
        return mSharedPref.getString("FingerprintUseYN", null);
    }
    public void setFingerprintUseYN(String useFingerprintYN){
        mSharedPref.edit().putString("FingerprintUseYN", useFingerprintYN).commit();
    }

    public String getAuthcodeUseYN(){
        return mSharedPref.getString("AuthcodeUseYN", null);
    }
    public void setAuthcodeUseYN(String useAuthcodeYN){
        mSharedPref.edit().putString("AuthcodeUseYN", useAuthcodeYN).commit();
    }

    public String getProNativeYN(){
        return mSharedPref.getString("", "");
    }
    public void setProNativeYN(String yn){
        mSharedPref.edit().putString("", yn).commit();
    }

    /*학교 공식 홈페이지*/
    public String getHomeUrl(){
        return mSharedPref.getString("HomeUrl", null);
    }
    public void setHomeUrl(String url){
        mSharedPref.edit().putString("HomeUrl", url).commit();
    }



    /**
     * Copies the elements of arr into the held list instead of keeping arr itself, so later
     * changes to the caller's list do not carry over. A null arr makes addAll throw
     * NullPointerException.
     */
    public void setTestBeaconArr(ArrayList<TestBeaconItem> arr) {
        if (mTestBeaconArr != null) {
            mTestBeaconArr.clear();
            mTestBeaconArr.addAll(arr);
        }
    }
    public ArrayList<TestBeaconItem> getTestBeaconArr() {
        return mTestBeaconArr;
    }



    /**
     * Wipes every stored university value but leaves mTestBeaconArr as it is.
     */
    public void clearData() {
        ULog.e("사용자 데이터 초기화됨");
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.clear();
        editor.commit();
    }
}

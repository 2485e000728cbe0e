/*
 * Holds the signed-in user's data (session token, role, IDs, name, semester weeks, lock password
 * and notice choices) in the private "UserData" preferences file via a lazily created singleton.
 * getInstance rebinds the preferences to the caller's context each time and must be called before
 * any accessor. GCMSendTask records the registered push token here once the server accepts it.
 * Writes use apply, so reads see them at once while the disk write happens in the background.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

import java.util.Arrays;

public class UserInformation {
    private static UserInformation mInstance;

    private SharedPreferences mSharedPref;

    private UserInformation(){}

    public static UserInformation getInstance(Context context){

        if(mInstance == null){
            mInstance = new UserInformation();
        }
        mInstance.mSharedPref = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);

        return mInstance;
    }

    /**
     * Only the token accessors synchronize on the instance; the others rely on SharedPreferences'
     * own thread safety.
     */
    public synchronized String getToken(){
        return mSharedPref.getString("Token", null);
    }
    public synchronized void setToken(String token){
        mSharedPref.edit().putString("Token", token).apply();
        ULog.e("← 앱에 토큰 저장됨");
    }

    public String getRole(){
        return mSharedPref.getString("Role", null);
    }
    public void setRole(String role){

        mSharedPref.edit().putString("Role", role).apply();
    }

    public String getUserID(){
        return mSharedPref.getString("UserID", null);
    }
    public void setUserID(String userID){
        mSharedPref.edit().putString("UserID", userID).apply();
    }

    public String getsNumber(){
        return mSharedPref.getString("SNumber", null);
    }
    public void setsNumber(String sNumber){
        mSharedPref.edit().putString("SNumber", sNumber).apply();
    }

    public String getStudentName(){
        return mSharedPref.getString("StudentName", null);
    }
    public void setStudentName(String name){
        mSharedPref.edit().putString("StudentName", name).apply();
    }


    /**
     * Holds the push token the server last accepted, written by GCMSendTask when setGcmId.do
     * replies with result 1.
     */
    public String getServerSavedGCDRegistrationToken() {
        return mSharedPref.getString("ServerSavedGCDRegistrationToken", null);
    }
    public void setServerSavedGCDRegistrationToken(String token) {
        mSharedPref.edit().putString("ServerSavedGCDRegistrationToken", token).apply();
    }

    /* 사용자의 금학기 주차를 저장함 */
    public void setCurrentWeek(String currentWeek) {
        mSharedPref.edit().putString("UserCurrentWeek", currentWeek).apply();
    }

    /**
     * Null and empty input are both stored as an empty string, the same value the getter returns
     * when nothing was stored.
     */
    public void setNewUnivVersionUserYN(String yn) {
        mSharedPref.edit().putString("NewUnivVersionUserYN", TextUtils.isEmpty(yn) ? "" : yn).apply();
    }
    public String getNewUnivVersionUserYN() {
        return mSharedPref.getString("NewUnivVersionUserYN", "");
    }


    /* 저장된 사용자의 금학기 주차를 반환함 */
    public String getCurrentWeek() {
        return mSharedPref.getString("UserCurrentWeek", null);
    }

    public void setTotalWeek(String totalWeek){
        mSharedPref.edit().putString("UserTotalWeek", totalWeek).apply();
    }


    public void setCarrierCheck(String carrierCheck){
        mSharedPref.edit().putString("IsCarrierCheck", carrierCheck).apply();
    }

    public String getCarrierCheck(){
        return mSharedPref.getString("IsCarrierCheck", null);
    }


    public String getTotalWeek(){
        return mSharedPref.getString("UserTotalWeek", null);
    }


    public String getLockPassword(){
        return mSharedPref.getString("UserLockPassword", null);
    }

    public void setLockPassword(String password) {
        mSharedPref.edit().putString("UserLockPassword", password).apply();
    }

    public String getUseBioAuthYn(){
        return mSharedPref.getString("", null);
    }

    public void setUseBioAuthYn(String useBioAuthYn) {
        mSharedPref.edit().putString("", useBioAuthYn).apply();
    }


    /**
     * Returns an empty string rather than null when no year was stored; the term getter behaves
     * the same way.
     */
    public String getLastLectureYear() {
        return mSharedPref.getString("LastLectureYear", "");
    }

    public void setLastLectureYear(String year) {
        mSharedPref.edit().putString("LastLectureYear", year).apply();
    }

    public String getLastLectureTerm() {
        return mSharedPref.getString("LastLectureTerm", "");
    }

    public void setLastLectureTerm(String term) {
        mSharedPref.edit().putString("LastLectureTerm", term).apply();
    }

    // ';'로 구분된 목록에 공지 번호를 중복 없이 추가
    public void addNoMoreGlobalNotifyNo(String notifyNo) {
        // Example: with "3;7" stored, adding "7" keeps "3;7" and adding "9" gives "3;7;9". With
        // nothing stored, "9" is saved alone. Entries are compared whole after splitting, so "7"
        // does not match "17".
        String nomoreNotifies = getNoMoreGlobalNotifyNo();
        if (!TextUtils.isEmpty(nomoreNotifies)) {
            if (!Arrays.asList(nomoreNotifies.split(";")).contains(notifyNo)) {
                nomoreNotifies += ";" + notifyNo;
            }
        } else {
            nomoreNotifies = notifyNo;
        }
        mSharedPref.edit().putString("NoMoreGlobalNotifyNo", nomoreNotifies).apply();
    }

    public String getNoMoreGlobalNotifyNo() {
        return mSharedPref.getString("NoMoreGlobalNotifyNo", "");
    }


    /**
     * Clears every user value, including the session token and the notice list, so the getters
     * return their defaults afterwards.
     */
    public void clearData() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.clear();
        editor.apply();
    }

}

/*
 * Keeps app-wide device settings in the private "Setting" preferences file behind a lazily created
 * singleton. Each getInstance call rebinds the instance to the caller's context and reopens the
 * file, so getInstance must have been called before any getter or setter. Setters write through
 * apply, which updates memory at once and saves to disk in the background.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

public class Setting {

    private static Setting mInstance;

    private SharedPreferences mSharedPref;
    private Context mContext;

    private Setting(){
    }

    /**
     * The context passed in last is the one getAndroidID later uses for its content resolver.
     */
    public static Setting getInstance(Context context){
        if(mInstance == null){
            mInstance = new Setting();
        }
        mInstance.mContext = context;
        mInstance.mSharedPref = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);

        return mInstance;
    }


    //약관동의여부
    public boolean getTermsAgreeState(){
        return mSharedPref.getBoolean("TermsAgreeState", false);
    }

    public void setTermsAgreeState(boolean isAgree ){
        mSharedPref.edit().putBoolean("TermsAgreeState",isAgree).apply();
    }

    //기기의 Android ID 값을 가져오는 메소드
    public String getAndroidID() {
        // If the lookup throws, null is logged and returned instead of the exception being passed
        // on.
        String androidID = null;
        try {
            androidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // do nothing.
        }
        ULog.e("얻은 Android ID : " + androidID);
        return androidID;
    }

    //기기의 Bluetooth Mac Address 값을 저장
    public void setBluetoothMacAddress(String bluetoothMac ){
        mSharedPref.edit().putString("BluetoothMacAddress",bluetoothMac).apply();
    }

    //기기의 Bluetooth Mac Address 값을 가져오는 메소드
    public String getBluetoothMacAddress(){
        return  mSharedPref.getString("BluetoothMacAddress", null);
    }


    // DB를 업그레이드 해야하는 지 여부 저장
    public void setNeedDBUpgrade(boolean value) {
        mSharedPref.edit().putBoolean("NeedDBUpgrade", value).apply();
    }

    // DB를 업그레이드 해야하는 지 여부 반환
    public boolean getNeedDBUpgrade() {
        // Defaults to true, so a new install or a cleared file reports that the upgrade is still
        // needed.
        return mSharedPref.getBoolean("NeedDBUpgrade", true);
    }


    public boolean getLastBluetoothState() {
        return mSharedPref.getBoolean("LastBluetoothState", false);
    }

    public void setLastBluetoothState(boolean value) {
        mSharedPref.edit().putBoolean("LastBluetoothState", value).apply();
    }

    public void setLastUpdateDate(String time) {
        mSharedPref.edit().putString("LastUpdateDate", time).apply();
    }

    public String getLastUpdateDate() {
        // Returns null until a time has been stored.
        return mSharedPref.getString("LastUpdateDate", null);
    }



    public String getNeedVoiceYN() {
        return mSharedPref.getString("needVoiceYN", null);
    }

    public void setNeedVoiceYN(String voiceYN) {
        mSharedPref.edit().putString("needVoiceYN", voiceYN).apply();
    }


    /**
     * Removes every key in the Setting file, so NeedDBUpgrade reads true again and the other
     * getters fall back to their defaults.
     */
    public void clearData() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.clear();
        editor.apply();
    }

}

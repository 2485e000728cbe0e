/*
 * Checks for a rooted device by looking at the build tags and at a fixed list of su binary
 * locations.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Util;

import android.os.Build;

import java.io.File;

public class RootUtil {

    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    // 루팅된 단말인지 확인한다. (테스트 키 빌드, su 바이너리)
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        // A build signed with test keys counts as rooted without checking the file paths;
        // otherwise the first su path that exists returns true.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}

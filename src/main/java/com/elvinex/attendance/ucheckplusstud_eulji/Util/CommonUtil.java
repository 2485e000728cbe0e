/*
 * Static helpers, grouped by section. They map server result codes and numeric attendance,
 * objection and lecture-type codes to localized strings. They read the iBeacon UUID, major and
 * minor from BLE scan records and can build such a record for devices that don't advertise one.
 * They also read NFC tag IDs and the first NDEF record, and answer device, network and
 * stored-state queries. The rest handle JSON-array strings, links, colored text, MIME types,
 * bitmaps and opening files or web pages. The only state is the iBeacon prefix constant, which
 * findIBeaconPrefix and getGeneratedUUID share so that generated records parse with the three
 * parse methods.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Util;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_eulji.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;

public class CommonUtil {

    // iBeacon 광고: 제조사 데이터(0xFF) 안의 Apple ID 0x004C, 타입 0x02, 길이 0x15 뒤에 UUID(16) major(2) minor(2) txPower(1)
    private static final byte[] IBEACON_PREFIX = {0x4C, 0x00, 0x02, 0x15};

    /* 1. 서버 결과 코드 */

    // 서버 결과 코드(예: error.api.tokeninvalid)를 같은 이름의 문자열 리소스(error_api_tokeninvalid)로 바꾼다.
    // 리소스가 없는 코드는 그대로 돌려준다.
    public static String getResultMsgResFromResultString(String code, Context context) {
        // An empty or null code has no resource name to look up, so the generic network-error text
        // is used.
        if (TextUtils.isEmpty(code)) {
            return context.getString(R.string.network_error);
        }
        // Every character outside letters, digits and underscore becomes "_", then the result is
        // lowercased. For example "error.api.tokeninvalid" becomes "error_api_tokeninvalid".
        String name = code.trim().replaceAll("[^A-Za-z0-9_]", "_").toLowerCase(Locale.US);
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no string has that name, and then the raw code is shown as
        // is.
        return resId != 0 ? context.getString(resId) : code;
    }

    public static String getStringFromAttendCode(Context context, int code) {
        // Only 1, 2, 4 and 5 have their own labels; any other value, including 0 and 3, is shown
        // as absent.
        switch (code) {
            case 1:
                return context.getString(R.string.attend_code_attend);
            case 2:
                return context.getString(R.string.attend_code_late);
            case 4:
                return context.getString(R.string.attend_code_auto);
            case 5:
                return context.getString(R.string.attend_code_part);
            default:
                return context.getString(R.string.attend_code_absent);
        }
    }

    public static String getStringFromObjectionCode(Context context, int code) {
        // 0 and 1 share the "none" label, -1 means expired, and anything outside -1 to 3 gets the
        // unknown-status text.
        switch (code) {
            case -1:
                return context.getString(R.string.objection_code_expired);
            case 0:
            case 1:
                return context.getString(R.string.objection_code_none);
            case 2:
                return context.getString(R.string.objection_code_requested);
            case 3:
                return context.getString(R.string.objection_code_finished);
            default:
                return context.getString(R.string.unknown_status_type_string);
        }
    }

    // 강의 구분 코드의 표시 문자열
    public static String getLeaveStatusFromLectureTypeCode(Context context, int lectureType) {
        // 3 and 6 share the rest label; unknown codes give "" so callers can show nothing.
        switch (lectureType) {
            case 1:
                return context.getString(R.string.lecture_type_normal);
            case 2:
                return context.getString(R.string.lecture_type_supplement);
            case 3:
            case 6:
                return context.getString(R.string.lecture_type_rest);
            case 4:
                return context.getString(R.string.lecture_type_exam);
            case 5:
                return context.getString(R.string.lecture_type_special);
            default:
                return "";
        }
    }

    // Calendar.DAY_OF_WEEK 값("1"=일요일 ~ "7"=토요일)의 요일 이름
    public static String getStringDay(String dayOfWeek, Context context) {
        String[] days = context.getResources().getStringArray(R.array.day_of_week_names);
        try {
            // A null or non-numeric argument throws here and ends in the catch, so the method
            // returns "" instead of failing; "1" maps to days[0].
            int day = Integer.parseInt(dayOfWeek.trim());
            if (day >= 1 && day <= 7) {
                return days[day - 1];
            }
        } catch (Exception e) {
            ULog.e("unknown day of week : " + dayOfWeek);
        }
        return "";
    }

    /* 2. 블루투스 */

    private static int findIBeaconPrefix(byte[] scanRecord) {
        if (scanRecord == null) {
            return -1;
        }
        // The bound keeps 20 bytes after the prefix (16 UUID, 2 major, 2 minor), so the parse
        // methods can index without range checks. The txPower byte is not required.
        for (int i = 0; i + IBEACON_PREFIX.length + 20 <= scanRecord.length; i++) {
            if (scanRecord[i] == IBEACON_PREFIX[0] && scanRecord[i + 1] == IBEACON_PREFIX[1]
                    && scanRecord[i + 2] == IBEACON_PREFIX[2] && scanRecord[i + 3] == IBEACON_PREFIX[3]) {
                // Returns the index just past the prefix, where the UUID starts; a prefix at 5
                // gives 9.
                return i + IBEACON_PREFIX.length;
            }
        }
        return -1;
    }

    // 스캔 레코드의 iBeacon UUID (xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx), 없으면 ""
    public static String parseBTUUIDFromScanRecord(byte[] scanRecord) {
        int start = findIBeaconPrefix(scanRecord);
        if (start < 0) {
            return "";
        }
        // wrap positions the buffer at start, and getLong reads big-endian, so the 16 bytes become
        // the most and least significant halves in order.
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord, start, 16);
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    public static int parseBTMajorFromScanRecord(byte[] scanRecord) {
        int start = findIBeaconPrefix(scanRecord);
        if (start < 0) {
            return -1;
        }
        // Major is the two bytes after the UUID, read as an unsigned big-endian value. Bytes 0x01
        // 0x02 give 258, and -1 means no iBeacon was found.
        return ((scanRecord[start + 16] & 0xFF) << 8) | (scanRecord[start + 17] & 0xFF);
    }

    public static int parseBTMinorFromScanRecord(byte[] scanRecord) {
        int start = findIBeaconPrefix(scanRecord);
        if (start < 0) {
            return -1;
        }
        // Minor is the next two bytes, read the same way as major.
        return ((scanRecord[start + 18] & 0xFF) << 8) | (scanRecord[start + 19] & 0xFF);
    }

    // UUID 를 광고하지 않는 기기용: 이름, 클래스, MAC 으로 만든 iBeacon 형식의 레코드.
    // UUID 는 세 값의 이름 기반 UUID, major/minor 는 MAC 의 마지막 4바이트.
    public static byte[] getGeneratedUUID(String name, String btClass, String mac) {
        // The name-based UUID is the same for the same name, class and MAC, so a given device
        // always yields the same identifier. Null parts become "null" in the string.
        UUID uuid = UUID.nameUUIDFromBytes((name + "|" + btClass + "|" + mac).getBytes(Charset.forName("UTF-8")));
        String hex = mac == null ? "" : mac.replaceAll("[^0-9A-Fa-f]", "");
        // Takes the last 8 hex digits of the MAC. For "AA:BB:CC:DD:EE:FF" that is CCDDEEFF, which
        // gives major 0xCCDD and minor 0xEEFF. A shorter MAC gives 0 for both.
        int tail = hex.length() >= 8 ? (int) Long.parseLong(hex.substring(hex.length() - 8), 16) : 0;
        ByteBuffer record = ByteBuffer.allocate(IBEACON_PREFIX.length + 21);
        record.put(IBEACON_PREFIX).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // The record is 25 bytes with the prefix at 0, so findIBeaconPrefix finds it at 0 and the
        // parse methods read UUID at 4, major at 20 and minor at 22. The last byte is the -59
        // txPower.
        record.putShort((short) (tail >>> 16)).putShort((short) tail).put((byte) -59);
        return record.array();
    }

    // RSSI 로 추정한 거리(m). 1m 기준 세기 -59dBm, 경로 손실 지수 2.
    public static String getDistance(int rssi) {
        // Path-loss model d = 10^((-59 - rssi) / 20): rssi -59 gives 1.00m and rssi -79 gives
        // 10.00m.
        double distance = Math.pow(10d, (-59 - rssi) / 20d);
        return String.format(Locale.US, "%.2fm", distance);
    }

    // RSSI 세기에 맞는 안테나 아이콘
    public static int getAntennaImageRes(int rssi) {
        // -60 and above is strong, -61 to -80 is middle, and anything weaker is weak.
        if (rssi >= -60) {
            return R.drawable.antenna_strong;
        } else if (rssi >= -80) {
            return R.drawable.antenna_middle;
        }
        return R.drawable.antenna_weak;
    }

    public static String getStringOfLettersOrDigitsOnly(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /* 3. NFC */

    // 태그 ID 를 콜론으로 구분한 16진수 문자열로 (예: 04:A2:1B:...)
    public static String getNfcMAC(Intent intent) {
        // The ID extra is used first; if it is missing, the ID is taken from the Tag object, and
        // "" is returned when neither exists.
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            id = tag == null ? null : tag.getId();
        }
        if (id == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : id) {
            if (builder.length() > 0) {
                builder.append(':');
            }
            // Formatter treats a negative byte as unsigned, so (byte) 0xA2 prints "A2" and {0x04,
            // 0xA2} gives "04:A2".
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    // NDEF 메시지의 첫 레코드 내용 (텍스트 레코드는 언어 코드를 뺀 본문)
    public static String getNfcTag(Intent intent, Tag tag) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0) {
            return "";
        }
        // Only the first record of the first message is read; empty messages or records give "".
        NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
        if (records.length == 0) {
            return "";
        }
        NdefRecord record = records[0];
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
                && payload.length > 0) {
            // In a text record the first status byte holds the encoding in bit 7 (0 means UTF-8)
            // and the language-code length in the low 6 bits. For [0x02,'e','n','H','i'] that
            // skips 1+2 bytes and returns "Hi".
            int languageLength = payload[0] & 0x3F;
            Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
            return new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset);
        }
        // Any non-text record is returned as its whole payload decoded as UTF-8.
        return new String(payload, Charset.forName("UTF-8"));
    }

    /* 4. 단말, 앱 정보 */

    public static String getDeviceLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static int getCurrentVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Returns 0 when the package info can't be read, so callers comparing versions see the
            // lowest value.
            return info.versionCode;
        } catch (Exception e) {
            ULog.e("version code not found : " + e.getMessage());
            return 0;
        }
    }

    // 현재 연결된 네트워크 종류 (WIFI, MOBILE ...), 연결이 없으면 ""
    public static String getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        String type = info == null ? null : info.getTypeName();
        return type == null ? "" : type;
    }

    // Android 6.0 부터 BLE 스캔 결과는 위치(GPS) 서비스가 켜져 있어야 받을 수 있다.
    public static boolean checkDeviceHasGPSIssue() {
        // True on API 23 (M) and above, where BLE scan results need location services turned on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // 마지막 1일치 데이터 수신 시각(yyyyMMddHHmmss)이 오늘인지
    public static boolean getIsUpdatedInToday(Context context) {
        String lastUpdateDate = Setting.getInstance(context).getLastUpdateDate();
        // The stored timestamp is yyyyMMddHHmmss, so a prefix match on today's local yyyyMMdd is
        // enough; a null or empty value counts as not updated.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return !TextUtils.isEmpty(lastUpdateDate) && lastUpdateDate.startsWith(today);
    }

    // 사용자 정보, 설정, 강의 데이터를 모두 지운다.
    public static void clearAllLocalUserData(Context context) {
        UserInformation.getInstance(context).clearData();
        Setting.getInstance(context).clearData();
        // Deletes the whole local lecture database file along with the stored user and settings.
        context.deleteDatabase("lecture.sqlite");
    }

    // 학생 인증 정보 암호화에 쓰는 해시 키 (IntroInformation 이 가진 값)
    public static String getAESHash() {
        return new String(IntroInformation.getInstance().getIntroImage(), Charset.forName("UTF-8"));
    }

    /* 5. 문자열 */

    public static String getSerializedJsonArrayString(JSONArray array, String separator) {
        if (array == null) {
            return "";
        }
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.optString(i));
        }
        // Joins with the separator as plain text; an empty array gives "".
        return TextUtils.join(separator, values);
    }

    public static ArrayList<String> getArrayListFromSerializedJsonString(String text, String separator) {
        ArrayList<String> values = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            // TextUtils.split reads the separator as a regular expression, so the two methods only
            // undo each other when the separator has no regex meaning and no value contains it.
            // Empty text gives an empty list.
            values.addAll(Arrays.asList(TextUtils.split(text, separator)));
        }
        return values;
    }

    // 메시지 안의 웹 주소들
    public static String[] extractLinks(String text) {
        ArrayList<String> links = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            // Patterns.WEB_URL also matches bare host names without a scheme, and every match is
            // collected in order.
            Matcher matcher = Patterns.WEB_URL.matcher(text);
            while (matcher.find()) {
                links.add(matcher.group());
            }
        }
        return links.toArray(new String[0]);
    }

    // text 안의 spanString 부분만 color 로 칠한다. (대소문자 무시)
    public static void setSpanColoredString(TextView textView, String text, String spanString, int color) {
        if (text == null) {
            text = "";
        }
        Spannable spannable = new SpannableString(text);
        if (!TextUtils.isEmpty(spanString)) {
            String lowerText = text.toLowerCase(Locale.getDefault());
            String lowerSpan = spanString.toLowerCase(Locale.getDefault());
            // Both strings are lowercased with the same locale to match case-insensitively, but
            // the indexes are applied to the original text.
            int start = lowerText.indexOf(lowerSpan);
            while (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(color), start, start + lowerSpan.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching resumes after the end of each match, so matches don't overlap. For
                // "Abc abc" and "ab" the spans are 0–2 and 4–6.
                start = lowerText.indexOf(lowerSpan, start + lowerSpan.length());
            }
        }
        textView.setText(spannable);
    }

    /* 6. 파일, 이미지 */

    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    // 긴 변(가로 사진이면 너비, 세로 사진이면 높이)이 maxSize 를 넘으면 비율을 유지해 줄인다.
    public static Bitmap getResizedBitmap(Bitmap bitmap, int maxSize, boolean isLandscape) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longSide = isLandscape ? width : height;
        // Only the side chosen by isLandscape is compared. When it fits, the same Bitmap instance
        // is returned, not a copy.
        if (longSide <= maxSize) {
            return bitmap;
        }
        float ratio = (float) maxSize / longSide;
        // Both sides use the same ratio. For 4000x3000 landscape with maxSize 1024 the ratio is
        // 0.256, giving 1024x768.
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 90, so any alpha channel is not kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    public static void openFile(File file, Context context) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        // NEW_TASK is needed because the context passed in need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openWebpageByUrl(Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the URL, this is only logged and nothing is shown to the user.
            ULog.e("no browser for " + url);
        }
    }
}

/*
 * Checks CommonUtil's static helpers under Robolectric: reading a beacon UUID, major and minor out
 * of a raw scan record, building such a record from three inputs, and turning server result codes
 * into message text. Each test feeds fixed input and compares against expected values.
 */
package com.elvinex.attendance.ucheckplusstud_eulji;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    /**
     * The application context; only the result-code lookup uses it, to read string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void iBeaconRecordIsParsed() {
        byte[] record = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                (byte) 0xE2, (byte) 0xC5, 0x6D, (byte) 0xB5, (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2,
                (byte) 0xB0, 0x60, (byte) 0xD0, (byte) 0xF5, (byte) 0xA7, 0x10, (byte) 0x96, (byte) 0xE0,
                0x01, 0x02, (byte) 0xFF, 0x10, (byte) 0xC5};
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", CommonUtil.parseBTUUIDFromScanRecord(record));
        assertEquals(258, CommonUtil.parseBTMajorFromScanRecord(record));
        assertEquals(65296, CommonUtil.parseBTMinorFromScanRecord(record));

        // A record without the iBeacon block gives no UUID and no major or minor.
        byte[] other = "0000fff0-0000-1000-8000-00805f9b34fb".getBytes();
        assertEquals("", CommonUtil.parseBTUUIDFromScanRecord(other));
        assertEquals(-1, CommonUtil.parseBTMajorFromScanRecord(other));
        // A null record is accepted too and yields -1 rather than an exception.
        assertEquals(-1, CommonUtil.parseBTMinorFromScanRecord(null));
    }

    @Test
    public void generatedRecordDependsOnTheDevice() {
        // The two calls differ only in their first argument, and rebuilding the first record gives
        // the same UUID, so the UUID is repeatable for equal inputs and changes with the first
        // argument.
        byte[] first = CommonUtil.getGeneratedUUID("P_101", "1f00", "00:11:22:33:44:55");
        byte[] second = CommonUtil.getGeneratedUUID("P_102", "1f00", "00:11:22:33:44:55");
        assertEquals(CommonUtil.parseBTUUIDFromScanRecord(first),
                CommonUtil.parseBTUUIDFromScanRecord(CommonUtil.getGeneratedUUID("P_101", "1f00", "00:11:22:33:44:55")));
        assertNotEquals(CommonUtil.parseBTUUIDFromScanRecord(first), CommonUtil.parseBTUUIDFromScanRecord(second));
        // The major equals the address's third and fourth octets (22, 33) and the minor below the
        // fifth and sixth (44, 55).
        assertEquals(0x2233, CommonUtil.parseBTMajorFromScanRecord(first));
        assertEquals(0x4455, CommonUtil.parseBTMinorFromScanRecord(first));
    }

    @Test
    public void resultCodesBecomeMessages() {
        // Compared against the resource text rather than a literal, so the check holds whatever
        // locale Robolectric runs in.
        assertEquals(context.getString(R.string.error_api_tokeninvalid),
                CommonUtil.getResultMsgResFromResultString("error.api.tokeninvalid", context));
        // A code without a message of its own is shown as it is.
        assertEquals("error.api.something_new", CommonUtil.getResultMsgResFromResultString("error.api.something_new", context));
    }
}

/*
 * Holds a UTCTime value as its content bytes, taken from a string or read by parse through
 * doDecode. asString and info show the characters unchanged. toDate reads the two-digit year,
 * month, day, hour, minute and optional seconds into a Calendar and returns its Date.
 */
package zenvetia.core.crypto.asn1;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class UtcTime extends Asn1Primitive
{
    public UtcTime() {
	tagNum = TAG_UTCTIME;
    }


    public UtcTime(String t) {
	tagNum = TAG_UTCTIME;
	contents = t.getBytes();
    }

    public static Asn1Object parse(byte[] in, int[] pos)
		throws Asn1Exception
    {
	UtcTime ut = new UtcTime();
	ut.doDecode(in, pos);
	return ut;
    }


    public final String asString() {
	return new String(contents);
    }


    public final void info(int n) {
		depth = n + 1;
		spit();
		System.out.print("UTC TIME ");
		System.out.println(new String(contents));
    }


    public final Date toDate() {
		Date d = null;
		String dStr = new String(contents);
		// Only the form ending in Z is handled; any other ending returns null.
		if(!dStr.endsWith("Z")) return d;
		int len = dStr.length();
		Calendar ca = Calendar.getInstance(TimeZone.getTimeZone("AEST"));
		switch(len) {
		// YYMMDDhhmmZ form; the month is reduced by one because Calendar months start at zero.
		case 11:
			ca.set(fullYear(dStr),
				   Integer.parseInt(dStr.substring(2, 4)) - 1,
				   Integer.parseInt(dStr.substring(4, 6)),
				   Integer.parseInt(dStr.substring(6, 8)),
				   Integer.parseInt(dStr.substring(8, 10)));
			break;
		case 13:
			ca.set(fullYear(dStr),
				   Integer.parseInt(dStr.substring(2, 4)) - 1,
				   Integer.parseInt(dStr.substring(4, 6)),
				   Integer.parseInt(dStr.substring(6, 8)),
				   Integer.parseInt(dStr.substring(8, 10)),
				   Integer.parseInt(dStr.substring(10, 12)));
			break;
		// Any other length leaves the calendar at the moment it was created, so the current time
		// is returned.
		default:
		}

		d = ca.getTime();
		return d;
    }

    private static int fullYear(String dStr) {
		int yy = Integer.parseInt(dStr.substring(0, 2));
		// Two-digit years 50–99 map to 1950–1999 and 00–49 map to 2000–2049, so "49" gives 2049
		// and "50" gives 1950.
		return yy >= 50 ? yy + 1900 : yy + 2000;
    }

}

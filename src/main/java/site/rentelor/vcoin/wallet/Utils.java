/*
 * Gives the current time as a java.sql.Timestamp.
 */
package site.rentelor.vcoin.wallet;

import java.sql.Timestamp;

public class Utils {
	/**
	 * 当前时间
	 */
	public static Timestamp getTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}
}

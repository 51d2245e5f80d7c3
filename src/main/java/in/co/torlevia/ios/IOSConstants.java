/*
 * String codes for iOS check outcomes; each value is the same text as its constant's name.
 */
package in.co.torlevia.ios;

public class IOSConstants {
	public final static String HITTABLE_CHECK_FAILED = "HITTABLE_CHECK_FAILED";
	public final static String APP_NOT_IN_THE_FOREGROUND = "APP_NOT_IN_THE_FOREGROUND";
	public static final String OPTIMIZATION_ON_IN_LANDSCAPE = "OPTIMIZATION_ON_IN_LANDSCAPE";
}

/*
 * A global flag, false by default, read by every AdActivity ad call.
 */
package tai.mengzhu.circle.ad;

/**
 * Switches the ad calls of AdActivity off.
 */
public class AdConfig {
    public static boolean adDisabled;
}

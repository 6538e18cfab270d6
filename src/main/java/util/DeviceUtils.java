/*
 * Reports the running Android API level as a decimal string, such as "35".
 */
package util;

import android.content.Context;
import android.os.Build;

public class DeviceUtils {

    public static String getSdkVersion(Context context){
        return String.valueOf(Build.VERSION.SDK_INT);
    }
}

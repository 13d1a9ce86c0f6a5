package at.renvivan.tinverifypro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Arrays;

public class HelperUtil {

    /**
     * Matched against the lowercased candidate as a whole string, so "drop table" is not in the
     * list.
     */
    private static ArrayList<String> forbiddenStrings = new ArrayList<>(Arrays.asList("select","update","insert","delete","truncate","drop", "remove", "clear"));

    public static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

        // True whenever an active network is reported, whatever its connection state.
        return mNetworkInfo != null;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isStorageWritable() {
        boolean mExternalStorageWriteable;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;

        } else {

            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageWriteable = false;

        }

        return mExternalStorageWriteable;
    }

    /**
     * The candidate must not be null. The default locale is used for lowercasing.
     */
    public static boolean isForbiddenString(String candidate) {
        return forbiddenStrings.contains(candidate.toLowerCase());
    }
}

/*
 * Shared constants: the OK button label, the app's data folder, the default import file name, two
 * file name prefixes and a fixed array of drawable resource ids.
 */
package at.renvivan.tinverifypro;

public class Constants  {
    public static final String ALERT_DLG_OK_TXT = "OK";
    /**
     * Relative to the external storage root and begins with a slash; callers prepend that root.
     */
    public static final String TIN_DATA_DIR = "/android/data/at.renvivan.tinverifypro/data";
    /**
     * Combined with the external storage root and TIN_DATA_DIR to prefill the path field of the
     * import dialog.
     */
    public static final String TIN_IMPORT_FILE_DEFAULT_NAME = "tinimport.txt";
    public static final String INVALID_TIN_FILE_PREFIX = "InvalidTin-";
    public static final String VALID_TIN_FILE_PREFIX = "ValidTin-";
    /**
     * Holds 28 drawable ids in the order listed here.
     */
    public static final int[] MS_FLAGS = {R.drawable.at,R.drawable.be,R.drawable.bg,R.drawable.cy,R.drawable.cz,R.drawable.de,R.drawable.dk,R.drawable.ee,R.drawable.el,R.drawable.es,R.drawable.fi,R.drawable.fr,R.drawable.gb,R.drawable.hr,R.drawable.hu,R.drawable.ie,R.drawable.it,R.drawable.lt,R.drawable.lu,R.drawable.lv,R.drawable.mt,R.drawable.nl,R.drawable.pl,R.drawable.pt,R.drawable.ro,R.drawable.se,R.drawable.si,R.drawable.sk };
}

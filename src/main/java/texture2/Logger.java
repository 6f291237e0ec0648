/*
 * Sends exceptions and log messages to crash reporting (ACRA and Firebase Crashlytics) and keeps a
 * local text log at logs/log.txt under the app files directory. logMessage appends timestamped
 * lines to that file and trimLogFile deletes it when large. Both build the same path from the
 * context that TXD_Tool.getInstance() supplies, so that instance must exist before either is
 * called. getDeviceName builds a readable device label from Build fields with the capitalizing
 * helper.
 */
package texture2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixrorix.txdw.TXD_Tool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.acra.ACRA;

public abstract class Logger {

    /**
     * Upper-cases the first letter at the start and after any whitespace and leaves every other
     * character as is. A non-letter does not use up the pending capital: "samsung galaxy" gives
     * "Samsung Galaxy", and "1plus" gives "1Plus". Null or empty input is returned unchanged.
     */
    private static String capitalizeWords(final String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        final char[] array = s.toCharArray();
        boolean capitalizeNext = true;
        final StringBuilder sb = new StringBuilder();
        while (true) {
            for (final char c : array) {
                if (capitalizeNext && Character.isLetter(c)) {
                    sb.append(Character.toUpperCase(c));
                    capitalizeNext = false;
                }
                else {
                    if (Character.isWhitespace(c)) {
                        capitalizeNext = true;
                    }
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }
    
    /**
     * Deletes the whole log once it passes 1 MiB rather than cutting it: the log logMessage writes
     * in the app files directory.
     */
    public static void trimLogFile(){
        Context context = TXD_Tool.getInstance().getApplicationContext();
        File logDir = new File(context.getFilesDir(), "logs");
        logDir.mkdirs();
        File file = new File(logDir, "log".concat(".txt"));

        if(file.exists()){
            try {
                long bytes = file.length();
                int kb = (int)bytes;

                if(kb > 1048576){ // 1 mb
                    file.delete();
                }
            } catch (Exception e) {

            }
        }
    }
    
    /**
     * When the model already begins with the manufacturer string (a case-sensitive match), only
     * the capitalized model is returned, so the maker is not named twice. Otherwise the
     * capitalized manufacturer and the raw model are joined by a space.
     */
    public static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        }
        return capitalizeWords(manufacturer) + " " + model;
    }

    /**
     * Both reporters are in one try, so if ACRA throws, Crashlytics is skipped and the failure
     * goes only to the platform log.
     */
    public static void logException(Throwable e) {
        try {
            ACRA.getErrorReporter().handleSilentException(e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        catch (Exception e2) {
            Log.e("TXDToolLogger", "Unable to log exception");
        }
    }
    
    /**
     * The raw message goes to Crashlytics first, without the timestamp. The file line gets a
     * local-time "yyyy-MM-dd HH:mm:ss : " prefix. IOExceptions from creating or writing the file
     * are swallowed, so the message is simply dropped locally.
     */
    public static void logMessage(String logMessage) {
        try { FirebaseCrashlytics.getInstance().log(logMessage); } catch (Exception e2) {Log.e("TXDToolLogger", "Unable to write log"); }
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(cal.getTime());
        logMessage = date.concat(" : ").concat(logMessage);
        Context context = TXD_Tool.getInstance().getApplicationContext();
        File logDir = new File(context.getFilesDir(), "logs");
        logDir.mkdirs();
        File file = new File(logDir, "log".concat(".txt"));
        if(!file.exists()){
            try {
                file.createNewFile(); 
            } catch (IOException e) {
                return;
            }
        }
        try {
            // Opens in append mode and closes after each line, so earlier lines survive and each
            // call reopens the file.
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            buf.append(logMessage);
            buf.newLine();
            buf.close();
        }
        catch (IOException e) {   
        }  
    }
}

/*
 * Static helpers for the mail reader's Android screens. They track app starts and drive a
 * recurring rating prompt through counters kept in Settings preferences, format dates, times and
 * durations, and look up contacts by phone number to get a name, an ID or a rounded photo. They
 * also launch store and web intents, build alert dialogs, check connectivity and CPU count, and
 * append lines to a debug file on external storage. The rating flow relies on call order:
 * addAppStart raises the recurring counter, isNeedToAskRating tests it, and showRateSuggestion
 * pushes it past the threshold.
 */
package com.ixrino.email.reader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.activity.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Utils {

    private static final String LOG_TAG="Utils";
    public static final String DEBUG_LOG_FILE = ".mailreader_debug.log";
    /**
     * Millisecond units for duration splitting; each one is built from the one above it, so
     * DAY_MILIS is 86,400,000.
     */
    private static final long SECOND_MILIS=1000;
    private static final long MINUTE_MILIS=60*SECOND_MILIS;
    private static final long HOUR_MILIS=60*MINUTE_MILIS;
    private static final long DAY_MILIS=24*HOUR_MILIS;
    /**
     * Compared by exact, case-sensitive string match, so both the two-letter and three-letter
     * forms of English are listed.
     */
    private final static String[] SUPPORTED_LANGS = {"en", "eng"};
    private static  String[] languages=Locale.getISOLanguages();
    /**
     * Public and mutable; filled once by the static block below and keyed by getISO3Language, so a
     * later language with the same three-letter code replaces an earlier entry.
     */
    public static Map<String, Locale> localeMap = new HashMap<String, Locale>(languages.length);
    /**
     * Corner radius in pixels used by getRoundedCornerBitmap for both the x and y radius.
     */
    private static final float ROUND_PIXELS = 15;

    // Maps ISO 639-2 (three-letter) language codes to their locales
    static {
        for (String language : languages) {
            Locale locale = new Locale(language);
                localeMap.put(locale.getISO3Language(), locale);
        }
    }

    /**
     * Returns the lifetime start count, which is never reset. The recurring counter wraps. With a
     * configured threshold of 5 it climbs 1..5, and the next start that pushes it above 5 stores 0
     * instead, so another prompt cycle begins.
     */
    public static int addAppStart(Context context) {
        int appStartCount = Settings.getIntPref(R.string.APP_START_COUNT, 0, context);
        int appStartRecurrRatingCount= Settings.getIntPref(R.string.APP_START_RECURR_RATING, 0, context);
        appStartCount++;
        appStartRecurrRatingCount++;
        Settings.setIntPref(R.string.APP_START_COUNT, appStartCount, context);
        if (appStartRecurrRatingCount > context.getResources().getInteger(R.integer.app_starts_count_for_rating)) {
            Settings.setIntPref(R.string.APP_START_RECURR_RATING, 0, context);
        } else {
            Settings.setIntPref(R.string.APP_START_RECURR_RATING, appStartRecurrRatingCount, context);
        }
        return appStartCount;
    }

    public static CharSequence getDateText(Long date,Context context) {
        return getDateText(date,context,Locale.getDefault());
    }
    public static CharSequence getDateText(Long date,Context context, Locale locale) {
        return getDateText(date,context,locale,false);
    }
    public static CharSequence getDateText(Long date,Context context, boolean isShortName) {
        return getDateText(date,context,Locale.getDefault(),isShortName);
    }

    /**
     * Builds "day month" in the default time zone, for example "5 March", or "5 Mar" when
     * isShortName is set. A null locale falls back to the default. The date is unboxed, so it must
     * not be null.
     */
    public static CharSequence getDateText(Long date,Context context,Locale locale, boolean isShortName) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault(),locale!=null?locale:Locale.getDefault());
        calendar.setTimeInMillis(date);
        return new StringBuilder().append(calendar.get(Calendar.DAY_OF_MONTH)).append(" ")
                .append(calendar.getDisplayName(Calendar.MONTH, isShortName ? Calendar.SHORT : Calendar.LONG, locale == null ? Locale.getDefault() : locale)).toString();
    }

    /**
     * The argument must be non-null, because equals is called on it.
     */
    public static boolean isLanguageSupported(String ISO3LangCode) {
        for (int i=0;i<SUPPORTED_LANGS.length;i++) {
            if (ISO3LangCode.equals(SUPPORTED_LANGS[i])) return true;
        }
        return false;
    }
    /**
     * Formats a 24-hour time with a zero-padded minute but an unpadded hour, so 09:05 gives
     * "9:05". A null date gives an empty string.
     */
    public static CharSequence getTimeText(Long date,Context context) {
        Calendar calendar;
        CharSequence timeStr="";
        if (date!=null ) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);
            timeStr =  new StringBuilder().append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE)<10?"0":"").append(calendar.get(Calendar.MINUTE)).toString();
        }
        return timeStr;
    }

    /**
     * Reads only the first PhoneLookup match. It returns "" when there is no match or the query
     * yields no cursor. The finally block closes the cursor even if reading a column throws.
     */
    public static String getContactDisplayNameByNumber(String number, Context context) {

        String name="";

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
        Cursor contactLookup = context.getContentResolver().query(uri, new String[]{BaseColumns._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }

        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }

        return name;
    }

    /**
     * Short labels, and an empty string rather than the not-available text when nothing is shown.
     */
    public static CharSequence getSimpleDurationText(Long duration, Context context) {
        return getDurationText(duration,false,context,true);
    }


    /**
     * Duration divided by DAY_MILIS is long division, so whole days are truncated before the float
     * conversion. For 36 hours (129,600,000 ms) this gives 1, printed as "1" with the singular
     * label. Zero returns null instead of text.
     */
    public static String getDurationDays(long duration , Context context) {
        if (duration!=0) {
            float days = duration / DAY_MILIS;
            int intValue = Math.round(days);
            return new StringBuilder().append(String.format("%.0f",days)).append(" ").append(context.getString(intValue == 1 ? R.string.text_valuename_day : R.string.text_valuename_days)).toString();
        } else {
            return null;
        }
    }

    /**
     * Splits into hours, minutes and seconds, dropping leftover milliseconds and never rolling
     * hours into days. For 3,725,000 ms this gives 1 h, 2 min and 5 s. Zero parts are left out, so
     * anything under one second counts as empty and yields the not-available text or "". shortForm
     * changes only the hour label, minutes always use short labels, and plurals are chosen by a
     * value above 1.
     */
    public static CharSequence getDurationText(Long  duration, boolean returnNotAvail, Context context,boolean shortForm) {
        StringBuffer resultText=new StringBuffer();
        if (duration!=null) {
            long hours = duration / HOUR_MILIS;
            duration -= hours * HOUR_MILIS;
            long minutes = duration / MINUTE_MILIS;
            duration -= minutes * MINUTE_MILIS;
            long seconds = duration / SECOND_MILIS;

            resultText.append(hours != 0 ? hours + " " + (shortForm ? context.getString(R.string.text_valuename_hour_short) : (hours > 1 ? context.getString(R.string.text_valuename_hours) : context.getString(R.string.text_valuename_hour))) + " " : "");
            resultText.append(minutes != 0 ? minutes + " " + (minutes > 1 ? context.getString(R.string.text_valuename_minutes_short) : context.getString(R.string.text_valuename_minute_short)) + " " : "");
            resultText.append(seconds != 0 ? seconds + " " + context.getString(R.string.text_valuename_seconds_short) : "");

        }
        return resultText.length() > 0 ? resultText.toString() : (returnNotAvail ? context.getString(R.string.text_value_not_available) : "");
    }

    /**
     * Tries the market: scheme first. If no activity handles it, it opens the web store page. A
     * failure in that fallback is not caught. NEW_TASK is set so a non-Activity context can start
     * the activity.
     */
    public static void goToRating(Context context) {
        String myPackageName=context.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketWebLinkString(context)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Silently does nothing when no activity can open the link.
     */
    public static void goToMarket(String otherPkg, Context context) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + otherPkg));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void goToWebLink(Context context,String webLink) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static String getMarketWebLinkString(Context context) {
        String myPackageName=context.getPackageName();
        return "http://play.google.com/store/apps/details?id=" + myPackageName;
    }

    /**
     * True only while the rating has not been accepted and the recurring counter equals the
     * threshold exactly. After showRateSuggestion raises it by one, this stays false until
     * addAppStart wraps the counter.
     */
    public static boolean isNeedToAskRating(Context ctx) {
        boolean isRatingAccepted= Settings.getBooleanPref(R.string.RATING_ACCEPTED, false, ctx);
        return !isRatingAccepted && Settings.getIntPref(R.string.APP_START_RECURR_RATING,0,ctx)==ctx.getResources().getInteger(R.integer.app_starts_count_for_rating);
    }

    /**
     * Accepting opens the store and sets RATING_ACCEPTED, which stops all later prompts. "Later"
     * gets a null listener and only dismisses the dialog. The counter is raised as soon as the
     * dialog is shown, whatever the user picks, so the prompt is not repeated before the next
     * wrap.
     */
    public static void showRateSuggestion(final Context ctx) {
        DialogInterface.OnClickListener ok=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.goToRating(ctx);
                Settings.setBooleanPref(R.string.RATING_ACCEPTED,true,ctx);
            }
        };
        Utils.showSimpleAlertDialog(ctx,ctx.getString(R.string.text_rate),ctx.getString(R.string.button_rate),ctx.getString(R.string.text_rate_title),ok,ctx.getString(R.string.button_later));
        Settings.setIntPref(R.string.APP_START_RECURR_RATING,Settings.getIntPref(R.string.APP_START_RECURR_RATING,0,ctx)+1,ctx);
    }

    public static void showSimpleAlertDialog(final Context ctx, int messageId, int buttonId) {
        showSimpleAlertDialog(ctx, ctx.getString(messageId), ctx.getString(buttonId));
    }

    public static void showSimpleAlertDialog(final Context ctx,final String text, final String btnText) {
        showSimpleAlertDialog(ctx, text, btnText, null);
    }

    public static void showSimpleAlertDialog(final Context ctx,final String text, final String btnText, String title) {
        showSimpleAlertDialog(ctx, text, btnText, title, null,null);
    }


    /**
     * Every dialog gets a positive button, and a null listener just dismisses it. The negative
     * button and title are added only when non-null. AlertDialog needs a context that can show
     * windows, such as an Activity.
     */
    public static void showSimpleAlertDialog(final Context ctx, final String text, final String btnText, String title, final DialogInterface.OnClickListener clicklistener,final String btnNegative) {


            AlertDialog.Builder dlg= new AlertDialog.Builder(ctx,Utils.getDialogTheme())
                    .setMessage(text);


            if (clicklistener!=null){
                dlg.setPositiveButton(btnText,clicklistener);
            } else {
                dlg.setPositiveButton(btnText, null);
            }
            if (btnNegative!=null) {
                dlg.setNegativeButton(btnNegative,null);
            }
            if (title!=null) {
                dlg.setTitle(title);
            }
            dlg.show();

    }

    /**
     * Returns null when the number has no contact or the contact has no photo. The stream is
     * closed here after decoding.
     */
    public static Bitmap getContactThumbnail(String number, Context context) {
        InputStream is = getContactPhoto(number,context);
        if (is != null) {
            Bitmap photo = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
            }
            return getRoundedCornerBitmap(photo);
        } else {
            return null;
        }
    }

    /**
     * Paints an opaque rounded rectangle on a transparent bitmap of the same size, then draws the
     * source with SRC_IN. Source pixels are kept only where the rectangle's alpha is set, so the
     * corners become transparent. Only the rectangle's alpha matters, not its grey colour. The
     * input bitmap is left untouched.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, ROUND_PIXELS, ROUND_PIXELS, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }


    /**
     * The empty ID returned for a missing contact is treated like null. The caller owns the
     * returned stream and must close it.
     */
    public static InputStream getContactPhoto(String number, Context context) {
        String contactID=getContactIDByNumber(number,context);
        InputStream inputStream=null;
            if (contactID != null &&!contactID.isEmpty()) {
                Uri contactUri= ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.valueOf(contactID));
                inputStream= ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
            }
        return inputStream;
    }

    /**
     * Runs the same PhoneLookup query as getContactDisplayNameByNumber but reads the first row's
     * _ID. It returns "" on no match, which getContactPhoto checks before parsing it as a long.
     */
    public static String getContactIDByNumber(String number, Context context) {

        String contactID="";

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
        Cursor contactLookup = context.getContentResolver().query(uri, new String[]{BaseColumns._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                contactID = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data._ID));
            }

        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }
        return contactID;
    }


    /**
     * Returns true at the first network reporting isConnected, and false if none does.
     */
    public static boolean isInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo networkInfo : info) {
            if (networkInfo.isConnected())
                return true;
        }
        return false;
    }

    /**
     * Counts entries in the kernel's CPU directory whose whole name is "cpu" followed by digits.
     * Entries like "cpufreq" or "cpuidle" are excluded because Pattern.matches must match the full
     * name.
     */
    public static int getNumCores() {
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }

        }
        try {
            File dir = new File("/sys/devices/system/cpu/");
            // listFiles returns null if the directory cannot be read. The resulting exception is
            // caught below and reported as a single core.
            File[] files = dir.listFiles(new CpuFilter());
            return files.length;
        } catch(Exception e) {
            return 1;
        }
    }

    /**
     * Appends one timestamped line, "date *** message", to a hidden file at the root of external
     * storage and echoes it to logcat.
     */
    public static void toDebugLog(String logStr) {
        File sdBaseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        File log = new File(sdBaseDir, DEBUG_LOG_FILE);
        boolean isFileFound = true;
        if (!log.exists()) {
            try {
                // If creation throws, isFileFound stays true, and the canWrite check below decides
                // whether writing is attempted.
                isFileFound = log.createNewFile();
                if (isFileFound == false) Log.e(LOG_TAG, "Error creating log file");
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        if (isFileFound) {
            if (log.canWrite()) {
                try {
                    // Opened in append mode, so earlier entries are kept. A new writer is opened
                    // and closed for each call.
                    PrintWriter print = new PrintWriter(new BufferedWriter(new FileWriter(log, true)));
                    print.println(new Date(System.currentTimeMillis()).toString() + " *** " + logStr);
                    print.close();
                    debugLog("Log added:" + logStr);
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            } else {
                Log.e(LOG_TAG, log.getPath() + " is not writable.");
            }
        }
    }

    /**
     * Shows date, year and time according to the device's locale and clock settings.
     */
    public static String getLocalizedDateText(Context context, Date date) {
        return DateUtils.formatDateTime(context,date.getTime(),DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_TIME);
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Package-private. toDebugLog uses it to echo each appended entry at debug level.
     */
    static void debugLog(String message) {
        if (C.debugMode) {
            Log.d(LOG_TAG, message);
        }
    }
    /**
     * API 21 and above get the Material dialog theme, and older devices the device default.
     * showSimpleAlertDialog passes the result to AlertDialog.Builder.
     */
    public static int getDialogTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return android.R.style.Theme_Material_Dialog;
        } else {
            return android.R.style.Theme_DeviceDefault_Dialog;
        }
    }

}

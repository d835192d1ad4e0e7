/*
 * Keeps the app's small persistent state. The account list is stored as one delimited preference
 * string, and several Java-serialized objects (blocked addresses, last mails, replacement strings,
 * mute hours and the first-start time) each get their own file. Most files live in private
 * directories from Context.getDir, while the first-start record sits in the external storage root,
 * outside those private directories. Trial and premium checks combine that first-start record with
 * the install-time preference and the package manager's first install time. Readers fall back to
 * null or a fresh empty object when a file is missing or unreadable, and writers return false on
 * failure.
 */
package com.ixrino.email.reader.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.activity.MainActivity;
import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.data.Emails;
import com.ixrino.email.reader.data.Hours;
import com.ixrino.email.reader.data.MailEntry;
import com.ixrino.email.reader.data.ReplaceStrings;
import com.ixrino.email.reader.data.TimeValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class ReaderUtils {
    private static final String LOG_TAG = ReaderUtils.class.getCanonicalName();

    private static final String LAST_MAILS_FILE = ".last_mails";
    private static final String MUTE_HOURS_FILE = ".mute_hours";
    /**
     * The name is a dot, then the device brand with spaces removed (or "android" when the brand is
     * empty), then "_gmr_" and the device serial; for example, brand "Foo Bar" gives
     * ".FooBar_gmr_" followed by the serial. The leading dot hides the file from plain listings of
     * the external storage root, where saveObject and getSavedObject place it.
     */
    private static final String FIRST_START_FILE = "." + (!TextUtils.isEmpty(Build.BRAND) ? Build.BRAND.replaceAll(" ", "") : "android") + "_gmr_" + Build.SERIAL;
    private static final String REPLACE_STRINGS_FILE = ".replacements";
    private static final String FILTERED_ADDRESSES_FILE = ".blacklist";

    /**
     * Separates accounts inside the GOOGLE_ACCOUNTS preference, so an account name containing "|"
     * would come back split into several accounts.
     */
    private static final String ACCOUNT_DELIMITER = "|";
    /**
     * These names are passed to Context.getDir, which gives each kind of saved data its own
     * private directory, so the file names above only need to be unique within their directory.
     */
    private static final String DIRECTORY_BLACKLIST = "blacklist";
    private static final String DIRECTORY_MAILS = "mails";
    private static final String DIRECTORY_STRINGS = "replacements";
    private static final String DIRECTORY_MUTE_HOURS = "mute_hours";

    // save 10 mails at maximum
    private static final int MAX_SAVED_LAST_EMAILS = 10;

    /**
     * Splits the stored string on the delimiter, so "a@x|b@y" gives {"a@x", "b@y"}. The result is
     * null when the preference is absent and an empty array when it is an empty string.
     * StringTokenizer skips empty tokens, so "a||b" yields two accounts.
     */
    public static String[] getAccounts(Context context) {
        String accountsStr = Settings.getStringPref("GOOGLE_ACCOUNTS", null, context);
        String[] accounts = null;

        if (accountsStr!= null) {
            StringTokenizer st = new StringTokenizer(accountsStr, ACCOUNT_DELIMITER);
            accounts = new String[st.countTokens()];

            for (int i = 0; i < accounts.length; i++) {
                accounts[i] = st.nextToken();
            }
        }

        return accounts;
    }

    /**
     * True only when the Google TTS package is installed with a versionCode at or above the
     * compared constant; a missing package gives false.
     */
    public static final boolean isGoogleTTSLatestInstalled(Context context) {

        PackageInfo pInfo = getPackageInfo("com.google.android.tts", context);
        boolean isVersionCorrect;

        if (pInfo == null) {
            return false;
        } else {
            isVersionCorrect = (pInfo.versionCode >= C.LAST_KNOWN_GOOGLE_TTS_VERSION);
        }

        return isVersionCorrect;
    }

    public static boolean isGoogleTTSInstalled(Context context) {
        PackageInfo pInfo = getPackageInfo("com.google.android.tts", context);
        return pInfo != null;
    }

    // checks whether the trial period since the first start is still running
    public static boolean inTrialPeriod(Context context) {
        TimeValue pInstall = getSavedFirstStart(context);
        return inTrialPeriod(context, pInstall);
    }

    /**
     * Measures elapsed time from the given start. When the start is null, it uses the
     * INSTALL_TIME_MILIS preference, passing the current time as the default; if that default
     * comes back, elapsed time is about zero and the result is true. Example: a start 3 days ago
     * with a 7-day period gives true.
     */
    public static boolean inTrialPeriod(Context context, TimeValue pInstall) {
        long installDateMilis;
        if (pInstall!= null) {
            installDateMilis = pInstall.getTime();
        } else {
            installDateMilis = Settings.getLongPref("INSTALL_TIME_MILIS", System.currentTimeMillis(), context);
        }
        return System.currentTimeMillis() - installDateMilis < getTrialPeriodMilis(context);
    }

    public static long getTrialPeriodMilis(Context context) {
        long lastInstallDateMilis = Settings.getLongPref("INSTALL_TIME_MILIS", System.currentTimeMillis(), context);
        // Installs recorded after the fixed cutoff timestamp get 604800000 ms (7 days), and
        // earlier ones get 864000000 ms (10 days). The period depends only on this preference, not
        // on the start passed to inTrialPeriod.
        return lastInstallDateMilis > 1411606144958L ? 604800000 : 864000000;
    }

    public static boolean premiumFeaturesAvailable(Context context) {
        boolean premiumEnabled = Settings.getBooleanPref("IS_PREMIUM", false, context);
        // The trial check runs first and reads the external first-start file on every call;
        // IS_PREMIUM alone is enough once the trial has ended.
        return inTrialPeriod(context) || premiumEnabled;
    }

    // get the very first install date of the app
    public static TimeValue getFirstInstall(Context context) {
        // try to get from file, if not, fall back to the saved install time preference
        TimeValue receivedVal = (TimeValue)getSavedObject(context, null, FIRST_START_FILE, TimeValue.class, true);

        // A missing or unreadable first-start file falls back to the install-time preference, with
        // the current time as its default.
        if (receivedVal == null) {
            receivedVal = new TimeValue(Settings.getLongPref("INSTALL_TIME_MILIS", System.currentTimeMillis(), context));
        }

        // Starts as now, so if the package lookup fails, the comparison below keeps the stored
        // value unless that value is not earlier than now.
        Date d = new Date();
        try {
            // first install time as known by the package manager
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.ixrino.email.reader", PackageManager.GET_PERMISSIONS);
            d = new Date(pInfo.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {}

        // return the earlier date
        if (receivedVal.getDate().before(d)) {
            return receivedVal;
        } else {
            // Also reached on equal times because before() is strict; for example, both at 1000
            // gives a new TimeValue of 1000.
            return new TimeValue(d.getTime());
        }
    }

    // get package info
    public static PackageInfo getPackageInfo(String packageName, Context context) {
        // Returns null instead of throwing when the package is not installed, which both TTS
        // checks rely on.
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            debugLog("returning packageInfo: " + packageName + "version:" + pInfo.versionCode + " | " + pInfo.versionName);
            return pInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // save the blacklist
    public static boolean saveBlacklist(ArrayList<String> blacklist, Context context) {
        // save list to file
        File directory = context.getDir(DIRECTORY_BLACKLIST, Context.MODE_PRIVATE);
        // Internal storage (external false), so the directory passed here is used as given.
        return saveObject(blacklist, context, directory, FILTERED_ADDRESSES_FILE, false);
    }

    public static ArrayList<String> getSavedBlacklist(Context context) {
        File directory = context.getDir(DIRECTORY_BLACKLIST, Context.MODE_PRIVATE);
        // The read only verifies that the object is an ArrayList, not its element type; the result
        // is null when the file is missing or unreadable.
        return (ArrayList<String>)getSavedObject(context, directory, FILTERED_ADDRESSES_FILE, ArrayList.class, false);
    }

    public static TimeValue getSavedFirstStart(Context context) { ;
        // Reads from the external storage root and returns null when that file is absent or cannot
        // be read as a TimeValue.
        Object obj = getSavedObject(context, null, FIRST_START_FILE, TimeValue.class, true);
        return (TimeValue)obj;
    }

    public static boolean saveFirstStart(TimeValue ts, Context context) {
        // Overwrites the external first-start file, which getFirstInstall and inTrialPeriod read
        // back.
        return saveObject(ts, context, null, FIRST_START_FILE, true);
    }

    // write the object to specified directory
    public static boolean saveObject(Object object, Context context, File directory, String fileName, boolean external) {
        // Checks the runtime class, so a null or non-serializable object is refused with false
        // before any file is opened.
        if (object != null && Serializable.class.isAssignableFrom(object.getClass())) {

            if (external) {
                // External saves ignore the passed directory and use the external storage root.
                directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            }

            File destFile = new File(directory, fileName);
            FileOutputStream fos = null;

            try {
                // FileOutputStream truncates an existing file when it opens it, before anything is
                // written.
                fos = new FileOutputStream(destFile);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "object cannot be saved, directory file not found error", e);
                return false;
            }

            boolean isOk = true;
            try {
                // save the object to file
                ObjectOutputStream ous = new ObjectOutputStream(fos);
                ous.writeObject(object);
                // Closing the object stream also closes fos; on a write error only fos is closed
                // directly.
                ous.close();
            } catch (IOException e) {
                isOk = false;
                Log.e(LOG_TAG, "saveObject io error", e);
                try {
                    fos.close();
                } catch (IOException closeError) {
                }
            }

            // Logged after both success and write failure; isOk is what tells the two apart.
            debugLog("object saved to : " + destFile.getAbsolutePath());
            return isOk;
        } else {
            Log.e(LOG_TAG, "object cannot be saved, is null or not serializable");
            return false;
        }
    }

    /**
     * Reads one serialized object and casts it to the given class. It returns null when that class
     * is not Serializable, when the file is missing, or when any read or cast error occurs,
     * logging each error.
     */
    public static Object getSavedObject(Context context, File directory, String fileName, Class<?> o, boolean external) {

        if (!Serializable.class.isAssignableFrom(o)) {
            return null;
        }

        if (external) {
            directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        Object obj = null;
        File file =  new File(directory, fileName);

        if (file.exists()) {
            ObjectInputStream input = null;
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(file.getAbsolutePath());
                input = new ObjectInputStream(fis);

                // Class.cast throws ClassCastException on a type mismatch; it is caught below, so
                // the method yields null instead of an object of the wrong type.
                obj = o.cast(input.readObject());
                input.close();

            } catch (ClassCastException cce) {
                Log.e(LOG_TAG, "ClassCastException!" + cce.getMessage());
                cce.printStackTrace();

            } catch (StreamCorruptedException sce) {
                Log.e(LOG_TAG, "StreamCorruptedException!" + sce.getMessage());
                sce.printStackTrace();

            } catch (IOException ioe) {
                Log.e(LOG_TAG, "IOException! For file: " + file.getName() + ", " + ioe.getMessage());
                ioe.printStackTrace();

            } catch (ClassNotFoundException cnfe) {
                Log.e(LOG_TAG, "ClassNotFoundException!" + cnfe.getMessage());
                cnfe.printStackTrace();

            } finally {
                // Closes the outer stream when it was created, which also closes fis; otherwise
                // only fis is closed, for example when reading the ObjectInputStream header
                // failed.
                if (input != null || fis != null) {
                    try {
                        (input != null ? input : fis).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return obj;
    }

    // remove account from saved accounts
    public static void removeAccount(String account, Context context) {
        // get all accounts
        String[] accounts = getAccounts(context);

        // if there are some accounts
        if (accounts != null && accounts.length != 0) {
            // replace the old "list"
            Settings.setStringPref("GOOGLE_ACCOUNTS", "", context);

            // construct a new string without specified account
            for (int i = 0; i < accounts.length; i++) {
                // The preference was cleared just above so that addAccount rebuilds the string
                // from scratch. Every entry equal to account is dropped, duplicates included, and
                // the remaining accounts keep their order.
                if (!accounts[i].equals(account)) {
                    addAccount(accounts[i], context);
                }
            }
        }
    }

    /**
     * Appends to the stored string, adding the delimiter only when it already holds something: ""
     * plus "a" gives "a", then adding "b" gives "a|b". Duplicates are not checked.
     */
    public static void addAccount(String account, Context context) {
        String allAccounts = Settings.getStringPref("GOOGLE_ACCOUNTS", "", context);

        // append the account plus delimiter, if size is > 0
        allAccounts += !allAccounts.isEmpty() ? ACCOUNT_DELIMITER + account : account;
        Settings.setStringPref("GOOGLE_ACCOUNTS", allAccounts, context);
    }

    /**
     * remove this account from saved last mails too
     * @param account
     */
    public static boolean deleteLastEmails(String account, Context context) {
        boolean done = true;

        // Drops every saved mail for this account and rewrites the file with the rest; when
        // nothing is saved, the file itself is deleted.
        Emails allLastEmails = getLastMails(context);

        if (allLastEmails != null && !allLastEmails.areEmpty()) {
            Emails newEmails = new Emails();
            ArrayList<MailEntry> mails = allLastEmails.getMails();
            for (MailEntry m : mails) {
                String mEmail = m.getAccount();
                // getAccount() is dereferenced here, so each stored entry must carry a non-null
                // account.
                if (!mEmail.equals(account)) {
                    newEmails.addMail(m);
                }
            }
            done = saveLastMails(context, newEmails);
        } else {
            // File.delete returns false when no file existed, so removing an account that has no
            // saved mails can report false.
            done = deleteLastEmails(context);
        }

        return done;
    }

    /**
     * delete all last emails
     */
    private static boolean deleteLastEmails(Context context) {
        File directory = context.getDir(DIRECTORY_MAILS, Context.MODE_PRIVATE);

        boolean deleted = true;

        // delete file with last emails
        try {
            File lastEmailsFile = new File(directory, LAST_MAILS_FILE);
            // File.delete returns false instead of throwing when the file is missing; the catch
            // covers runtime exceptions such as SecurityException.
            deleted = lastEmailsFile.delete();
        } catch (Exception e) {
            Log.e("saveLastMails", "exception while deleting last mails file", e);
            deleted = false;
        }

        return deleted;
    }

    /**
     * Same open-then-serialize steps as saveObject, fixed to the private mails directory; the
     * whole Emails object replaces the previous file.
     */
    public static boolean saveLastMails(Context context, Emails emails) {
        File directory = context.getDir(DIRECTORY_MAILS, Context.MODE_PRIVATE);
        FileOutputStream fos = null;

        try {
            File lastEmailsFile = new File(directory, LAST_MAILS_FILE);
            fos = new FileOutputStream(lastEmailsFile);

        } catch (FileNotFoundException e) {
            Log.e("saveLastMails", "file not found error", e);
            return false;
        }

        boolean isOk = true;

        try {
            // save the list to file
            ObjectOutputStream ous = new ObjectOutputStream(fos);
            ous.writeObject(emails);
            ous.close();
        } catch (IOException e) {
            isOk = false;
            Log.e("saveLastMails", "io error", e);
            try {
                fos.close();
            } catch (IOException closeError) {
            }
        }

        return isOk;
    }

    // when restoring, mark this "object" as being restored
    public static Emails getLastMails(Context context) {
         // This empty Emails is the fallback when the file is missing or unreadable.
         Emails emails = new Emails();
        File directory = context.getDir(DIRECTORY_MAILS, context.MODE_PRIVATE);

        File lastEmailsFile = new File(directory, LAST_MAILS_FILE);
        if (lastEmailsFile.exists()) {
            ObjectInputStream input = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(lastEmailsFile.getAbsolutePath());
                input = new ObjectInputStream(fis);

                emails = (Emails)input.readObject();
                input.close();

            } catch (StreamCorruptedException sce) {
                Log.e(LOG_TAG, "StreamCorruptedException!" + sce.getMessage());
                sce.printStackTrace();
                // Read failures return the empty Emails early and skip setLastMailsFlag; only a
                // missing file or a successful read reaches the flag below.
                return emails;

            } catch (IOException ioe) {
                Log.e(LOG_TAG, "IOException! For file: " + lastEmailsFile.getName() + ", " + ioe.getMessage());
                ioe.printStackTrace();
                return emails;

            } catch (ClassNotFoundException cnfe) {
                Log.e(LOG_TAG, "ClassNotFoundException!" + cnfe.getMessage());
                cnfe.printStackTrace();
                return emails;

            } finally {
                if (input != null || fis != null) {
                    try {
                        (input != null ? input : fis).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        emails.setLastMailsFlag();
        return emails;
    }

    /**
     * Writes the replacement strings to the private replacements directory with the same steps as
     * saveLastMails, returning false when the open or the write fails.
     */
    public static boolean saveReplaceStrings(Context context, ReplaceStrings replaceStrings) {

        File directory = context.getDir(DIRECTORY_STRINGS, Context.MODE_PRIVATE);
        FileOutputStream fos = null;

        try {
            File replaceFile = new File(directory, REPLACE_STRINGS_FILE);
            fos = new FileOutputStream(replaceFile);

        } catch (FileNotFoundException e) {
            Log.e("saveLastMails", "file not found error", e);
            return false;
        }

        boolean isOk = true;

        try {
            // save the list to file
            ObjectOutputStream ous = new ObjectOutputStream(fos);
            ous.writeObject(replaceStrings);
            ous.close();
        } catch (IOException e) {
            isOk = false;
            Log.e("saveLastMails", "io error", e);
            try {
                fos.close();
            } catch (IOException closeError) {
            }
        }

        return isOk;
    }

    public static ReplaceStrings getReplaceStrings(Context context) {
        // Unlike getLastMails, read errors fall through here, so this fresh empty ReplaceStrings
        // is returned.
        ReplaceStrings replaceStrings = new ReplaceStrings();
        File directory = context.getDir(DIRECTORY_STRINGS, context.MODE_PRIVATE);

        File replaceFile = new File(directory, REPLACE_STRINGS_FILE);
        if (replaceFile.exists()) {
            ObjectInputStream input = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(replaceFile.getAbsolutePath());
                input = new ObjectInputStream(fis);

                replaceStrings = (ReplaceStrings)input.readObject();
                input.close();

            } catch (StreamCorruptedException sce) {
                Log.e(LOG_TAG, "StreamCorruptedException!" + sce.getMessage());
                sce.printStackTrace();

            } catch (IOException ioe) {
                Log.e(LOG_TAG, "IOException! For file: " + replaceFile.getName() + ", " + ioe.getMessage());
                ioe.printStackTrace();

            } catch (ClassNotFoundException cnfe) {
                Log.e(LOG_TAG, "ClassNotFoundException!" + cnfe.getMessage());
                cnfe.printStackTrace();

            } finally {
                if (input != null || fis != null) {
                    try {
                        (input != null ? input : fis).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return replaceStrings;
    }

    // // // // // // // // // // // // // // // // // // // // // // // // // // // //
    // get and save mute hours

    public static boolean saveMuteHours(Context context, Hours hours) {

        // Mute hours get their own private directory, and each save replaces the file as a whole.
        File directory = context.getDir(DIRECTORY_MUTE_HOURS, Context.MODE_PRIVATE);
        FileOutputStream fos = null;

        try {
            File muteHoursFile = new File(directory, MUTE_HOURS_FILE);
            fos = new FileOutputStream(muteHoursFile);

        } catch (FileNotFoundException e) {
            Log.e("saveLastMails", "file not found error", e);
            return false;
        }

        boolean isOk = true;

        try {
            // save the list to file
            ObjectOutputStream ous = new ObjectOutputStream(fos);
            ous.writeObject(hours);
            ous.close();
        } catch (IOException e) {
            isOk = false;
            Log.e("saveLastMails", "io error", e);
            try {
                fos.close();
            } catch (IOException closeError) {
            }
        }

        return isOk;
    }

    public static Hours getMuteHours(Context context) {
        // This fresh Hours is returned when the file is missing or when any caught read error
        // occurs.
        Hours hours = new Hours();
        File directory = context.getDir(DIRECTORY_MUTE_HOURS, context.MODE_PRIVATE);

        File muteHoursFile = new File(directory, MUTE_HOURS_FILE);
        if (muteHoursFile.exists()) {
            ObjectInputStream input = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(muteHoursFile.getAbsolutePath());
                input = new ObjectInputStream(fis);

                hours = (Hours)input.readObject();
                input.close();

            } catch (StreamCorruptedException sce) {
                Log.e(LOG_TAG, "StreamCorruptedException!" + sce.getMessage());
                sce.printStackTrace();

            } catch (IOException ioe) {
                Log.e(LOG_TAG, "IOException! For file: " + muteHoursFile.getName() + ", " + ioe.getMessage());
                ioe.printStackTrace();

            } catch (ClassNotFoundException cnfe) {
                Log.e(LOG_TAG, "ClassNotFoundException!" + cnfe.getMessage());
                cnfe.printStackTrace();

            } finally {
                if (input != null || fis != null) {
                    try {
                        (input != null ? input : fis).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return hours;
    }

    public static void purchasePremium(Context context) {
        // start activity
        Intent iActivity = new Intent(context, MainActivity.class);
        // Tags the intent with the buy-premium action so MainActivity can tell this launch apart
        // from a normal start.
        iActivity.setAction("com.ixrino.email.reader.BUY_PREMIUM");
        // intent event
        iActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(iActivity);
        // Records the time of the first buy click only; later clicks leave the stored time as it
        // is.
        saveActionTimeForStatistics("FIRST_BUY_CLICK", context);
    }

    // save action time (for statistics)
    public static void saveActionTimeForStatistics(String action, Context context) {
        // Zero means not yet recorded, so the first call stores the current time and later calls
        // change nothing, keeping the earliest time for each action key.
        long savedActionTime = Settings.getLongPref(action, 0, context);
        if (savedActionTime == 0) {
            Settings.setLongPref(action, System.currentTimeMillis(), context);
        }
    }

    // // // // // // // // // // // // // // // // // // // // // // // // // // // //

    private static void debugLog(String message) {
        // Callers still build the message string when this flag is off; only the Log.d call is
        // skipped.
        if (C.debugMode) {
            Log.d(ReaderUtils.class.getCanonicalName(), message);
        }
    }
}

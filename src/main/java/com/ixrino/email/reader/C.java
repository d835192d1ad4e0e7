/*
 * Central constants for the reader app: trial lengths, store and social links, the Google TTS
 * package name, and nested holders for default setting values (DefValue), preference key names
 * (PrefKey), debug key names (Debug) and statistics key names (StatKey). Apart from these
 * compile-time constants, debugMode is the one mutable field; AboutActivity's logo click handler
 * switches it on and off. Several names appear in both DefValue and PrefKey, such as SPEECH_SPEED
 * and SHOW_CONTROL_PANEL.
 */
package com.ixrino.email.reader;

public class C {

	/**
	 * Static and non-final, so its value lasts only as long as the process; each new process
	 * starts with false again.
	 */
	public static boolean debugMode = false;

    /**
     * The L suffix makes the last multiplication long; ten days come to 10 * 86400 * 1000 =
     * 864,000,000 ms.
     */
    public static final long TRIAL_PERIOD_MILIS = 10 * 86400 * 1000L;

    public static final long TRIAL_PERIOD_update_time = 1411606144958L;

    /**
     * Seven days, 7 * 86400 * 1000 = 604,800,000 ms, shorter than the ten-day TRIAL_PERIOD_MILIS.
     */
    public static final long TRIAL_PERIOD_MILIS_update = 7 * 86400 * 1000L;


    public static final String LINK_FACEBOOK_MAILREADER = "https://www.facebook.com/exampleapp";

    /**
     * Ends with "id=", so a package name has to be appended to form a full details link.
     */
    public static final String LINK_PLAY_APP_DETAILS_PREFIX = "https://play.google.com/store/apps/details?id=";

    /**
     * The query is already percent-encoded, with %3A standing for a colon.
     */
    public static final String LINK_PLAY_IXRINO_AND_CO = "https://play.google.com/store/search?q=pub%3AExamplePublisher";


    public static final String GOOGLE_TTS_PACKAGENAME = "com.google.android.tts";

    public static final int LAST_KNOWN_GOOGLE_TTS_VERSION = 210030103;

    /**
     * A non-static inner class may only declare static fields that are compile-time constants
     * (before Java 16), so every field here stays a literal or constant expression and is read as
     * C.DefValue.NAME without an instance.
     */
    public class DefValue {

        /**
         * Measured in minutes with a default of zero, unlike the battery intervals below, which
         * are in milliseconds.
         */
        public static final int MAIL_CHECK_FREQ = 0; //in minutes
        /**
         * Five minutes is 5 * 60 * 1000 = 300,000 ms; the low-battery value below is fifteen
         * minutes, 900,000 ms; both fit in an int.
         */
        public static final int BATT_CHECK_FREQ = 5 * 60 * 1000; //in milis
        public static final int BATT_LOW_CHECK_FREQ = 15 * 60 * 1000; //in milis
        
        /**
         * Held as the string "1.0" rather than a number, so any numeric use needs parsing.
         */
        public static final String SPEECH_SPEED = "1.0";
        public static final String SPEECH_PITCH = "1.0";

        public static final boolean SHOW_CONTROL_PANEL = true;
        public static final boolean SHOW_PAUSE_NOTIFICATION = true;

        /**
         * Of these five reading toggles, only sender and subject default to true.
         */
        public static final boolean READ_SENDER_DEFAULT = true;
        public static final boolean READ_SUBJECT_DEFAULT = true;
        public static final boolean READ_SUMMARY_DEFAULT = false;
        public static final boolean READ_DATE_DEFAULT = false;
        public static final boolean READ_ADDRESS_DEFAULT = false;
        /**
         * Shares its setting name with PrefKey.SUMMARY_WORD_COUNT.
         */
        public static final int SUMMARY_WORD_COUNT_DEFAULT = 10;
        public static final String NOTIFICATION_SOUND = ""; //empty string - no sound by default
        /**
         * Gmail defaults off, while the SMS, network, battery and data switches below default on.
         */
        public static final boolean SWITCH_GMAIL = false;

        public static final boolean SWITCH_SMS = true;
        public static final boolean SWITCH_NETWORK = true;
        public static final boolean SWITCH_BATT = true;
        public static final boolean SWITCH_DATA = true;

        public static final boolean READ_SHORT_SUMMARY = true;
        public static final boolean READ_WITH_HEADSET = true;

        public static final int LAST_SHOWED_FEATURE = 0;
    }

    /**
     * Each value equals its constant's name; AboutActivity reads IS_PREMIUM through
     * Settings.getBooleanPref. Changing a string changes the stored key, so values saved under the
     * old string would no longer be found.
     */
    public class PrefKey {

        public static final String INSTALL_TIME_MILIS = "INSTALL_TIME_MILIS";
        
        public static final String TRIAL_EXPIRATION_SHOWED = "TRIAL_EXPIRATION_SHOWED";
        public static final String TIP_HEADSET_SETTING_SHOWED = "TIP_HEADSET_SETTING_SHOWED";
        public static final String TIP_CONTROL_PANEL_SHOWED = "TIP_CONTROL_PANEL_SHOWED";
        public static final String TIP_MEDIABUTTON_SHOWED = "TIP_MEDIABUTTON_SHOWED";
        public static final String TIP_GOOGLE_TTS_INSTALL_SHOWED = "TIP_GOOGLE_TTS_INSTALL_SHOWED";

         //optional address reading
        public static final String READ_ADDRESS = "READ_ADDRESS";

        public static final String SPEECH_SPEED = "SPEECH_SPEED";
        public static final String SPEECH_PITCH = "SPEECH_PITCH";

        //control panel position
        public static final String CONTROL_PANEL_LASTPOS_X = "CONTROL_PANEL_LASTPOS_X";
        public static final String CONTROL_PANEL_LASTPOS_Y = "CONTROL_PANEL_LASTPOS_Y";

        public static final String CONTROL_PANEL_ON_AT_TRIAL_FINISH = "CONTROL_PANEL_ON_AT_TRIAL_FINISH";


        public static final String REPLACEMENTS = "REPLACEMENTS";

        public static final String SHOW_CONTROL_PANEL = "SHOW_CONTROL_PANEL";

        public static final String SHOW_PAUSE_NOTIFICATION = "SHOW_PAUSE_NOTIFICATION";

        public static final String GOOGLE_ACCOUNTS = "GOOGLE_ACCOUNTS";

        public static final String LAST_TTS_LANG = "LAST_TTS_LANG";

         //reading configuration
        public static final String READ_SENDER = "READ_SENDER";
        public static final String READ_SUBJECT = "READ_SUBJECT";
        public static final String READ_DATE = "READ_DATE";
        public static final String READ_SUMMARY = "READ_SUMMARY";
        public static final String READ_SHORT_SUMMARY = "READ_SHORT_SUMMARY";

        public static final String SUMMARY_WORD_COUNT = "SUMMARY_WORD_COUNT";

         //reading statistics
        public static final String STATS_FIRST_SENT = "STATS_FIRST_SENT";
        public static final String STATS_CONVERSION_SENT = "STATS_CONVERSION_SENT";

        //are we premium?
        public static final String IS_PREMIUM = "IS_PREMIUM";

        public static final String LAST_PREMIUM_OWNED_TIMESTAMP = "LAST_PREMIUM_OWNED_TIMESTAMP";

         //the account Mail Reader speaks
        public static final String READING_ACCOUNT = "READING_ACCOUNT";

         //the last email read
        public static final String LAST_EMAIL_READ = "LAST_EMAIL_READ";

        public static final String LAST_READING_TEXT = "LAST_READING_TEXT";

        public static final String LAST_EMAILS = "LAST_EMAILS";

        public static final String MAIL_CHECK_FREQ = "MAIL_CHECK_FREQ";


        public static final String NOTIFICATION_SOUND = "NOTIFICATION_SOUND";

        public static final String SHOW_SMS_POPUP = "SHOW_SMS_POPUP";
        public static final String READ_WITH_HEADSET = "READ_WITH_HEADSET";

        public static final String TEXT_NEW_SMS = "TEXT_NEW_SMS";

        public static final String OPTION_SMS_TIME = "OPTION_SMS_TIME";
        public static final String OPTION_SMS_DATE = "OPTION_SMS_DATE";
        public static final String OPTION_SMS_NUMBER = "OPTION_SMS_NUMBER";
        public static final String OPTION_SMS_SENDER = "OPTION_SMS_SENDER";
        public static final String OPTION_SMS_TEXT = "OPTION_SMS_TEXT";

        public static final String READING_NEW_MESSAGE = "READING_NEW_MESSAGE";
        public static final String READING_LEVEL_FULL = "READING_LEVEL_FULL";
        public static final String READING_LEVEL_LOW = "READING_LEVEL_LOW";

        public static final String READING_BATTERY = "READING_BATTERY";
        public static final String READING_NEW_EMAIL = "READING_NEW_EMAIL";
        public static final String READING_NEW_EMAILS = "READING_NEW_EMAILS";

        public static final String READING_SENDER_PREPOSITION = "READING_SENDER_PREPOSITION";
        public static final String READING_DATE_PREPOSITION = "READING_DATE_PREPOSITION";
        public static final String READING_TIME_PREPOSITION = "READING_TIME_PREPOSITION";
        public static final String READING_SUBJECT = "READING_SUBJECT";

        public static final String RATING_ACCEPTED = "RATING_ACCEPTED";
        public static final String READING_PERCENT = "READING_PERCENT";
        public static final String READER_VOLUME = "READER_VOLUME";
        public static final String SHOW_SUMMARY_IN_CONTROL_PANEL = "SHOW_SUMMARY_IN_CONTROL_PANEL";
    }

    /**
     * Key names for check-timing values in milliseconds, kept apart from PrefKey.
     */
    public class Debug {
        public static final String NEXT_CHECK_MILIS = "NEXT_CHECK_MILIS";
        public static final String LAST_CHECK_MILIS = "LAST_CHECK_MILIS";
        public static final String CHECK_PERIOD_MILIS = "CHECK_PERIOD_MILIS";
    }

    /**
     * Statistics key names; STATS_FIRST_SENT and STATS_CONVERSION_SENT sit in PrefKey rather than
     * here.
     */
    public class StatKey {
        public static final String FIRST_BUY_CLICK = "FIRST_BUY_CLICK";
        public static final String PURCHASE_TIME = "PURCHASE_TIME";

    }
}

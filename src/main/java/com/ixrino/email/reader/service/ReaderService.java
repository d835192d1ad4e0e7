/*
 * Runs as a background service that schedules periodic mail checks through AlarmManager, runs them
 * with GmailChecker and reacts to broadcasts while a shared Talker reads mail aloud. onCreate
 * registers IntentReceivers for the app's own actions (reading state, TTS init, UI actions) and
 * for system events (screen, headset plug, media button), all calling back into onReceiveIntent.
 * That method maps the action string to a case number and hands off to processReadingStateAction,
 * processUIAction or processHeadsetPlugged. Scheduled checks come as intents with action SERVICE
 * and extra SCHEDULED_CHECK; onStartCommand and onHandleWork treat them the same, running the
 * checker and re-arming the one-shot exact alarm on KitKat and later. The talker, running flag,
 * TTS-init flag and engine locale are static, so the public static helpers work without an
 * instance; onDestroy detaches every listener and releases the talker.
 */
package com.ixrino.email.reader.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.JobIntentService;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.activity.MainActivity;
import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.listener.AlarmReceiver;
import com.ixrino.email.reader.listener.IntentReceiver;
import com.ixrino.email.reader.listener.MediaButtonReceiver;
import com.ixrino.email.reader.task.GmailChecker;
import com.ixrino.email.reader.util.ReaderUtils;
import com.ixrino.email.reader.util.StatSender;
import com.ixrino.email.reader.util.Talker;
import com.ixrino.email.reader.util.Utils;
import com.ixrino.net.forms.ConversionData;
import com.ixrino.net.forms.FirstFormData;
import com.ixrino.net.forms.IFormData;

import java.util.Date;
import java.util.Locale;

/**
 * Implements OnIntentReceiver so that each IntentReceiver built with this service as its callback
 * forwards what it receives to onReceiveIntent.
 */
public class ReaderService extends JobIntentService implements IntentReceiver.OnIntentReceiver {

    public static final String LOG_TAG = "ReaderService";
    public static final int JOB_ID = 111108111;

    /**
     * Ids of the two reading notifications: the pause one is shown while reading and the resume
     * one while paused. Each state change in processReadingStateAction cancels the other id first,
     * so at most one of them shows.
     */
    private static final int NOTIF_ID_PAUSE_READING = 111112;
    private static final int NOTIF_ID_RESUME_READING = 111113;
    /**
     * Notification types for getNotification. Each value is also the request code of that
     * notification's broadcast PendingIntent, which keeps the PAUSE_READING and RESUME_READING
     * intents apart.
     */
    private static final int EVENT_READER_ACTIVATED = 108;
    private static final int EVENT_READER_PAUSED = 110;
    private static final int EVENT_READER_RESUMED = 111;
    private static final int EVENT_READER_RUNNING = 108108;
    /**
     * Fixed request code for the alarm PendingIntent. Rebuilding it with the same code and action
     * yields the same PendingIntent, so cancel() in cancelMailChecking and onDestroy removes
     * whatever alarm was set earlier.
     */
    private static final int CHECKING_ALARM_ID = 108108;

    /**
     * Static so that readTestIfPossible, isReading and stopTalking can reach the talker; onCreate
     * replaces it and RETRY_TTS_INIT recreates it when null.
     */
    private static Talker talker;
    private static boolean isRunning;
    private static boolean ttsInitialized;
    /**
     * Locale captured after the first successful TTS init; onDestroy saves its language to
     * LAST_TTS_LANG and then clears it.
     */
    private static Locale engineLocale;
    private GmailChecker gmailChecker;
    private IntentReceiver testRequestReceiver;
    private IntentReceiver readingCompletedListener;
    private IntentReceiver ttsInitReceiver;
    private AlarmManager mAlarmManager;
    private IntentReceiver mailActionListener;
    private IntentReceiver screenOffReceiver;
    private IntentReceiver screenOnReceiver;
    private IntentReceiver headsetStateReceiver;
    private NotificationChannel notificationChannel;
    private MediaButtonReceiver mediaButtonReceiver;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Last call state passed to the phone listener; isCallActive reads it to block
     * headset-triggered reading during a call.
     */
    private int currentPhoneState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Wall-clock time of the last headset plug-in. It stays 0 until the first plug-in, so
     * headsetJustPlugged is false until then.
     */
    private long lastHeadsetPlug;
    private NotificationManager notifManager;

    @Override
    public void onCreate() {

        debugLog("onCreate", true);
        super.onCreate();

        // The talker starts initializing here; onReceiveIntent reads the outcome from the
        // ACTION_TTS_INIT broadcast's TTS_ENGINE_INIT_RESULT extra.
        talker = Talker.getInstanceAndInitialize(getBaseContext());
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Every receiver below uses this service as its callback, so the split by action string
        // happens only in onReceiveIntent.
        testRequestReceiver = new IntentReceiver(this);
        registerReceiver(testRequestReceiver, new IntentFilter("com.ixrino.email.reader.ACTION_TEST_REQUEST"));

        readingCompletedListener = new IntentReceiver(this);
        registerReceiver(readingCompletedListener, new IntentFilter("com.ixrino.email.reader.READING_STATE"));

        ttsInitReceiver = new IntentReceiver(this);
        registerReceiver(ttsInitReceiver, new IntentFilter("com.ixrino.email.reader.ACTION_TTS_INIT"));

        mailActionListener = new IntentReceiver(this);
        registerReceiver(mailActionListener, new IntentFilter("com.ixrino.email.reader.UI_ACTION"));

        // Screen on/off broadcasts are only delivered to receivers registered at runtime, which is
        // why they are registered here; onReceiveIntent only logs them.
        screenOffReceiver = new IntentReceiver(this);
        screenOnReceiver = new IntentReceiver(this);
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        headsetStateReceiver = new IntentReceiver(this);
        registerReceiver(headsetStateReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // Registered as a runtime broadcast receiver here; activateMediaButtonReceiver separately
        // registers the same class's component with AudioManager.
        mediaButtonReceiver = new MediaButtonReceiver();
        registerReceiver(mediaButtonReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));

        notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        isRunning = true;

        initPhoneStateListener();
        // The first-use stats go out at most once: the pref flag is set by sendStats after
        // sending, and debug builds skip it entirely.
        if (!Settings.getBooleanPref("STATS_FIRST_SENT", false, getBaseContext()) && !C.debugMode) {
            sendStats("STATS_FIRST_SENT", new FirstFormData());
        }

        // onStartCommand and onHandleWork call initialize again whenever gmailChecker is still
        // null.
        initialize();
    }

    private void initialize() {
        // Fetches the shared checker and gives it the mute hours read from preferences.
        gmailChecker = GmailChecker.getInstance(getBaseContext());
        gmailChecker.setMuteHours(ReaderUtils.getMuteHours(getBaseContext()));
    }

    /**
     * Interval in milliseconds between checks. A value of 0 or less means no alarm is set, because
     * both schedule methods skip non-positive values, and onDestroy cancels the alarm when it is
     * 0.
     */
    private int getMailCheckFrequency() {
        return Settings.getIntPref("MAIL_CHECK_FREQ", C.DefValue.MAIL_CHECK_FREQ, getBaseContext());
    }

    /**
     * Sends a stats form on a new thread, then sets the given pref flag so the caller's check
     * prevents a repeat.
     */
    private void sendStats(final String sentFlagPrefKey, final IFormData formData) {

        final Context context = getBaseContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare gives this thread a message queue, so code run inside sendOnce
                // can create Handlers on it; Looper.loop then keeps the thread processing messages
                // until its looper is quit.
                Looper.prepare();
                formData.setContext(getBaseContext());
                StatSender.getInstance().sendOnce(formData.getFormUrl(), formData.getFormData());
                // Written only after sendOnce has returned.
                Settings.setBooleanPref(sentFlagPrefKey, true, context);
                Looper.loop();
            }
        }).start();
    }

    private void initPhoneStateListener() {

        // Pauses reading as soon as a call rings or is answered; going back to idle only updates
        // currentPhoneState and does not resume.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String number) {

                debugLog("phone state changed:" + state + ", number:" + number);
                currentPhoneState = state;
                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (talker != null && talker.isReading()) {
                            talker.pauseReading(true);
                        }
                    }
                }
            }
        };
        // Attached here and detached in onDestroy by passing LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * START_STICKY lets the system restart the service after it is killed, and the restart can
     * pass a null intent, which the check below handles.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        debugLog("onStartCommand, startId:" + startId, true);
        if (gmailChecker == null) {
            initialize();
        }

        int mailCheckFrequency = getMailCheckFrequency();

        if (gmailChecker != null) {
            gmailChecker.refreshStopCheckingHours(getBaseContext());
        }

        if (intent != null && intent.getAction() != null) {
            debugLog(" - intent action is " + intent.getAction());
            // Example: with a frequency of 900000 ms the log shows a time 15 minutes ahead.
            // setExact fires only once, so on KitKat and later the alarm is re-armed after each
            // check; older versions use setRepeating and need no re-arm.
            if (intent.getAction().equals("com.ixrino.email.reader.SERVICE")) {
                if (intent.hasExtra("SCHEDULED_CHECK")) {
                    debugLog("Check starts. Next at: " + new Date(System.currentTimeMillis() + mailCheckFrequency).toString(), true);
                    gmailChecker.run();
                    if (usingNewAlarmManagerApi()) {
                        scheduleExactCheck(mailCheckFrequency);
                    }
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                debugLog(" - boot completed action. schedulling..");
                cancelMailChecking();
                scheduleCheck(mailCheckFrequency);
            }
        }
        isRunning = true;
        return START_STICKY;
    }

    /**
     * Mirrors onStartCommand for work delivered through the JobIntentService queue, which runs on
     * a background worker thread. The same action and extra trigger a check plus re-arm, and boot
     * completion resets the alarm.
     */
    @Override
    protected void onHandleWork(Intent intent) {

        debugLog("onHandleWork");
        if (gmailChecker == null) {
            initialize();
        }

        int mailCheckFrequency = getMailCheckFrequency();

        if (gmailChecker != null) {
            gmailChecker.refreshStopCheckingHours(getBaseContext());
        }

        if (intent.getAction() != null) {
            debugLog(" - intent action is " + intent.getAction());
            if (intent.getAction().equals("com.ixrino.email.reader.SERVICE")) {
                if (intent.hasExtra("SCHEDULED_CHECK")) {
                    debugLog("Check starts. Next at: " + new Date(System.currentTimeMillis() + mailCheckFrequency).toString(), true);
                    gmailChecker.run();
                    if (usingNewAlarmManagerApi()) {
                        scheduleExactCheck(mailCheckFrequency);
                    }
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                debugLog(" - boot completed action. schedulling..");
                cancelMailChecking();
                scheduleCheck(mailCheckFrequency);
            }
        }
        isRunning = true;
    }

    /**
     * True from onCreate until onDestroy; onStartCommand and onHandleWork also set it again.
     */
    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * CALL_STATE_IDLE is 0, RINGING 1 and OFFHOOK 2, so any non-idle state counts as an active
     * call.
     */
    private boolean isCallActive() {
        return currentPhoneState > TelephonyManager.CALL_STATE_IDLE;
    }

    public static boolean isTTSInitialized() {
        return ttsInitialized;
    }

    /**
     * Saves the engine language before clearing the locale, unregisters all eight receivers and
     * the phone listener, and releases the talker. The check alarm is cancelled only when the
     * frequency is 0; otherwise it stays set after the service is destroyed.
     */
    @Override
    public void onDestroy() {

        debugLog("onDestroy", true);
        if (engineLocale != null) {
            Settings.setStringPref(R.string.LAST_TTS_LANG, engineLocale.getLanguage(), getBaseContext());
        }

        isRunning = false;
        engineLocale = null;
        unregisterReceiver(testRequestReceiver);
        unregisterReceiver(readingCompletedListener);
        unregisterReceiver(ttsInitReceiver);
        unregisterReceiver(mailActionListener);
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(screenOnReceiver);
        unregisterReceiver(headsetStateReceiver);
        unregisterReceiver(mediaButtonReceiver);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        talker.release();
        if (getMailCheckFrequency() == 0) {
            mAlarmManager.cancel(getAlarmCheckPendingIntent());
        }
        super.onDestroy();
    }

    /**
     * Speaks the text only while the service is running and the talker is idle; otherwise the text
     * is dropped without notice.
     */
    public static void readTestIfPossible(String toRead, Context ctx) {

        if (isRunning() && talker != null && !talker.isReading()) {
            talker.speak(toRead);
        }
    }

    /**
     * False when no talker exists yet.
     */
    public static boolean isReading() {

        return talker != null ? talker.isReading() : false;
    }

    public static void stopTalking() {

        if (isRunning() && talker != null) {
            talker.stopReading();
        }
    }


    /**
     * EVENT_READER_RUNNING returns early with a tap intent that opens MainActivity, skipping the
     * channel and silent-sound setup below. The other three types tap-broadcast UI_ACTION with
     * PAUSE_READING or RESUME_READING, which mailActionListener delivers to processUIAction.
     */
    private Notification getNotification(int notificationType) {

        Intent intentNotif = new Intent("com.ixrino.email.reader.UI_ACTION");
        Notification.Builder builder = new Notification.Builder(this);

        switch (notificationType) {

            case EVENT_READER_RUNNING:
                builder.setTicker(getString(R.string.notif_reader_running))
                    .setContentTitle(getString(R.string.notif_reader_running))
                    .setContentText(getString(R.string.notif_touch_to_go_to_app))
                    .setSmallIcon(R.drawable.notif_default);

                Intent intentActivity = new Intent(this, MainActivity.class);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intentActivity, 0));
                return builder.getNotification();

            case EVENT_READER_PAUSED:
                intentNotif.putExtra("RESUME_READING", true);
                builder.setTicker(getString(R.string.notif_touch_to_resume)).setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notif_touch_to_resume))
                    .setSmallIcon(android.R.drawable.ic_media_play);
                break;
            case EVENT_READER_RESUMED:
                intentNotif.putExtra("PAUSE_READING", true);
                builder.setTicker(getString(R.string.notif_touch_to_pause)).setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notif_touch_to_pause))
                    .setSmallIcon(android.R.drawable.ic_media_pause);
                break;
            // Same content as EVENT_READER_RESUMED: both offer a pause action; only the request
            // code differs.
            case EVENT_READER_ACTIVATED:
                intentNotif.putExtra("PAUSE_READING", true);
                builder.setTicker(getString(R.string.notif_touch_to_pause)).setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notif_touch_to_pause))
                    .setSmallIcon(android.R.drawable.ic_media_pause);
                break;
        }

        debugLog("notification built, extras: " + intentNotif.getExtras());
        // The request code is the notification type. With flags 0 an existing matching
        // PendingIntent is reused with its old extras, so separate codes keep the pause and resume
        // extras from mixing.
        builder.setContentIntent(PendingIntent.getBroadcast(this, notificationType, intentNotif, 0));
        // From Android O on, notifications need a channel. It is created once, cached in the field
        // and registered at low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel("mail_reader_reading", "Reading state", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notifManager.createNotificationChannel(notificationChannel);
            }
            builder.setChannelId("mail_reader_reading");
        }
        // Clears the sound for builds that do not use the channel.
        builder.setSound(null);
        return builder.build();
    }


    /**
     * Works in two steps: the action string is mapped to a case number, then the number picks the
     * handler. Unknown actions stay -1 and match no branch; a null intent or null action is
     * ignored.
     */
    @Override
    public void onReceiveIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        debugLog("received intent, action: " + intent.getAction());
        if (intent.getAction() != null) {

            int whichAction = -1;
            switch (intent.getAction()) {
                case "com.ixrino.email.reader.READING_STATE": {
                    whichAction = 0; break;
                }
                case "com.ixrino.email.reader.ACTION_TTS_INIT": {
                    whichAction = 1; break;
                }
                case "com.ixrino.email.reader.UI_ACTION": {
                    whichAction = 2; break;
                }
                case Intent.ACTION_SCREEN_OFF: {
                    whichAction = 3; break;
                }
                case Intent.ACTION_SCREEN_ON: {
                    whichAction = 4; break;
                }
                case Intent.ACTION_HEADSET_PLUG: {
                    whichAction = 5; break;
                }
                case Intent.ACTION_MEDIA_BUTTON: {
                    whichAction = 6; break;
                }
            }
            switch (whichAction) {

                case 0: {
                    processReadingStateAction(intent);
                    break;
                }
                case 1: {
                    // The extra defaults to false, so a broadcast without it counts as a failed
                    // init.
                    ttsInitialized = intent.getBooleanExtra("TTS_ENGINE_INIT_RESULT", false);
                    debugLog("TTS engine init event received. " + (ttsInitialized ? " INIT OK " : "INIT ERROR"));

                    // Only the first successful init records the engine locale and then releases
                    // the talker. Later successes change nothing, and each failure shows a long
                    // toast.
                    if (ttsInitialized && engineLocale == null) {
                        engineLocale = Talker.getEngineLocale();
                        debugLog("locale not set yet, setting locale " + engineLocale + " and releasing talker.");
                        talker.release();
                    }
                    else if (!ttsInitialized) {
                        Toast.makeText(getBaseContext(), getString(R.string.error_tts_init), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 2: {
                    processUIAction(intent);
                    break;
                }
                case 3: {
                    debugLog("screen is off.");
                    break;
                }
                case 4: {
                    debugLog("screen is on");
                    break;
                }
                case 5: {
                    processHeadsetPlugged(intent);
                    break;
                }
            }
        }
    }


    /**
     * The standard headset-plug "state" extra is 0 for unplugged and 1 for plugged; a missing
     * extra reads as -1 and is only logged.
     */
    private void processHeadsetPlugged(final Intent intent) {
        int headsetState = intent.getIntExtra("state", -1);
        switch (headsetState) {
            case 0:
                debugLog("Headset is unplugged");
                if (talker.isReading()) {
                    talker.pauseReading();
                }
                activateMediaButtonReceiver(false);
                break;
            case 1:
                debugLog("Headset is plugged");
                // Recorded before the internet check, so headsetJustPlugged still reflects this
                // plug-in even when reading is skipped.
                lastHeadsetPlug = System.currentTimeMillis();
                if (!Utils.isInternetConnection(getBaseContext())) {
                    debugLog("no internet connection, skipping reading on headset plugged.");
                    return;
                }
                // Reads only if the talker is idle, the READ_WITH_HEADSET setting (default on)
                // allows it and no call is active. It resumes an interrupted reading when
                // possible; otherwise it speaks the check-started prompt tagged with its resource
                // id. processReadingStateAction matches that id on READING_SPEECH_FINISHED and
                // then starts the check.
                if (!talker.isReading() && Settings.getBooleanPref("READ_WITH_HEADSET", true, getBaseContext()) && !isCallActive()) {
                    if (talker.canResume()) {
                        talker.resumeReading();
                    }
                    else {
                        talker.speak(getString(R.string.reading_check_started), R.string.reading_check_started);
                    }
                }
                break;
            default:
                debugLog("no idea what the headset state is");
                break;
        }
    }

    /**
     * Registers or unregisters MediaButtonReceiver's component with AudioManager. It is turned on
     * only after the check-started prompt finishes, and turned off on unplug, finish, stop and
     * nothing-new.
     */
    private void activateMediaButtonReceiver(boolean activate) {

        ComponentName mediaButtonReceiverComponentName = new ComponentName(getBaseContext(), MediaButtonReceiver.class);
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (activate) {
            am.registerMediaButtonEventReceiver(mediaButtonReceiverComponentName);
        }
        else {
            am.unregisterMediaButtonEventReceiver(mediaButtonReceiverComponentName);
        }
        debugLog("Media Button Receiver " + (activate ? "ACTIVATED" : "DEACTIVATED"));
    }

    /**
     * ReaderControlsService from API 26 on, the compat class below that; start and stop must use
     * the same choice.
     */
    private Class getControlsClass() {
        return Build.VERSION.SDK_INT >= 26 ? ReaderControlsService.class : ReaderControlsServiceCompat.class;
    }

    /**
     * Checks the extras in a fixed order and runs only the first branch that matches. The intent
     * comes from the READING_STATE broadcast.
     */
    private void processReadingStateAction(Intent extras) {

        boolean showNotification = Settings.getBooleanPref("SHOW_PAUSE_NOTIFICATION", true, getBaseContext());
        if (extras.hasExtra("READING_STATE_FINISHED")) {
            debugLog("extra READING_STATE_FINISHED");
            talker.release();
            notifManager.cancel(NOTIF_ID_PAUSE_READING);
            notifManager.cancel(NOTIF_ID_RESUME_READING);
            stopService(new Intent(getBaseContext(), getControlsClass()));
            activateMediaButtonReceiver(false);
        }
        else if (extras.hasExtra("READING_STATE_STARTED") || extras.hasExtra("READING_STATE_RESUMED")) {

            notifManager.cancel(NOTIF_ID_RESUME_READING);
            if (showNotification) {
                Notification newNotif = getNotification(EVENT_READER_ACTIVATED);
                notifManager.notify(NOTIF_ID_PAUSE_READING, newNotif);
            }
            if (extras.hasExtra("READING_DETAILS")) {
                boolean showControlPanel = Settings.getBooleanPref("SHOW_CONTROL_PANEL", true, getBaseContext());
                boolean canShowControlPanel = !Settings.appNeedsSpecialOverlayPermission(getApplication());
                if (showControlPanel && canShowControlPanel) {
                    Intent controlsIntent = new Intent(getBaseContext(), getControlsClass());
                    controlsIntent.replaceExtras(extras);
                    startService(controlsIntent);
                    // The tip toast shows once, then the flag pref keeps it from repeating.
                    if (Settings.getBooleanPref("TIP_CONTROL_PANEL_SHOWED", false, getBaseContext()) == false) {
                        Toast.makeText(getBaseContext(), R.string.toast_tip_control_panel, Toast.LENGTH_LONG).show();
                        Settings.setBooleanPref("TIP_CONTROL_PANEL_SHOWED", true, getBaseContext());
                    }
                }
                else if (showControlPanel) {
                    Toast.makeText(this, R.string.toast_cant_show_control_panel_permission_needed, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if (extras.hasExtra("READING_STATE_PAUSED")) {

            // Swaps the pause notification for a resume one when reading pauses.
            notifManager.cancel(NOTIF_ID_PAUSE_READING);
            if (showNotification) {
                Notification newNotif = getNotification(EVENT_READER_PAUSED);
                notifManager.notify(NOTIF_ID_RESUME_READING, newNotif);
            }
        }
        else if (extras.hasExtra("MAIL_NOTHING_NEW")) {
            debugLog("Extra received - MAIL_NOTHING_NEW");
            activateMediaButtonReceiver(false);
            // Speaks only within 20 s of a plug-in. Example: plugged at t and result at t+5 s
            // gives 5000 < 20000, so it speaks; a later scheduled check with nothing new stays
            // silent.
            if (headsetJustPlugged()) {
                debugLog("nothing new to read received, headset just plugged, announce.");
                Talker.getInstance(getBaseContext()).speak(getString(R.string.reading_nothing_there));
            }
        }
        else if (extras.hasExtra("READING_SPEECH_FINISHED")) {
            // 0 is the default for a missing or empty value, and getString is only called on a
            // nonzero resource id.
            int finishedSpeech = extras.getIntExtra("READING_SPEECH_FINISHED", 0);
            debugLog("got speech finished extra. Speech was: " + (finishedSpeech != 0 ? getString(finishedSpeech) : "none"));
            if (finishedSpeech != 0) {
                // Only the headset prompt's own id triggers media-button routing and an immediate
                // check; other finished speeches are ignored.
                if (finishedSpeech == R.string.reading_check_started) {
                    activateMediaButtonReceiver(true);
                    gmailChecker.checkNow();
                    if (Settings.getBooleanPref("TIP_HEADSET_SETTING_SHOWED", false, this) == false) {
                        Toast.makeText(this, R.string.toast_headset_tip, Toast.LENGTH_LONG).show();
                        Settings.setBooleanPref("TIP_HEADSET_SETTING_SHOWED", true, this);
                    }
                }
            }
        }
    }

    /**
     * Return true if headset was plugged less than 20 seconds ago
     */
    private boolean headsetJustPlugged() {

        // Example: plugged at 1,000,000 ms; at 1,015,000 the sum 1,020,000 is greater, so true; at
        // 1,025,000 it is not, so false.
        return lastHeadsetPlug + 20000 > System.currentTimeMillis();
    }

    /**
     * setExact was added in KitKat (API 19); older versions fall back to setRepeating.
     */
    private boolean usingNewAlarmManagerApi() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Re-arms the one-shot exact alarm after a check. It does nothing for a non-positive interval
     * or before KitKat, where the repeating alarm already covers later checks.
     */
    private void scheduleExactCheck(int fromNow) {

        debugLog("scheduleMailCheck");
        if (fromNow > 0 && usingNewAlarmManagerApi()) {
            debugLog("KitKat or higher - scheduling exact alarm");
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + fromNow, getAlarmCheckPendingIntent());
        }
    }

    /*
        Schedules the next mail check.
        fromNow <- how many miliseconds from now to start the next check.
     */
    private void scheduleCheck(int fromNow) {

        debugLog("scheduleMailCheck");
        if (fromNow > 0) {
            if (usingNewAlarmManagerApi()) {
                debugLog("KitKat or higher - scheduling exact alarm");
                mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + fromNow, getAlarmCheckPendingIntent());
            }
            else {
                debugLog("lower than KitKat");
                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + fromNow, fromNow, getAlarmCheckPendingIntent());
            }
        }
    }

    private void cancelMailChecking() {
        mAlarmManager.cancel(getAlarmCheckPendingIntent());
    }

    /**
     * FLAG_UPDATE_CURRENT keeps this one PendingIntent, identified by request code and action, and
     * refreshes its extras, so repeated scheduling replaces the earlier alarm.
     */
    private PendingIntent getAlarmCheckPendingIntent() {
        Intent scheduleCheckIntent = new Intent(this, AlarmReceiver.class);
        scheduleCheckIntent.setAction("com.ixrino.email.reader.SERVICE");
        scheduleCheckIntent.putExtra("SCHEDULED_CHECK", true);
        return PendingIntent.getBroadcast(this, CHECKING_ALARM_ID, scheduleCheckIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * One action per broadcast: only the first matching extra is handled.
     */
    private void processUIAction(Intent extras) {

        // Reads the newly saved frequency and replaces the alarm; a frequency of 0 leaves no
        // alarm.
        if (extras.hasExtra("MAIL_CHECK_FREQ_CHANGED")) {
            int newFrequency = getMailCheckFrequency();
            debugLog("mail freq changed: current is " + newFrequency + " milis");
            cancelMailChecking();
            scheduleCheck(newFrequency);
        }
        else if (extras.hasExtra("MAIL_CHECK_NOW")) {

            debugLog("mail check now intent..");
            // Clears both reading notifications before checking; the toast appears only when
            // checkNow reports that a check started.
            notifManager.cancel(NOTIF_ID_PAUSE_READING);
            notifManager.cancel(NOTIF_ID_RESUME_READING);
            if (gmailChecker.checkNow()) {
                Toast.makeText(getBaseContext(), "Working, please wait...", Toast.LENGTH_LONG).show();
            }
        }
        else if (extras.hasExtra("STOP_READING")) {
            talker.stopReading();
            notifManager.cancel(NOTIF_ID_PAUSE_READING);
            notifManager.cancel(NOTIF_ID_RESUME_READING);
            stopService(new Intent(getBaseContext(), getControlsClass()));
            activateMediaButtonReceiver(false);
        }
        else if (extras.hasExtra("PAUSE_READING")) {
            debugLog("has extra:PAUSE_READING");
            talker.pauseReading();
            extras.removeExtra("PAUSE_READING");
        }
        else if (extras.hasExtra("RESUME_READING")) {
            debugLog("has extra:RESUME_READING");
            talker.resumeReading();
            extras.removeExtra("RESUME_READING");
        }
        else if (extras.hasExtra("READ_NEXT")) {
            debugLog("has extra:RESUME_READING");
            talker.readNext();
            extras.removeExtra("READ_NEXT");
        }
        else if (extras.hasExtra("READ_PREVIOUS")) {
            debugLog("has extra:RESUME_READING");
            talker.readPrevious();
            extras.removeExtra("READ_PREVIOUS");
        }
        else if (extras.hasExtra("MUTE_HOURS_CHANGED")) {
            if (gmailChecker != null) {
                gmailChecker.refreshStopCheckingHours(getBaseContext());
            }
        }
        else if (extras.hasExtra("RETRY_TTS_INIT")) {
            if (talker == null) {
                talker = Talker.getInstanceAndInitialize(getBaseContext());
            }
            else {
                talker.requestInit();
            }
        }
        else if (extras.hasExtra("PREMIUM_PURCHASED")) {
            // The conversion stats are sent at most once, guarded by their own pref flag.
            if (!Settings.getBooleanPref("STATS_CONVERSION_SENT", false, getBaseContext())) {
                sendStats("STATS_CONVERSION_SENT", new ConversionData());
            }
        }
    }

    private void debugLog(String message) {
        debugLog(message, false);
    }

    /**
     * Logs nothing unless C.debugMode is on; with toDebugLog set, the message is also passed to
     * Utils.toDebugLog prefixed with the tag.
     */
    private void debugLog(String message, boolean toDebugLog) {

        if (C.debugMode) {
            Log.d(LOG_TAG, message);
            if (toDebugLog) {
                Utils.toDebugLog(LOG_TAG + ": " + message);
            }
        }
    }
}

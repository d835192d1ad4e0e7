/*
 * Shows a draggable floating control panel over other apps while mail is being read, and keeps it
 * in step with the reader. State arrives two ways: intents from a service start or from enqueued
 * work both go to adjustControls, and READING_STATE broadcasts reach onReceiveIntent through an
 * IntentReceiver registered in onCreate. User taps go back out as UI_ACTION broadcasts naming the
 * requested action, and the tapped button stays disabled until new state re-enables it. The panel
 * can also be minimized toward the screen edge, can mute the music stream, and stores its position
 * in settings.
 */
package com.ixrino.email.reader.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.activity.MainActivity;
import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.data.MailEntry;
import com.ixrino.email.reader.listener.IntentReceiver;
import com.ixrino.email.reader.util.ReaderUtils;

import java.util.List;

public class ReaderControlsService extends JobIntentService implements IntentReceiver.OnIntentReceiver {

    public static final int JOB_ID = 108108108;

    private ImageButton buttonPlayPause;
    private ImageButton buttonNext;
    private ImageButton buttonPrevious;
    private ImageButton buttonClose;
    private ImageButton buttonSound;
    private ImageButton buttonMinimizeRestore;
    private TextView counterText;
    private TextView textSubject;
    private TextView textSender;
    private TextView textSummary;
    private TextView textAccount;

    private View controlsView;
    private View summaryView;
    private View detailsView;
    private View buttonsView;

    private AudioManager audioManager;
    private WindowManager windowManager;

    private IntentReceiver readerStateReceiver;

    private MailEntry currentEntry;

    private static final String LOG_TAG = "ReaderControlsService";

    /**
     * Mirrors the reader's paused state from READING_STATE broadcasts. While it is true, next and
     * previous send RESUME_READING instead of moving.
     */
    private boolean paused = false;
    /**
     * Starts true when the saved reader volume is 0 and is flipped by the sound button.
     */
    private boolean muted = false;
    private boolean showSummary = true;
    private boolean canReadNext = false;
    private boolean canReadPrevious = false;
    private boolean finishing = false;
    private boolean showAccounts = false;

    private int mailCount = 1;
    private int readingIndex = 1;
    /**
     * Stays -1 until mute(true) records the stream volume. onDestroy restores only a positive
     * value, so a panel never muted through its own button leaves the volume alone.
     */
    private int originalVolume = -1;
    /**
     * Holds the panel x from the first minimize so that restore can return to it.
     */
    private int xBeforeMinimize;
    private boolean isMinimized = false;

    @Override
    public void onCreate() {
        debugLog("onCreate!");
        super.onCreate();

        readerStateReceiver = new IntentReceiver(this);
        registerReceiver(readerStateReceiver, new IntentFilter("com.ixrino.email.reader.READING_STATE"));
        // showAccounts and showSummary must be set before getControlView runs, because it reads
        // them to hide the account line and the summary.
        showAccounts = ReaderUtils.getAccounts(this).length > 1;
        showSummary = Settings.getBooleanPref("SHOW_SUMMARY_IN_CONTROL_PANEL", true, this);

        // windowManager must exist before getViewLayoutParams and the addView below use it.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        controlsView = getControlView();
        WindowManager.LayoutParams params = getViewLayoutParams();
        prepareView(controlsView, params);

        windowManager.addView(controlsView, params);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // A saved reader volume of 0 starts the panel in the muted state with the mute icon. The
        // stream volume itself is not changed here.
        int lastReaderVolume = Settings.getIntPref("READER_VOLUME", 0, this);
        if (lastReaderVolume == 0) {
            buttonSound.setImageResource(R.drawable.icon_sound_mute);
            muted = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        debugLog("onStartCommand");
        // Intents from a service start update the panel directly in this callback. A null intent
        // is skipped.
        if (intent != null) {
            adjustControls(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        debugLog("onHandleWork");
        // JobIntentService calls onHandleWork on a worker thread, so the view update is posted to
        // the main looper; views may only be changed on the UI thread.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                adjustControls(intent);
            }
        });
    }

    private WindowManager.LayoutParams getViewLayoutParams() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY, and older versions
        // use TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Default position until a drag saves one. On a 1080x1920 display, x = 1080/5 = 216 and y
        // = 1920 - 1920/3.5 ≈ 1371 after the int cast.
        float defaultX = (float) metrics.widthPixels / 5;
        float defaultY = (float) metrics.heightPixels - ((float) metrics.heightPixels / (float) 3.5);
        // TOP|LEFT gravity makes x and y offsets from the top-left corner, which matches the raw
        // touch deltas added while dragging.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = (int) Settings.getFloatPref("CONTROL_PANEL_LASTPOS_X", defaultX, getBaseContext());
        params.y = (int) Settings.getFloatPref("CONTROL_PANEL_LASTPOS_Y", defaultY, getBaseContext());
        return params;
    }

    private void prepareView(final View v, final WindowManager.LayoutParams params) {
        // ACTION_DOWN records where the window and the finger started. ACTION_MOVE adds the
        // finger's raw delta to that start, so a finger moving from 300 to 350 takes x from 216 to
        // 266. ACTION_UP saves the result for the next panel.
        v.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // record initial position and touch coordinates on touch
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    // The position is saved only on release, not on every move.
                    case MotionEvent.ACTION_UP:
                        Settings.setFloatPref("CONTROL_PANEL_LASTPOS_X", params.x, getBaseContext());
                        Settings.setFloatPref("CONTROL_PANEL_LASTPOS_Y", params.y, getBaseContext());
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        // Once onDestroy has set finishing and removed the view, late move events
                        // must not update a window that is gone.
                        if (!finishing) {
                            windowManager.updateViewLayout(v, params);
                        }
                        return true;
                }
                return false;
            }
        });
    }

    private View getControlView() {
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        // Assigns the field as well as returning it. Every child view looked up below belongs to
        // this inflated layout.
        controlsView = inflater.inflate(R.layout.reader_controls, null);
        buttonPlayPause = (ImageButton) controlsView.findViewById(R.id.imgButtonPlayPause);
        buttonNext = (ImageButton) controlsView.findViewById(R.id.imgButtonNext);
        buttonPrevious = (ImageButton) controlsView.findViewById(R.id.imgButtonPrevious);
        buttonClose = (ImageButton) controlsView.findViewById(R.id.imgButtonClose);
        buttonMinimizeRestore = (ImageButton) controlsView.findViewById(R.id.imgButtonMinimize);
        buttonSound = (ImageButton) controlsView.findViewById(R.id.imgButtonMute);
        counterText = (TextView) controlsView.findViewById(R.id.textCounter);
        textSender = (TextView) controlsView.findViewById(R.id.textSender);
        textSubject = (TextView) controlsView.findViewById(R.id.textSubject);
        textAccount = (TextView) controlsView.findViewById(R.id.textAccount);
        textSummary = (TextView) controlsView.findViewById(R.id.textSummary);
        buttonsView = controlsView.findViewById(R.id.rellayoutButtons);
        detailsView = controlsView.findViewById(R.id.rellayoutDetails);
        summaryView = controlsView.findViewById(R.id.rellayoutSummary);
        textAccount.setVisibility(showAccounts ? View.VISIBLE : View.GONE);

        // Each control disables itself after sending its request. Play/pause is re-enabled by
        // adjustControls or by a started, resumed or paused state. Next and previous are
        // re-enabled only by adjustControls.
        buttonPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendUIActionBroadcast(paused ? "RESUME_READING" : "PAUSE_READING");
                buttonPlayPause.setEnabled(false);
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While paused, next and previous only resume reading instead of changing the
                // mail.
                sendUIActionBroadcast(paused ? "RESUME_READING" : "READ_NEXT");
                buttonNext.setEnabled(false);

            }
        });

        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendUIActionBroadcast(paused ? "RESUME_READING" : "READ_PREVIOUS");
                buttonPrevious.setEnabled(false);
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When minimized, the close button shows the app icon and opens MainActivity
                // instead of stopping. NEW_TASK is required to start an activity from a service.
                if (!isMinimized) {
                    sendUIActionBroadcast("STOP_READING");
                } else {
                    Intent i = new Intent(getBaseContext(), MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });

        buttonMinimizeRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMinimized) {
                    restore();
                } else {
                    minimize();
                }
            }
        });

        buttonSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mute receives the new state before the flag itself flips.
                mute(!muted);
                muted = !muted;
                buttonSound.setImageResource(muted ? R.drawable.icon_sound_mute : R.drawable.icon_sound);
            }
        });

        textSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launches the launcher activity of the given package, then minimizes the panel.
                startApplication("com.google.android.gm");
                minimize();
                Toast.makeText(ReaderControlsService.this, R.string.toast_starting_gmail, Toast.LENGTH_SHORT).show();
            }
        });

        summaryView.setVisibility(showSummary ? View.VISIBLE : View.GONE);

        return controlsView;
    }

    private void mute(boolean mute) {
        if (mute) {
            // The current volume is kept so that unmuting and onDestroy can put it back.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {
            // With a saved reader volume of 0, unmuting picks half the maximum by integer division
            // (a maximum of 15 gives 7) and saves it. This also covers a panel that started muted,
            // where originalVolume is still -1. Otherwise the volume recorded at mute time is
            // restored.
            int lastReaderVolume = Settings.getIntPref("READER_VOLUME", 0, this);
            if (lastReaderVolume == 0) {
                int volume = Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                Settings.setIntPref("READER_VOLUME", volume, this);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            }
        }
    }

    private void minimize() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) controlsView.getLayoutParams();

        // A second minimize, e.g. for a call, keeps the x from before the first one.
        if (!isMinimized) {
            xBeforeMinimize = params.x;
        }
        // Setting x to the display width moves the panel toward the right edge, and the button row
        // and details are hidden below.
        params.x = metrics.widthPixels;
        windowManager.updateViewLayout(controlsView, params);

        buttonsView.setVisibility(View.GONE);
        detailsView.setVisibility(View.GONE);
        buttonMinimizeRestore.setImageResource(R.drawable.icon_restore);
        buttonClose.setImageResource(R.drawable.icon_mail_reader_small);

        isMinimized = true;
    }

    private void restore() {
        buttonsView.setVisibility(View.VISIBLE);
        detailsView.setVisibility(View.VISIBLE);
        buttonMinimizeRestore.setImageResource(R.drawable.icon_minimize);
        buttonClose.setImageResource(R.drawable.icon_close_window);
        // Reverses minimize and returns x to the value saved by the first minimize.
        isMinimized = false;

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) controlsView.getLayoutParams();
        params.x = xBeforeMinimize;
        windowManager.updateViewLayout(controlsView, params);
    }


    private void adjustControls(Intent intent) {
        // Missing extras fall back to no navigation, one mail and index 0, which takes the
        // single-mail branch below.
        canReadNext = intent.getBooleanExtra("READING_NEXT_POSSIBLE", false);
        canReadPrevious = intent.getBooleanExtra("READING_PREVIOUS_POSSIBLE", false);
        mailCount = intent.getIntExtra("READING_MAIL_COUNT", 1);
        readingIndex = intent.getIntExtra("READING_INDEX", 0);
        debugLog("got reading details, mail count: " + mailCount + ", index: " + readingIndex);
        debugLog("next possible? " + canReadNext + ", previous possible? " + canReadPrevious);

        // For more than one mail, the counter and navigation are shown; for a single mail they are
        // hidden. Previous is INVISIBLE so it keeps its space, while next is GONE.
        if (mailCount > 1) {
            counterText.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
            buttonPrevious.setVisibility(View.VISIBLE);
            buttonNext.setImageResource(canReadNext ? R.drawable.next : R.drawable.next_disabled);
            buttonPrevious.setImageResource(canReadPrevious ? R.drawable.previous : R.drawable.previous_disabled);
            buttonNext.setEnabled(canReadNext);
            buttonPrevious.setEnabled(canReadPrevious);
            // The counter shows the index before the count, so READING_INDEX 2 and
            // READING_MAIL_COUNT 5 give "2 / 5".
            setCounterText(mailCount, readingIndex);
        } else {
            counterText.setVisibility(View.GONE);
            buttonNext.setVisibility(View.GONE);
            buttonPrevious.setVisibility(View.INVISIBLE);
        }

        // Play/pause follows the local paused flag and is re-enabled here, undoing the disable
        // from its click.
        buttonPlayPause.setImageResource(paused ? R.drawable.play : R.drawable.pause);
        buttonPlayPause.setEnabled(true);

        // Sender, subject, summary and account change only when the intent carries a MAIL_ENTRY.
        // Otherwise the previous mail's texts stay on the panel.
        if (intent.hasExtra("MAIL_ENTRY")) {
            currentEntry = (MailEntry) intent.getSerializableExtra("MAIL_ENTRY");
            textSender.setText(currentEntry.getFromName());
            textSubject.setText(currentEntry.getSubject());
            textSummary.setText(currentEntry.getSummary() + "...");
            if (showAccounts) {
                textAccount.setText(currentEntry.getShortAccountString());
            }
            debugLog("currentEntry url:" + currentEntry.getMailUrl());
        }
    }

    private void setCounterText(int count, int index) {
        counterText.setText(index + " / " + count);
    }

    protected void sendUIActionBroadcast(String action) {
        // The action name, such as "READ_NEXT", becomes a boolean extra set to true on one
        // UI_ACTION intent. setPackage limits delivery to this app.
        Intent broadcastIntent = new Intent("com.ixrino.email.reader.UI_ACTION");
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra(action, true);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        debugLog("onDestroy!");
        // finishing is set first so that touch moves stop updating the window before it is
        // removed.
        finishing = true;
        unregisterReceiver(readerStateReceiver);
        if (controlsView != null) {
            windowManager.removeView(controlsView);
        }
        // The volume is restored only if the panel is still muted and a real volume was recorded,
        // and it is then saved as the reader volume.
        if (originalVolume > 0 && muted) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            Settings.setIntPref("READER_VOLUME", originalVolume, this);
        }
        super.onDestroy();
    }

    @Override
    public void onReceiveIntent(Intent intent) {
        // Extras are checked in order and the first match wins. Finished only clears paused.
        // Started or resumed shows pause, and paused shows play. A paused state with CALL_ACTIVE
        // also minimizes the panel. READING_DETAILS is handled through adjustControls, like an
        // intent passed to onStartCommand.
        if (intent != null && intent.getAction().equals("com.ixrino.email.reader.READING_STATE")) {
            if (intent.hasExtra("READING_STATE_FINISHED")) {
                paused = false;
            } else if (intent.hasExtra("READING_STATE_STARTED") || intent.hasExtra("READING_STATE_RESUMED")) {
                buttonPlayPause.setImageResource(R.drawable.pause);
                buttonPlayPause.setEnabled(true);
                paused = false;
            } else if (intent.hasExtra("READING_STATE_PAUSED")) {
                buttonPlayPause.setImageResource(R.drawable.play);
                buttonPlayPause.setEnabled(true);
                paused = true;
                if (intent.hasExtra("CALL_ACTIVE")) {
                    minimize();
                }
            } else if (intent.hasExtra("READING_DETAILS")) {
                adjustControls(intent);
            }
        }
    }

    public void startApplication(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // Scans launcher activities for the first one whose package matches
            // case-insensitively. If none matches, nothing happens; only an exception shows the
            // can't-find toast.
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo ri : resInfo) {
                if (ri.activityInfo.packageName.equalsIgnoreCase(packageName)) {
                    launchApp(ri.activityInfo.packageName, ri.activityInfo.name);
                    return;
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_cant_find_app, Toast.LENGTH_LONG).show();
        }
    }

    private void launchApp(String pName, String activityName) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setComponent(new ComponentName(pName, activityName));
        // NEW_TASK is required when starting an activity from a service context. SINGLE_TOP reuses
        // that activity instead of stacking a second copy when it is already on top.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    private void debugLog(String message) {
        if (C.debugMode) {
            Log.d(LOG_TAG, message);
        }
    }

    private void errorLog(Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
    }
}

/*
 * Shows a draggable panel of reading controls that floats over other apps and keeps it in step
 * with the reading side through broadcasts. Reading-state broadcasts and start intents carry the
 * reader's state and the mail details, and the service updates the buttons, the counter and the
 * text fields from them. Each button tap sends a UI_ACTION broadcast whose extra name is the
 * requested action. The shared paused flag decides what the play, next and previous buttons ask
 * for, and isMinimized decides what the close button does. The panel's position is saved in
 * preferences whenever a drag ends.
 */
package com.ixrino.email.reader.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.activity.MainActivity;
import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.data.MailEntry;
import com.ixrino.email.reader.listener.IntentReceiver;
import com.ixrino.email.reader.util.ReaderUtils;

public class ReaderControlsServiceCompat extends Service implements IntentReceiver.OnIntentReceiver {
    private static final String LOG_TAG = "ReaderControlsService";
    public static final int JOB_ID = 108108108;

    /**
     * Mirrors the pause state the reader last reported; the button handlers read it to choose
     * between resuming and their own action.
     */
    private boolean paused = false;
    private boolean muted = false;
    /**
     * showAccounts and showSummary must be set before getControlView runs, because it applies them
     * to view visibility. finishing stops drag updates once onDestroy has begun.
     */
    private boolean showSummary = true, canReadNext = false, canReadPrevious = false, finishing = false, showAccounts = false;
    private ImageButton buttonPlayPause, buttonNext, buttonPrevious, buttonClose, buttonMinimizeRestore, buttonSound;
    private TextView textSender, textSubject, textAccount, textSummary, counterText;
    private MailEntry currentEntry;
    private View buttonsView, detailsView, summaryView;
    private IntentReceiver readerStateReceiver;
    private WindowManager windowManager;

    private View controlsView;
    /**
     * originalVolume stays -1 until mute(true) saves a real volume; onDestroy only restores a
     * value above zero.
     */
    private int xBeforeMinimize, mailCount = 1, readingIndex = 1, originalVolume = -1;
    private AudioManager audioManager;
    private boolean isMinimized = false;

    /**
     * Order matters here: the preference flags are read before getControlView uses them,
     * windowManager is needed by getViewLayoutParams, and buttonSound only exists after the view
     * is inflated.
     */
    public void onCreate() {
        debugLog("onCreate!");
        super.onCreate();
        readerStateReceiver = new IntentReceiver(this);
        IntentFilter readerStateFilter = new IntentFilter("com.ixrino.email.reader.READING_STATE");
        // From Android 13 a runtime receiver must declare whether it is exported; NOT_EXPORTED
        // limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(readerStateReceiver, readerStateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(readerStateReceiver, readerStateFilter);
        }
        showAccounts = ReaderUtils.getAccounts(this).length > 1;
        showSummary = Settings.getBooleanPref("SHOW_SUMMARY_IN_CONTROL_PANEL", true, this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        controlsView = getControlView();

        LayoutParams viewParams = getViewLayoutParams();
        prepareView(controlsView, viewParams);
        windowManager.addView(controlsView, viewParams);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A stored reader volume of 0 only sets the muted icon and flag here; the stream volume
        // itself is not touched.
        if(Settings.getIntPref("READER_VOLUME", 0, this) == 0) {
            buttonSound.setImageResource(R.drawable.icon_sound_mute);
            muted = true;
        }
    }

    /**
     * The intent can be null when the system restarts the service, in which case the controls keep
     * their current state.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        debugLog("onStartCommand");
        if(intent != null) adjustControls(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the overlay window parameters and starts from the last saved position. Example: on a
     * 1080x1920 display the default x is 1080/5 = 216 and the default y is 1920 - 1920/3.5 ≈
     * 1371.43, which the int cast turns into 1371.
     */
    private LayoutParams getViewLayoutParams() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        LayoutParams viewParams;

        int layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;

        // From Android 8 an overlay window must use TYPE_APPLICATION_OVERLAY; older versions fall
        // back to TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, while the panel still
        // receives touches.
        viewParams = new LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        float defaultX = (displayMetrics.widthPixels / 5.0f),
                defaultY = (displayMetrics.heightPixels - (displayMetrics.heightPixels / 3.5f));
        // With TOP|LEFT gravity, x and y are offsets from the top-left corner, and both the drag
        // arithmetic and minimize depend on that.
        viewParams.gravity = Gravity.TOP | Gravity.LEFT;
        viewParams.x = (int) Settings.getFloatPref("CONTROL_PANEL_LASTPOS_X", defaultX, getBaseContext());
        viewParams.y = (int) Settings.getFloatPref("CONTROL_PANEL_LASTPOS_Y", defaultY, getBaseContext());
        return viewParams;
    }

    /**
     * Changes the same params object that was passed to addView, so each move only needs
     * updateViewLayout.
     */
    private void prepareView(final View view, final LayoutParams params) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    // Saves the position when the finger lifts, so the next onCreate reopens the
                    // panel where it was left.
                    case MotionEvent.ACTION_UP:
                        Settings.setFloatPref("CONTROL_PANEL_LASTPOS_X", params.x, getBaseContext());
                        Settings.setFloatPref("CONTROL_PANEL_LASTPOS_Y", params.y, getBaseContext());
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example: with the panel at x=200 and the finger going from raw x 500 to
                        // 560, the new x is 200 + 60 = 260.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        // Skips the layout update once onDestroy has set finishing, because the
                        // view is being removed.
                        if(!finishing) windowManager.updateViewLayout(view, params);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Inflates the panel, stores every child view in a field and attaches the click handlers. It
     * also assigns controlsView directly, and minimize and restore read its layout params.
     */
    private View getControlView() {
        controlsView = LayoutInflater.from(getBaseContext()).inflate(R.layout.reader_controls, null);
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

        // The button stays disabled until a reading-state broadcast or adjustControls turns it
        // back on, which stops repeated taps from sending the request again.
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
                // While paused, next sends RESUME_READING rather than READ_NEXT. The button stays
                // disabled until adjustControls sets it from canReadNext again.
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
                // When the panel is minimized this button shows the app icon and opens
                // MainActivity. NEW_TASK is needed to start an activity from a service context.
                if(!isMinimized) {
                    sendUIActionBroadcast("STOP_READING");
                } else {
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        buttonMinimizeRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isMinimized) {
                    restore();
                } else {
                    minimize();
                }
            }
        });
        buttonSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mute gets the new state before the flag flips, so it acts on the value the user
                // is switching to.
                mute(!muted);
                muted = !muted;
                buttonSound.setImageResource(muted ? R.drawable.icon_sound_mute : R.drawable.icon_sound);
            }
        });
        textSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Gmail's launcher activity, then shrinks the panel out of its way.
                startApplication("com.google.android.gm");
                minimize();
                // The toast appears whether or not startApplication found a matching launcher
                // activity.
                Toast.makeText(ReaderControlsServiceCompat.this, R.string.toast_starting_gmail, Toast.LENGTH_SHORT).show();
            }
        });
        summaryView.setVisibility(showSummary ? View.VISIBLE : View.GONE);

        return controlsView;
    }

    /**
     * Muting saves the current music-stream volume and then sets it to 0. Unmuting with a stored
     * volume of 0 uses half the maximum (with a max of 15, integer division gives 7) and stores
     * that value; otherwise it puts originalVolume back. A flags value of 0 shows no system volume
     * UI.
     */
    private void mute(boolean mute) {
        if(mute) {
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {
            if(Settings.getIntPref("READER_VOLUME", 0, this) == 0) {
                int volume = Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                Settings.setIntPref("READER_VOLUME", volume, this);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            }
        }
    }

    private void minimize() {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        LayoutParams params = (LayoutParams)controlsView.getLayoutParams();
        // Remembered only here, and not while already minimized; restore() puts it back.
        if(!isMinimized) xBeforeMinimize = params.x;
        // Setting x to the full display width pushes the collapsed panel to the right edge, while
        // y stays where it is.
        params.x = dm.widthPixels;
        windowManager.updateViewLayout(controlsView, params);
        buttonsView.setVisibility(View.GONE);
        detailsView.setVisibility(View.GONE);
        buttonMinimizeRestore.setImageResource(R.drawable.icon_restore);
        buttonClose.setImageResource(R.drawable.icon_mail_reader_small);
        isMinimized  = true;
    }

    /**
     * Undoes minimize and resets x to the saved value, so any horizontal drag made while minimized
     * is dropped but a vertical drag is kept.
     */
    private void restore() {
        buttonsView.setVisibility(View.VISIBLE);
        detailsView.setVisibility(View.VISIBLE);
        buttonMinimizeRestore.setImageResource(R.drawable.icon_minimize);
        buttonClose.setImageResource(R.drawable.icon_close_window);
        isMinimized  = false;
        LayoutParams params = (LayoutParams)controlsView.getLayoutParams();
        params.x = xBeforeMinimize;
        windowManager.updateViewLayout(controlsView, params);
    }

    /**
     * Reads the reading details from an intent, with defaults of count 1, index 0 and both
     * directions off. Example: count 3, index 2 and both directions allowed show "2 / 3" with next
     * and previous enabled.
     */
    private void adjustControls(Intent intent) {
        canReadNext = intent.getBooleanExtra("READING_NEXT_POSSIBLE", false);
        canReadPrevious = intent.getBooleanExtra("READING_PREVIOUS_POSSIBLE", false);
        mailCount = intent.getIntExtra("READING_MAIL_COUNT", 1);
        readingIndex = intent.getIntExtra("READING_INDEX", 0);
        debugLog("got reading details, mail count: "+mailCount+", index: "+readingIndex);
        debugLog("next possible? "+canReadNext+", previous possible? "+canReadPrevious);
        if(mailCount > 1) {
            counterText.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
            buttonPrevious.setVisibility(View.VISIBLE);
            buttonNext.setImageResource(canReadNext ? R.drawable.next : R.drawable.next_disabled);
            buttonPrevious.setImageResource(canReadPrevious ? R.drawable.previous : R.drawable.previous_disabled);
            buttonNext.setEnabled(canReadNext);
            buttonPrevious.setEnabled(canReadPrevious);
            setCounterText(mailCount, readingIndex);
        } else {
            // Single mail: next is GONE, previous is INVISIBLE and so still takes its space.
            counterText.setVisibility(View.GONE);
            buttonNext.setVisibility(View.GONE);
            buttonPrevious.setVisibility(View.INVISIBLE);
        }
        // The play button is re-enabled here in every case, which ends the disabled state set by
        // its click handler.
        buttonPlayPause.setImageResource(paused ? R.drawable.play : R.drawable.pause);
        buttonPlayPause.setEnabled(true);
        // The mail extra is optional; when it is absent, the sender, subject and summary from the
        // previous entry stay on screen.
        if(intent.hasExtra("MAIL_ENTRY")) {
            currentEntry = (MailEntry) intent.getSerializableExtra("MAIL_ENTRY");
            textSender.setText(currentEntry.getFromName());
            textSubject.setText(currentEntry.getSubject());
            textSummary.setText(currentEntry.getSummary() + "...");
            if(showAccounts) textAccount.setText(currentEntry.getShortAccountString());
            debugLog("currentEntry url:"+currentEntry.getMailUrl());
        }
    }

    /**
     * Produces "index / count", for example "2 / 3".
     */
    private void setCounterText(int mailCount, int readingIndex) {
        counterText.setText(readingIndex+ " / "+mailCount);
    }

    /**
     * The action goes in as a boolean extra name, not as the intent action; setPackage limits
     * delivery to receivers in this app.
     */
    protected void sendUIActionBroadcast(String action) {
        Intent broadcastIntent = new Intent("com.ixrino.email.reader.UI_ACTION");
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra(action, true);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        debugLog("onDestroy!");
        // finishing is set before the view is removed, so a drag still in progress cannot update a
        // detached view.
        finishing = true;
        unregisterReceiver(readerStateReceiver);
        if(controlsView != null) windowManager.removeView(controlsView);
        // The saved volume is written back only if one above zero was saved and the panel is still
        // muted. It is also stored as the reader volume, so a later start does not begin muted.
        if(originalVolume > 0 && muted) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            Settings.setIntPref("READER_VOLUME", originalVolume, this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onReceiveIntent(Intent intent) {
        if(intent != null && intent.getAction().equals("com.ixrino.email.reader.READING_STATE")) {
            if(intent.hasExtra("READING_STATE_FINISHED")) {
                paused = false;
            } else if(intent.hasExtra("READING_STATE_STARTED") || intent.hasExtra("READING_STATE_RESUMED")) {
                buttonPlayPause.setImageResource(R.drawable.pause);
                buttonPlayPause.setEnabled(true);
                paused = false;
            } else if(intent.hasExtra("READING_STATE_PAUSED")) {
                buttonPlayPause.setImageResource(R.drawable.play);
                buttonPlayPause.setEnabled(true);
                paused = true;
                if(intent.hasExtra("CALL_ACTIVE")) minimize();
            } else if(intent.hasExtra("READING_DETAILS")) {
                adjustControls(intent);
            }
        }
    }

    /**
     * Searches every launcher activity for a case-insensitive package match and starts the first
     * one found. If nothing matches it returns without notice, and any exception shows a toast.
     */
    public void  startApplication(String pack) {
        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);
            for (ResolveInfo info : pkgAppsList) {
                if(info.activityInfo.packageName.equalsIgnoreCase(pack)) {
                    launchApp(info.activityInfo.packageName, info.activityInfo.name);
                    return;
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_cant_find_app, Toast.LENGTH_LONG).show();
        }
    }

    private void launchApp(String packageName, String name) {
        // Targets the exact component. NEW_TASK is required because the service has no activity
        // task, and SINGLE_TOP reuses the activity if it is already on top.
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(new ComponentName(packageName, name));
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launchIntent);
    }

    private void debugLog(String text) {
        // Writes only when C.debugMode is true.
        if(C.debugMode) Log.d(ReaderControlsServiceCompat.LOG_TAG, text);
    }

    private void errorLog(Exception e) {
        // Logs at error level with the exception's message and its stack trace.
        Log.e(ReaderControlsServiceCompat.LOG_TAG, e.getMessage(), e);
    }

}

/*
 * Wraps Android's TextToSpeech as a singleton that reads a list of mails aloud one after another.
 * init creates the engine asynchronously, and onInit reports the result by broadcast and speaks
 * any text parked before the engine was ready. processMails starts a reading session by speaking
 * an intro and the first mail; onUtteranceCompleted then advances readingIdx, and continueReading
 * speaks each following mail until the list runs out. The paused, stopped and
 * stopSpeakingRequested flags decide whether a finished utterance moves on. While reading, the
 * media stream is set to the reader volume, and returnVolumeSetting restores it.
 */
package com.ixrino.email.reader.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.Engine;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.R;
import com.ixrino.email.reader.activity.Settings;
import com.ixrino.email.reader.data.Emails;
import com.ixrino.email.reader.data.MailEntry;
import com.ixrino.email.reader.data.ReplaceStrings;
import com.ixrino.email.reader.data.ReplaceStrings.StringCouple;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Talker implements OnInitListener, OnUtteranceCompletedListener{

	/**
	 * Limits how many times onInit re-creates the engine when it finds tts null.
	 */
	private final int MAX_INIT_TRIES = 3;
	
	private static final String LOG_TAG = "Talker";
	/**
	 * Mail speech uses this id; any other id is reported in a READING_SPEECH_FINISHED broadcast
	 * when its utterance completes.
	 */
	private static final int DEFAULT_UTTERANCE_ID = 108;
	
	private static Talker talker;
	private TextToSpeech tts;
	/**
	 * Level applied to the media stream while reading; returnVolumeSetting compares against it to
	 * detect a user change.
	 */
	private static int readerVolume;
	/**
	 * Media volume captured by processMails just before setReadingVolume, so that it can be
	 * restored afterwards.
	 */
	private static int volumeBeforeReading;
	
	private static AudioManager audioManager;
	private Context context;
	private Locale ttsLocale;
	
	private boolean initialized = false;
	/** True from setReadingVolume until returnVolumeSetting puts the volume back. */
	private boolean readingVolumeSet = false;
	
	private boolean waitingToSpeak = false;
	private boolean paused = false;
	/**
	 * Set whenever tts.stop is called on purpose, so the next onUtteranceCompleted does not
	 * advance readingIdx; onUtteranceCompleted clears it.
	 */
	private boolean stopSpeakingRequested = false;
	private boolean stopped = false;
	/** if both paused and stopped is false -> the speech finished and the waiting text is now spoken (if not null)*/
	private String waitingSpeech = "";
	private int waitingSpeechCode = 0;
	private String currentSpeech = "";
	
	/**
	 * -1 means no mail is being read; 0..size-1 points into currentMails.
	 */
	private int readingIdx = -1;
	
	private List<MailEntry> currentMails;
	private boolean isLangSupported;
	private int addedAccountsCount;
	private String currentLang;
	
	/** number of failed init attempts */	
	private int initFailsCount = 0;
	
	/**
	 * Account of the last mail spoken; continueReading names the account only when the next mail's
	 * account differs from it.
	 */
	private String lastAccount = "";
	private String currentAccount = "";
	
	private float pitch;
	private float speed;
	
	
	/**
	 * Returns null until one of the context-taking overloads has created the instance.
	 */
	public static Talker getInstance(){
		return talker;
	}
	
	public static Talker getInstance(Context context){
		return getInstance(context, false);
	}
	
	public static Talker getInstanceAndInitialize(Context context){
		return getInstance(context, true);
	}
	
	/**
	 * The context is stored only when the singleton is first created; later context arguments are
	 * ignored. An engine that exists, ready or still starting, is kept.
	 */
	private static Talker getInstance(Context context, boolean initializeIfNotReady){
		if(talker == null){
			talker = new Talker();
			talker.context = context;
		}
		if(initializeIfNotReady && talker.tts == null){
			talker.init();
		}
		return talker;
	}
		
	/**
	 * Gives a fresh engine; initialized stays false until the new engine's onInit reports SUCCESS.
	 */
	public void requestInit(){
		release();
		init();
	}
	
	private void init(){
		debugLog("* talker init");
		// The constructor starts the engine asynchronously and later calls onInit on this object.
		tts = new TextToSpeech(context, this);
		debugLog("tts: " + tts);
		if(tts != null)
			tts.setOnUtteranceCompletedListener(this);
		// audioManager is static and is set here, so processMails and the volume methods need init
		// to have run first.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public void release(){
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		tts = null;
		initialized = false;
		debugLog("TTS engine stopped and shut down");
	}
	
	public void onInit(int status) {
		debugLog("on init listener, status: " + status);
		Intent intent = new Intent("com.ixrino.email.reader.ACTION_TTS_INIT");
		// Retries up to MAX_INIT_TRIES: with counts 0, 1 and 2 it re-inits, and the next null
		// result shows a toast, resets the count and broadcasts an intent with no extras, because
		// addEngineInfo needs a non-null tts.
		if(tts == null){
			if(initFailsCount < MAX_INIT_TRIES){
				initFailsCount++;
				init();
			}else{
				Toast.makeText(context, "TTS init error", Toast.LENGTH_LONG).show();					
				addEngineInfo(intent);
				context.sendBroadcast(new Intent(intent));
				initFailsCount = 0;
			}
			return;
		}				
		switch (status) {
		case TextToSpeech.ERROR:
			Toast.makeText(context, "TTS init error", Toast.LENGTH_LONG).show();
			// addEngineInfo runs before release because it queries the engine list on tts, which
			// release sets to null.
			addEngineInfo(intent);
			release();
			break;
		case TextToSpeech.SUCCESS:
			int languageSetResult = 0;
			ttsLocale = tts.getLanguage();
			// If the engine reports no language, the device default is set, but ttsLocale stays
			// null, so TTS_LANGUAGE_CODE is "" and getEngineLocale falls back to the default.
			if(ttsLocale == null){
				debugLog("tts language is null, setting " + Locale.getDefault());
				languageSetResult = tts.setLanguage(Locale.getDefault());
				debugLog("result: " + languageSetResult);
			}
			initialized = true;
			intent.putExtra("TTS_LANGUAGE_CODE", ttsLocale != null ? ttsLocale.getLanguage() : "");
			intent.putExtra("TTS_LANGUAGE_SET_RESULT", languageSetResult);
			// Speaks the text that speak parked before initialization finished.
			if (waitingToSpeak && !TextUtils.isEmpty(waitingSpeech))
				speak(waitingSpeech, waitingSpeechCode);
			break;
		}
		debugLog("talker sends broadcast >>> " + (initialized ? "Initialized" : "Problem"));
		intent.putExtra("TTS_ENGINE_INIT_RESULT", initialized);
		// Sent for both outcomes; TTS_ENGINE_INIT_RESULT is false after ERROR, because release
		// cleared initialized.
		context.sendBroadcast(new Intent(intent));
	}

	/** Set utterance id to DEFAULT_UTTERANCE_ID */
	public void speak(String speechContent){
		speak(speechContent, DEFAULT_UTTERANCE_ID);
	}
	
	public void speak(String speechContent, int callingActivityRequestCode){
		debugLog("-> speak, request code:" + callingActivityRequestCode);
		// Speech asked for before init is parked, and onInit speaks it on success; only the latest
		// text and code are kept, and an engine still starting is waited for.
		if(!initialized){
			debugLog("talker not initialized! running init()");
			if(tts == null) init();
			waitingToSpeak = true;
			waitingSpeech = speechContent;
			waitingSpeechCode = callingActivityRequestCode;
			return;
		}		
		// Text replacements apply only when premium features are available.
		if(ReaderUtils.premiumFeaturesAvailable(context)){
			// replace texts to speak
			speechContent = applyReplacements(speechContent);
		}
		debugLog("speak: setting params");
		// Pitch and speed are read from string preferences on every call, so a settings change
		// takes effect with the next utterance; "1.0" is the normal value.
		pitch = Float.parseFloat(Settings.getStringPref("SPEECH_PITCH", "1.0", context));
		speed = Float.parseFloat(Settings.getStringPref("SPEECH_SPEED", "1.0", context));
		try {
			currentSpeech = speechContent;
			HashMap<String, String> params = new HashMap<String, String>(1);
			// The utterance id carries the request code back into onUtteranceCompleted.
			params.put(Engine.KEY_PARAM_UTTERANCE_ID, Integer.toString(callingActivityRequestCode));			
			tts.setPitch(pitch);
			tts.setSpeechRate(speed);				
			debugLog("speak: params set. requestCode is: " + callingActivityRequestCode);
			debugLog("speaking starts NOW : " + speechContent);
			// QUEUE_FLUSH drops whatever the engine is speaking or has queued, so only this text
			// remains.
			tts.speak(speechContent, TextToSpeech.QUEUE_FLUSH, params);
		} catch (Exception e) {
			Toast.makeText(context, "cannot speak.." + e.getMessage(), Toast.LENGTH_LONG).show();
			returnVolumeSetting();				
		}
		// Runs even when speaking threw, so the last text is saved and the parked speech is
		// cleared in both cases.
		Settings.setStringPref("LAST_READING_TEXT", speechContent, context);
		waitingToSpeak = false;
		waitingSpeech = "";
		waitingSpeechCode = 0;
	}
	
	private String applyReplacements(String startingText){
		String result = startingText;
		ReplaceStrings rs = ReaderUtils.getReplaceStrings(context);
		if(rs != null && rs.hasReplacements()){
			for(StringCouple sc : rs.getReplaceStrings()){
				// Each original is replaced as plain text; couples apply in list order, so later ones
				// see earlier results.
				result = result.replace(sc.getOriginal(), sc.getReplacement());
			}
		}else{
			debugLog("replacements are empty.");
		}
		return result;
	}

	/**
	 * True only while paused with mails still in the list; stopReading clears the list, so after a
	 * stop this returns false.
	 */
	public boolean canResume(){
		boolean result = false;
		if(paused && currentMails != null && !currentMails.isEmpty()){
			result = true;
		}
		return result;
	}
	/** 
	 * Stops speaking and reading and resets the reading index. Clears mail list.
	 */
	public void stopReading(){
		paused = false;
		stopped = true;
		readingIdx = -1;
		if(currentMails != null) currentMails.clear();
		if(tts != null && tts.isSpeaking()) tts.stop();
		sendReadingStateBroadcast("READING_STATE_STOPPED");
		returnVolumeSetting();
	}
	
	public void processMails(Emails emails){
		processMails(emails, 0);
	}
	
	public void processMails(Emails emails, int blockedMailsCount){
		if(emails == null || emails.areEmpty()){
			Log.e(LOG_TAG, "Error creating mail speech. Items empty.");
		}else{
			List<MailEntry> mails = emails.getMails();
			// Stopping an ongoing utterance sets the flag, so its completion callback does not
			// advance the new session's index.
			stopSpeakingRequested = tts != null && tts.isSpeaking();
			if(stopSpeakingRequested) tts.stop();
			paused = false;
			stopped = false;
			currentLang = getCurrentLang();
			currentMails = mails;
			isLangSupported = Utils.isLanguageSupported(currentLang);
			addedAccountsCount = ReaderUtils.getAccounts(context).length;
			// Captured before setReadingVolume changes the stream, so returnVolumeSetting can put
			// it back.
			volumeBeforeReading = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			setReadingVolume();
			checkTTSLangChange(context); 
			StringBuffer sb = new StringBuffer();
			// For three mails this gives "3 " plus the plural string and ". "; for one mail it
			// gives only the singular string and ". ".
			sb.append((currentMails.size() > 1) ? currentMails.size() + " " + context.getString(R.string.reading_new_emails) 
					: context.getString(R.string.reading_new_email)).append(". ");
			if(blockedMailsCount > 0){
				sb.append(String.format(context.getString(R.string.reading_skipped_blacklisted), blockedMailsCount) + ". ");
			}			
			// The account is named only when more than one account is configured.
			if(addedAccountsCount > 1){
				sb.append(getAccountSpeech(currentMails.get(0).getAccount(), isLangSupported));
			}
			
			readingIdx = 0;
			// Seeds lastAccount so that the second mail names its account only if it differs from
			// the first mail's account.
			lastAccount = currentMails.get(0).getAccount();
			speak(sb.append(getMailSpeech(currentMails.get(readingIdx), currentLang)).toString());			
			Intent i = new Intent("com.ixrino.email.reader.READING_STATE");
			i.replaceExtras(getReadingDetailsIntent().getExtras());
			i.putExtra("READING_STATE_STARTED", true);
			sendReadingStateBroadcast(i);
		}
	}
	
	public void readNext(){
		// Moving past the last mail ends the session through stopReading.
		if(currentMails != null && readingIdx < currentMails.size()-1){
			paused = false;
			stopSpeakingOnRequest();
			readingIdx++;
			continueReading(readingIdx);
		}else{
			stopReading();			
		}		
	}
	
	public void readPrevious(){
		if(readingIdx > 0){
			paused = false;
			stopSpeakingOnRequest();
			readingIdx--;
			continueReading(readingIdx);
		}
	}
	
	/**
	 * The flag is set even when nothing is speaking, so the next completion of any utterance will
	 * not advance the index.
	 */
	private void stopSpeakingOnRequest(){
		stopSpeakingRequested = true;
		if (tts != null && tts.isSpeaking()){ 
			tts.stop();
		}
	}
	private boolean continueReading(){
		return continueReading(readingIdx);
	}
	/**
	 * 
	 * @param readingIdx
	 * @return true if speaking started, false if else.
	 */
	private boolean continueReading(int readingIdx){
		debugLog("-> continueReading");
		debugLog("reading index:" + readingIdx);
		debugLog("currentMails size: " + (currentMails != null ? currentMails.size()+"" : "-"));
		debugLog("paused / stopped : " + paused + " / " + stopped);
		// Speaks only with an index inside the list and while neither paused nor stopped;
		// otherwise it reports FINISHED.
		if(currentMails != null && readingIdx < currentMails.size() 
				&& readingIdx > -1 && !paused && !stopped){
			currentAccount = currentMails.get(readingIdx).getAccount();
			int current = readingIdx;
			// The account name is added only when the account differs from the one last spoken;
			// processMails sets lastAccount to the first mail's account.
			if(!TextUtils.isEmpty(lastAccount) && !lastAccount.equals(currentAccount)){
				// account change in queue...add "account name" to mail speech 
				speak(getAccountSpeech(currentAccount, isLangSupported) + " " + 
						getMailSpeech(currentMails.get(readingIdx), currentLang));
			}else{
				speak(getMailSpeech(currentMails.get(readingIdx), currentLang));
			}
			lastAccount = currentMails.get(current).getAccount();
			sendReadingStateBroadcast(getReadingDetailsIntent());
			return true;
		}else{
			debugLog("continue reading not available. finishing.");
			// Reached when the index has run past the end, for example index 2 of two mails, or
			// when paused or stopped.
			sendReadingStateBroadcast("READING_STATE_FINISHED");
			returnVolumeSetting();
			return false;
		}
	}
	
	public void pauseReading(){
		pauseReading(false);
	}
	
	public void pauseReading(boolean pausedDueToCall){
		paused = true;
		stopSpeakingRequested = true;
		if (tts != null && tts.isSpeaking()){ 
			tts.stop();
		}		
		// The CALL_ACTIVE extra tells receivers that the pause came from a phone call.
		sendReadingStateBroadcast(pausedDueToCall ? new String[] {"READING_STATE_PAUSED", "CALL_ACTIVE"}
				: new String[] {"READING_STATE_PAUSED"});
		returnVolumeSetting();
	}
	
	public void resumeReading(){
		paused = false;
		stopSpeakingRequested = false;
		// Volume is raised again only if speech actually restarted; on failure returnVolumeSetting
		// does nothing, because the pause already restored the volume.
		if(continueReading()){
			setReadingVolume();
			sendReadingStateBroadcast("READING_STATE_RESUMED");
		}
	}
	
	/**
	 * Each string becomes a boolean extra set to true; unlike the Intent overload, this one sets
	 * no target package.
	 */
	private void sendReadingStateBroadcast(String... extras){
		if(extras != null && extras.length > 0){
			Intent i = new Intent("com.ixrino.email.reader.READING_STATE");
			for(String extra : extras){
				i.putExtra(extra, true);
			}		
			context.sendBroadcast(i);
		}
	}
	
	private void sendSpeechCompletedBroadcast(int requestCode){
		Intent i = new Intent("com.ixrino.email.reader.READING_STATE");
		i.putExtra("READING_SPEECH_FINISHED", requestCode);
		context.sendBroadcast(i);
	}	
	
	/**
	 * setPackage limits delivery to receivers in this app.
	 */
	private void sendReadingStateBroadcast(Intent intent){
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
	
	/**
	 * READING_INDEX is 1-based, and currentMails must be non-null; for example, readingIdx 0 of 3
	 * gives index 1, next possible true and previous possible false.
	 */
	private Intent getReadingDetailsIntent(){
		Intent i = new Intent("com.ixrino.email.reader.READING_STATE");
		i.putExtra("READING_DETAILS", true);
		i.putExtra("READING_NEXT_POSSIBLE", readingIdx < currentMails.size()-1);
		i.putExtra("READING_PREVIOUS_POSSIBLE", readingIdx > 0);
		i.putExtra("READING_MAIL_COUNT", currentMails.size());
		i.putExtra("READING_INDEX", readingIdx+1);
		if(readingIdx >= 0 && readingIdx < currentMails.size()){
			i.putExtra("MAIL_ENTRY", currentMails.get(readingIdx));
		}
		return i;
	}
	
	public void onUtteranceCompleted(String utteranceId) {
		debugLog("-> onUtteranceCompleted, id:" + utteranceId);
		debugLog("Talker is talking: " + isReading());
		// Every id set by speak is an integer string, so parsing it here recovers the request
		// code.
		int requestCode = Integer.parseInt(utteranceId);
		if(requestCode != DEFAULT_UTTERANCE_ID){
			// not regular email text speech finished
			sendSpeechCompletedBroadcast(requestCode);
		}
		if(!paused && !stopped){
			// With the index still in range, the next mail is spoken unless a deliberate stop
			// caused this completion; in that case the index stays put and the flag is cleared.
			if(currentMails != null && readingIdx < currentMails.size()){
				if(tts.isSpeaking()) tts.stop();
				if(!stopSpeakingRequested){
					readingIdx++;
					continueReading(readingIdx);
				}
				stopSpeakingRequested = false;
			}else{
				// speak clears waitingSpeech whenever it gets past the init check, so text here
				// can only be text parked before initialization.
				if(!TextUtils.isEmpty(waitingSpeech)){
					speak(waitingSpeech, waitingSpeechCode);
					currentSpeech = waitingSpeech;
				}else{
					currentSpeech = "";
				}
			}
		}
		
	}
	
	public boolean isReading(){
		return tts != null ? tts.isSpeaking() : false;
	}
	
	/**
	 * Returns the language code of the engine locale, or of the device default if the engine has
	 * none, for example "en".
	 */
	public static String getCurrentLang(){		
		return (getEngineLocale() != null ? getEngineLocale() : Locale.getDefault()).getLanguage();
	}
	
	public static Locale getEngineLocale(){
		return (talker != null && talker.ttsLocale != null) ? talker.ttsLocale : Locale.getDefault();
	}
	
	public String getCurrentSpeech(){
		return currentSpeech;
	}
	
	/** 
	 * builds mail text that will be spoken - with all the mail entries that exist in the given list.
	 * This will include the mentioning of the mail account the mail belongs too (name part before '@' sign)
	 * if more than one account exists. 
	 * 
	 * @param addedAccounts 
	 * @param mailList the list of mails to create speech from
	 * @param c - context
	 * @return a string with all the mail entries of the passed list.
	 */
	public String getMailTextToSpeak(String[] addedAccounts, List<MailEntry> mailList, Context c){
		// Builds the whole list in one string without touching the reading session; with several
		// accounts, the mails a@x, a@x, b@y get "a" before the first and "b" before the third.
		if(mailList == null || mailList.size() == 0 || c == null){
			Log.e(LOG_TAG, "Error creating mail speech. Items empty or context null.");
			return "";
		}
		String appLang = getCurrentLang(),
		lastAccountName = "", accountName = "";
		boolean langSupported = Utils.isLanguageSupported(appLang);
		StringBuffer sb = new StringBuffer();
		checkTTSLangChange(c);
		
		sb.append(((mailList.size() > 1) ? mailList.size() + " " + c.getString(R.string.reading_new_emails) 
				: c.getString(R.string.reading_new_email)) + ". ");
		
		boolean readDate = Settings.getBooleanPref("READ_DATE", false, c);
		boolean readSender = Settings.getBooleanPref("READ_SENDER", true, c);
		boolean readSummary = Settings.getBooleanPref("READ_SUMMARY", false, c);
		boolean readSubject = Settings.getBooleanPref("READ_SUBJECT", true, c);
		
		for(MailEntry entry : mailList){
			if(addedAccounts.length > 1 && !lastAccountName.equals(entry.getAccount())){
				accountName = getNameFromEmail(entry.getAccount());
				debugLog("more accounts.. now:" + accountName);
				sb.append((langSupported ? Settings.getStringPref("READING_ACCOUNT", R.string.reading_account,  c) : "") + 
						" " + accountName + ". ");
			}
			sb.append(entry.getReadingText(appLang, c, readDate, readSender, readSummary, readSubject));
			lastAccountName = entry.getAccount();
		}
		return sb.toString();
	}
	
	/**
	 * Takes the text before the first "@"; an address without "@" makes indexOf return -1, and
	 * substring then throws StringIndexOutOfBoundsException.
	 */
	private static String getNameFromEmail(String email){
		return email.substring(0, email.indexOf("@"));
	}
	
	private String getAccountSpeech(String accountName, boolean langSupported){
		return (langSupported ? Settings.getStringPref("READING_ACCOUNT", R.string.reading_account,  context) : 
			"") + " " + getNameFromEmail(accountName) + ". ";		
	}
	
	private String getMailSpeech(MailEntry mail, String appLang){
		if(mail == null) return "";
		
		boolean readDate = Settings.getBooleanPref("READ_DATE", false, context);
		boolean readSender = Settings.getBooleanPref("READ_SENDER", true, context);
		boolean readSummary = Settings.getBooleanPref("READ_SUMMARY", false, context);
		boolean readSubject = Settings.getBooleanPref("READ_SUBJECT", true, context);
				
		return mail.getReadingText(appLang, context, readDate, readSender, readSummary, readSubject);
	}
	
	/**
	 * The default is half the maximum, using integer division: a maximum of 15 gives 15/2 = 7,
	 * which Math.round leaves as 7.
	 */
	private void setReadingVolume(){		
		readerVolume = Settings.getIntPref("READER_VOLUME", 
				Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2), context);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, readerVolume, 0);
		readingVolumeSet = true;
	}
	
	private void returnVolumeSetting(){
		// Once per setReadingVolume: a second call, e.g. a stop after a pause, would take the
		// restored level for one the user chose.
		if(!readingVolumeSet) return;
		// If the user changed the volume during reading, the new level is saved as READER_VOLUME
		// and left in place; otherwise the earlier volume comes back. For example, with a reader
		// volume of 8 and 5 before reading, 8 becomes 5 again, but a user-set 10 is saved and
		// kept.
		readingVolumeSet = false;
		int currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(currentMediaVolume != readerVolume){
			Settings.setIntPref("READER_VOLUME", currentMediaVolume, context);
		}else{
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeReading, 0);
		}
	}

	private boolean checkTTSLangChange(Context c){
		// Saves the current engine language whenever it differs from the stored one and returns
		// true on such a change.
		String currentLang = getCurrentLang(),
		lastLang = Settings.getStringPref(R.string.LAST_TTS_LANG, "", c);
		if(!currentLang.equals(lastLang)){
			Settings.setStringPref("LAST_TTS_LANG", currentLang, c);
			return true;
		}
		return false;
	}
	
	private void debugLog(String msg){
		if(C.debugMode) Log.d(LOG_TAG, msg);
	}

	@SuppressLint("NewApi")
	private void addEngineInfo(Intent intent){
		if(tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& tts.getEngines().size() == 0){
			intent.putExtra("TTS_ENGINE_NOT_FOUND", true);
		}
	}
}

/*
 * Forwards API calls to an Engine and its PhoneCore, which is reached as engine.common.
 * initialize, start and getEngineInstance create both objects lazily and attach the PhoneCore to
 * the Engine. They record the calling thread's id as mainThreadId and copy engine.common into
 * core. Most public methods check engine, and often engine.common, for null and return a fixed
 * fallback value instead of forwarding, so calls made before setup do not throw. The static
 * instance holds the most recently constructed SipStack; stop(boolean), exit and exitEx clear it
 * when it refers to this object. Many wrappers catch Throwable and pass it to log, which writes
 * only when a PhoneCore is present.
 */
package quarivia;

import java.io.InputStream;

/*
 * API controller
 */
public class SipStack {	
	/**
	 * Backing engine; it stays null until initialize, start or getEngineInstance creates it, and
	 * it is the field nearly every method checks before forwarding.
	 */
	public Engine engine = null;
	/**
	 * Holds the same object as engine.common after initialize, start or getEngineInstance;
	 * stop(boolean), exit and exitEx set it to null but leave engine.common in place.
	 */
	public PhoneCore core = null;

	/**
	 * Set by every constructor call, so it always refers to the most recently constructed SipStack
	 * until a stop or exit method clears it.
	 */
	private static SipStack instance = null;

	/**
	 * Output buffer for getLogs; it is created on first use and emptied at the start of each call,
	 * so one StringBuilder is reused.
	 */
	StringBuilder logBuffer = null;
	
	/**
	 * Registers this object as the shared instance, replacing any earlier one that getInstance
	 * would have returned.
	 */
	public SipStack() {
		instance = this;
	}
	
	/**
	 * Creates the Engine and PhoneCore only when missing, so repeated calls keep existing objects.
	 * It returns false on any Throwable; if the Engine constructor is what failed, engine is still
	 * null and the level 1 log call writes nothing.
	 */
	public boolean initialize() {
		try {
			if (engine == null) engine = new Engine();
			// The new PhoneCore is attached to the engine before core is copied from it, so core
			// never refers to an unattached PhoneCore created here.
			if (engine.common == null) {
				engine.common = new PhoneCore();
				engine.common.attach(engine);	
			}
			// Overwritten on every call even when the PhoneCore already existed, so the thread
			// that most recently called initialize or start is recorded as the main thread.
			engine.common.mainThreadId = Thread.currentThread().getId();
			core = engine.common;
			return true;
		} catch (Throwable ee) {
    		log(1,"SIPStack Init",ee);
    		return false;
    	}
	}
	/**
	 * Runs the same setup as initialize and then API_Start. It returns true once API_Start returns
	 * without throwing, and false after logging any Throwable at level 1.
	 */
	public boolean start() {
		try {
			if (engine == null) engine = new Engine();	
			if (engine.common == null) {
				engine.common = new PhoneCore();
				engine.common.attach(engine);	
			}
			engine.common.mainThreadId = Thread.currentThread().getId();

			core = engine.common;
			engine.API_Start();
			return true;
		} catch (Throwable ee) {
    		log(1,"SIPStack Start",ee);
    		return false;
    	}
	}
	/**
	 * Unlike start, this creates nothing: without a prior initialize or start it returns false.
	 */
	public boolean startStack() {
		if (engine == null) return false;
		return engine.API_StartStack();
	}
	/**
	 * Has three paths. With an engine that has a PhoneCore, that PhoneCore is returned. With an
	 * engine lacking one, a PhoneCore is created, given the current thread id and attached. With
	 * no engine, the cached core is returned or a new one is created. The first two paths do not
	 * update the core field.
	 */
	public PhoneCore getCore() {
		if (engine != null) {
			if (engine.common != null) {
				return engine.common;
			} else {
				engine.common = new PhoneCore();
				engine.common.mainThreadId = Thread.currentThread().getId();
				engine.common.attach(engine);	
				return engine.common;
			}
		}
		// This path runs only when engine is null, so the PhoneCore created below is attached to a
		// null engine reference; a later initialize assigns core from engine.common rather than
		// reusing this object.
		if (core != null) return core;
		core = new PhoneCore();
		core.mainThreadId = Thread.currentThread().getId();
		core.attach(engine);	
		return core;
	}
	/**
	 * Constructing a SipStack already stores it in instance through the constructor, so the
	 * assignment below repeats what the constructor did.
	 */
	public static SipStack getInstance() {
		if (instance != null) return instance;
		instance = new SipStack();
		return instance;
	}
	/**
	 * Returns null when no SipStack has been constructed, and also when setup throws, because the
	 * catch is empty. The setup code runs only if the shared instance has no engine yet; an
	 * existing engine is returned without updating mainThreadId.
	 */
	public static Engine getEngineInstance() {
		try {
			if (instance == null) return null;
			if (instance.engine != null) return instance.engine;
			instance.engine = new Engine();	
			if (instance.engine.common == null) {
				instance.engine.common = new PhoneCore();
				instance.engine.common.attach(instance.engine);	
			}
			instance.engine.common.mainThreadId = Thread.currentThread().getId();
			instance.core = instance.engine.common;
			return instance.engine;
		} catch (Throwable e) {
			
		}	
		return null;
}
	/**
	 * Requires an engine created earlier and passes on the engine's restart result.
	 */
	public boolean restart() {
		if (engine == null) return false;
		return engine.API_ReStart();
	}
	/**
	 * Uses PhoneCore.defaultStopFlag and, unlike stop(boolean), keeps both core and the shared
	 * instance set.
	 */
	public void stop() {
		try {
		if (engine == null) return;
		engine.API_Stop(PhoneCore.defaultStopFlag);
		} catch (Throwable ee) {
    		log(2,"SIPStack Stop",ee);
    	}
	}
	/**
	 * After stopping, this drops core and clears the shared instance if it is this object. The
	 * engine field is kept, so later calls still forward to the stopped engine.
	 */
	public void stop(boolean flush) {
		try {
		if (engine == null) return;
		engine.API_Stop(flush);
		// These resets are skipped when API_Stop throws, because control jumps straight to the
		// catch.
		core = null;
		if (instance == this) instance = null;
		} catch (Throwable ee) {
    		log(2,"SIPStack Stop",ee);
    	}
	}
	/**
	 * Has no try block, so a Throwable from API_Exit reaches the caller and core and instance are
	 * left set.
	 */
	public void exit() {
		if (engine == null) return;
		engine.API_Exit();
		core = null;
		if (instance == this) instance = null;
	}
	/**
	 * Behaves like exit, but through API_ExitEx, and an exception from it also leaves core and
	 * instance unchanged.
	 */
	public void exitEx() {
		if (engine == null) return;
		engine.API_ExitEx();
		core = null;
		if (instance == this) instance = null;
	}
	public void waitFor() {
		try {
		if (engine == null) return;
		engine.API_WaitFor();
		} catch (Throwable ee) {
    		log(2,"SIPStack WaitFor",ee);
    	}
	}
	/**
	 * Calls the engine's SaveSettings directly rather than an API_ method; failures are logged at
	 * level 2 and swallowed.
	 */
	public void saveSettings() {
		try {
		if (engine == null) return;
		engine.SaveSettings();
		} catch (Throwable ee) {
    		log(2,"SIPStack SaveSettings",ee);
    	}
	}
	/**
	 * Needs both the engine and its PhoneCore, and resets the PhoneCore itself without going
	 * through an API_ call.
	 */
	public void reset() {
		if (engine == null) return;
		if (engine.common == null) return;
		engine.common.reset();	
	}
	/**
	 * Returns the literal "Unknown" when no engine exists, so callers cannot tell it apart from a
	 * real version string with that text.
	 */
	public String getVersion() {
		if (engine == null) return "Unknown";
		return engine.API_GetVersion();
	}
	/**
	 * Returns the text "Not Initialized" before setup, while getStatusId below returns 0 for the
	 * same case.
	 */
	public String getStatus(int i) {
		if (engine == null) return "Not Initialized";
		return engine.API_GetStatus(i);
	}
	public int getStatusId(int i) {
		if (engine == null) return 0;
		return engine.API_GetStatusId(i);
	}
	public String getStatus(int i, int j) {
		if (engine == null) return "Not Initialized";
		return engine.API_GetStatus(i, j);
	}
	public boolean voiceRecord(int i, int call_id, String recordName) {
		if (engine == null) return false;
		return engine.API_VoiceRecord(i,call_id,recordName);
	}
	public boolean setCredentialsMD5(String user, String authUser, String domain, String ha1) {
		if (engine == null) return false;
		return engine.API_SetCredentialsMD5(user,authUser,domain,ha1);
	}
	public boolean setCredentials(String user, String password, String domain) {
		if (engine == null) return false;
		return engine.API_SetCredentials(user,password,domain);
	}
	public boolean setCredentials(String user, String password, String domain, String domainSub, String proxy) {
		if (engine == null) return false;
		return engine.API_SetCredentials(user,password,domain,domainSub,proxy);
	}
	public boolean setCredentials() {
		if (engine == null) return false;
		return engine.API_SetCredentials();
	}
	public boolean registerEx(String sip_regSettings) {
		if (engine == null) return false;
		return engine.API_RegisterEx(sip_regSettings);
	}
	/**
	 * Passes empty strings for phoneNr and contact, and puts publicFlag in the last argument slot,
	 * the one the six-argument overload names domainSub.
	 */
	public boolean register(String userName, String userURI, String identity,
			boolean publicFlag) {
		if (engine == null) return false;
		return engine.API_Register(userName,userURI,identity,"","",publicFlag);
	}
	public boolean register(String userName, String userURI, String identity,
			String phoneNr, String contact, boolean domainSub) {
		if (engine == null) return false;
		return engine.API_Register(userName,userURI,identity,phoneNr, contact, domainSub);
	}
	public boolean register() {
		if (engine == null) return false;
		return engine.API_Register();
	}
	/**
	 * Any Throwable from the engine is logged at level 2 and reported as false, the same result as
	 * having no engine.
	 */
	public boolean unregister() {
		try {
		if (engine == null) return false;
		return engine.API_Unregister();
		} catch (Throwable ee) {
    		log(2,"SIPStack Unregister",ee);
    		return false;
    	}
	}
	public boolean httpKeepAlive() {
		try {
		if (engine == null) return false;
		return engine.API_HTTPKeepAlive();
		} catch (Throwable ee) {
    		log(2,"SIPStack HTTPKeepAlive",ee);
    		return false;
    	}
	}
	public boolean stopRing(int callId) {
		if (engine == null) return false;
		return engine.API_StopRing(callId);	
	}
	public boolean startRing(int callId) {
		if (engine == null) return false;
		return engine.API_StartRing(callId);
	}
	public boolean natKeepAlive(String reason) {
		if (engine == null) return false;
		return engine.API_NATKeepAlive(reason);
	}
	public boolean capabilityRequest(String user, String destination) {
		if (engine == null) return false;
		return engine.API_CapabilityRequest(user,destination);
	}
	/**
	 * Errors from selecting the line are logged and turned into false.
	 */
	public boolean setLine(int lineIndex) {
		try {
		if (engine == null) return false;
		return engine.API_SetLine(lineIndex);
		} catch (Throwable ee) {
    		log(2,"SIPStack SetLine",ee);
    		return false;
    	}
	}
	public boolean setLineEx(String buddyName) {
		try {
		if (engine == null) return false;
		return engine.API_SetLineEx(buddyName);
		} catch (Throwable ee) {
    		log(2,"SIPStack SetLineEx",ee);
    		return false;
    	}
	}
	/**
	 * Returns -1 when either the engine or its PhoneCore is missing, a value outside the usual
	 * line indexes.
	 */
	public int getLine() {
		if (engine == null || engine.common == null) return -1;
		return engine.API_GetLine();
	}
	public boolean call(int call_id, String input) {
		try {
		if (engine == null) return false;
		return engine.API_Call(call_id, input);
		} catch (Throwable ee) {
    		log(2,"SIPStack Call",ee);
    		return false;
    	}
	}
	public boolean call(int call_id, String input, boolean flash) {
		try {
		if (engine == null) return false;
		return engine.API_Call(call_id, input);
		} catch (Throwable ee) {
    		log(2,"SIPStack Call",ee);
    		return false;
    	}
	}
	public boolean callEx(int call_id, String dtmf, int call_type) {
		if (engine == null) return false;
		return engine.API_CallEx(call_id, dtmf, call_type);
	}
	public boolean addVideo(int rxtx_flag, int payload) {
		if (engine == null) return false;
		return engine.API_AddVideo(rxtx_flag,payload);
	}
	public void videoAccept(int call_id, boolean clientPlayback) {
		if (engine == null) return;
		engine.API_VideoAccept(call_id, clientPlayback);
	}
	public boolean videoDisplayAccept() {
		if (engine == null) return false;
		return engine.API_VideoDisplayAccept();
	}
	public String getVideoCodec() {
		if (engine == null) return "";
		return engine.API_VideoGetCodec();	
	}
	public String getVideoContainer() {
		if (engine == null) return "";
		return engine.API_VideoGetCointainer();	
	}
	/**
	 * Reads the callState field straight from the PhoneCore instead of calling the engine, and
	 * gives 0 when not set up.
	 */
	public int getCallState() {
		if (engine == null || engine.common == null) return 0;
		return engine.common.callState;
	}
	/**
	 * When no engine exists, it returns the fixed value 126 instead of a payload reported by the
	 * engine.
	 */
	public int getVideoPayload() {
		if (engine == null) return 126;
		return engine.API_VideoGetPayload();
	}
	public boolean stopVideo(int call_id) {
		if (engine == null) return false;
		return engine.API_StopVideo(call_id);
	}
	public String getVideoRtpAddress() {
		if (engine == null) return "";
		return engine.API_GetVideoRTPAddrForPlayback();
	}
	public boolean sendVideoRtp(byte[] rtp, int len) {
		if (engine == null) return false;
		return engine.API_SendVideoRTP(rtp,len);
	}
	public boolean accept(int call_id) {
		if (engine == null) return false;
		return engine.API_Accept(call_id);	
	}
	public boolean acceptStrict(int call_id) {
		if (engine == null) return false;
		return engine.API_AcceptStrict(call_id);
	}
	public boolean reject(int call_id) {
		if (engine == null) return false;
		return engine.API_Reject(call_id);
	}
	public boolean rejectEx(int call_id, String rejectReason) {
		if (engine == null) return false;
		return engine.API_RejectEx(call_id,rejectReason);
	}
	public boolean hangup() {
		try {
		if (engine == null) return false;
		return engine.API_Hangup();
		} catch (Throwable ee) {
    		log(2,"SIPStack Hangup",ee);
    		return false;
    	}
	}
	public boolean hangup(int call_id) {
		try {
		if (engine == null) return false;
		return engine.API_Hangup(call_id);
		} catch (Throwable ee) {
    		log(2,"SIPStack Hangup",ee);
    		return false;
    	}
	}
	public boolean hangup(int call_id, String reason) {
		try {
		if (engine == null) return false;
		return engine.API_Hangup(call_id,reason);
		} catch (Throwable ee) {
    		log(2,"SIPStack Hangup",ee);
    		return false;
    	}
	}
	public boolean transfer(int call_id, String recipient) {
		if (engine == null) return false;
		return engine.API_Transfer(call_id, recipient);	
	}
	public boolean conf(int call_id, String recipient) {
		if (engine == null) return false;
		return engine.API_Conf(recipient);
	}
	public boolean confEx(int call_id, String parties, boolean hold_flag) {
		if (engine == null) return false;
		return engine.API_ConfEx(call_id,parties,hold_flag);
	}
	/**
	 * Both mute and muteEx call API_MuteEx with the same arguments, so the two methods behave the
	 * same.
	 */
	public boolean mute(int call_id, boolean mute, int inout) {
		if (engine == null) return false;
		return engine.API_MuteEx(call_id,mute,inout);
	}
	public boolean muteEx(int call_id, boolean mute, int inout) {
		if (engine == null) return false;
		return engine.API_MuteEx(call_id,mute,inout);
	}
	/**
	 * Returns -1 when no engine exists, so callers can tell an unknown state apart from the
	 * engine's own results.
	 */
	public int isMuted(int call_id) {
		if (engine == null) return -1;
		return engine.API_IsMuted(call_id);
	}
	public int isOnHold(int call_id) {
		if (engine == null) return -1;
		return engine.API_IsOnHold(call_id);
	}
	public boolean ignore(int call_id) {
		if (engine == null) return false;
		return engine.API_Ignore(call_id);
	}
	public boolean forward(int call_id, String destination) {
		if (engine == null) return false;
		return engine.API_Forward(call_id,destination);
	}
	public boolean hold(int call_id, boolean relocate) {
		if (engine == null) return false;
		return engine.API_Hold(call_id,relocate);
	}
	public boolean holdChange(int call_id) {
		if (engine == null) return false;
		return engine.API_HoldChange(call_id);	
	}
	public boolean dtmf(int call_id, String key) {
		if (engine == null) return false;
		return engine.API_Dtmf(call_id,key);
	}
	public boolean sendChat(int call_id, String body, String contentType) {
		if (engine == null) return false;
		return engine.API_SendChat(call_id,body,contentType);
	}
	public boolean sendChatIsComposing(int call_id, String text) {
		if (engine == null) return false;
		return engine.API_SendChatIsComposing(call_id,text);
	}
	public boolean setVolumeIn(int volume) {
		if (engine == null) return false;
		return engine.API_SetVolumeIn(volume);
	}
	public boolean setVolumeOut(int volume) {
		if (engine == null) return false;
		return engine.API_SetVolumeOut(volume);
	}
	public boolean setVolume(int type, int volume) {
		if (engine == null) return false;
		return engine.API_SetVolume(type,volume);
	}
	public int getVolume(int type) {
		if (engine == null) return -1;
		return engine.API_GetVolume(type);
	}
	/**
	 * Only engine is checked, so engine.common must already exist before this is called; the level
	 * is stored first and then applied.
	 */
	public boolean setLogLevel(int level) {
		if (engine == null) return false;
		engine.common.logLevel = level;
		engine.common.applyLogLevel();
		
		return true;
	}
	/**
	 * Depends on engine.mainthread, which can be null even when engine exists; both that case and
	 * any Throwable give false.
	 */
	public boolean hasCallInProgress() {
		try {
		if (engine == null || engine.mainthread == null) return false;
		return engine.mainthread.hasCallInProgress();
		} catch (Throwable ee) {
    		log(2,"SIPStack HasCallInProgress",ee);
    		return false;
    	}
	}
	public boolean hasCallInSpeaking() {
		try {
		if (engine == null || engine.mainthread == null) return false;
		return engine.mainthread.hasCallInSpeaking();
		} catch (Throwable ee) {
    		log(2,"SIPStack HasCallInSpeaking",ee);
    		return false;
    	}
	}
	/**
	 * Returns an int rather than a boolean, with 0 when the main thread is missing or an error
	 * occurs.
	 */
	public int isInCall() {
		try {
		if (engine == null || engine.mainthread == null) return 0;
		return engine.mainthread.isInCall();
		} catch (Throwable ee) {
    		log(2,"SIPStack IsInCall",ee);
    		return 0;
    	}
	}
	public boolean isSpeaking() {
		if (engine == null || engine.common == null) return false;
		return engine.API_IsSpeaking();
	}
	/**
	 * Asks the main thread for the count; returns 0 without a main thread or after a logged error.
	 */
	public int getConnectedCallCount() {
		try {
		if (engine == null || engine.mainthread == null) return 0;
		return engine.mainthread.getConnectedCallCount();
		} catch (Throwable ee) {
    		log(2,"SIPStack GetCurrentConnectedCallCount",ee);
    		return 0;
    	}
	}
	/**
	 * Forwards the flag to PhoneCore.setIdle with a fixed second argument of 10 and returns what
	 * setIdle reports.
	 */
	public boolean setIdle(boolean enabled) {
		try {
		if (engine == null || engine.common == null) return false;
		return engine.common.setIdle(enabled, 10);
		} catch (Throwable ee) {
    		log(2,"SIPStack SetIdle",ee);
    		return false;
    	}
	}
	/**
	 * Reads the PhoneCore's idle field directly; it is false before setup.
	 */
	public boolean isIdle() {
		try {
		if (engine == null || engine.common == null) return false;
		return engine.common.idle;
		} catch (Throwable ee) {
    		log(2,"SIPStack IsIdle",ee);
    		return false;
    	}
	}
	/**
	 * Returns false when not set up but true when an exception is caught, so an error while
	 * checking is reported as online.
	 */
	public boolean isOnline() {
		try {
		if (engine == null || engine.common == null) return false;
		return engine.API_IsOnline();
		} catch (Throwable ee) {
    		log(2,"SIPStack IsOnline",ee);
    		return true;
    	}
	}
	/**
	 * Returns true both when no engine exists and after an error, so callers lean toward making
	 * the request.
	 */
	public boolean needRatingRequest() {
		try {
		if (engine == null) return true;
		return engine.API_NeedRatingRequest();
		} catch (Throwable ee) {
    		log(2,"SIPStack NeedRatingRequest",ee);
    		return true;
    	}
	}
	public String getRegFailReason(boolean ignoreRecentSuccess) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetRegFailReason(ignoreRecentSuccess);
	}
	public String getDiscReasonText(String disc) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetDiscReasonText(disc);
	}
	public String getUserAgent() {
		if (engine == null || engine.common == null) return "";
		return engine.common.userAgent;
	}
	public int shouldReset() {
		try {
		if (engine == null) return 0;
		return engine.API_ShouldReset();
		} catch (Throwable ee) {
    		log(2,"SIPStack ShouldReset",ee);
    		return 0;
    	}
	}
	/**
	 * The fallbacks differ: true when no engine exists, but false after an exception.
	 */
	public boolean shouldResetBeforeCall() {
		try {
		if (engine == null) return true;
		return engine.API_ShouldResetBeforeCall();
		} catch (Throwable ee) {
    		log(2,"SIPStack ShouldResetBeforeCall",ee);
    		return false;
    	}
	}
	/**
	 * Both isBluetoothActive and isBluetoothOn report true for any audioRoute of 8 or more, which
	 * matches the values setBluetooth writes.
	 */
	public boolean isBluetoothActive() {
		if (engine == null || engine.common == null) return false;
		if (engine.common.audioRoute >= 8) return true;
		return false;
	}
	public boolean isBluetoothOn() {
		if (engine == null || engine.common == null) return false;
		if (engine.common.audioRoute >= 8) return true;
		return false;
	}
	
	/**
	 * Only call_id, soundname, mode, recursive and level come from the caller; the other engine
	 * arguments are fixed as 0, false, "" and false.
	 */
	public boolean playSound(int call_id, String soundname, boolean mode, boolean recursive, int level) {
		if (engine == null) return false;
		return engine.API_PlaySound(call_id, soundname, 0, false, mode, recursive, level, "", false);	
	}
	public boolean streamSoundStream(int call_id, int mode, InputStream stream) {
		if (engine == null || engine.common == null) return false;
		return engine.API_StreamSoundStream(call_id, mode, stream);	
	}
	public boolean streamSoundBuff(int call_id, int mode, byte[] sbuff, int slen) {
		if (engine == null || engine.common == null) return false;
		return engine.API_StreamSoundBuff(call_id, mode, sbuff, slen);
	}	
	public boolean noopInts(int p1, int p2, int p3) {
		if (engine == null) return false;
		return false;	
	}
	public boolean noopString(String str) {
		if (engine == null) return false;
		return false;	
	}	
	/**
	 * Turning on sets audioRoute to 8 but keeps an existing 10. Turning off drops any route of 8
	 * or more to 4 and leaves lower routes as they are. For example, route 10 stays 10 when turned
	 * on and becomes 4 when turned off, while route 2 stays 2 when turned off.
	 */
	public void setBluetooth(boolean on) {
		try {
		if (engine == null || engine.common == null) return;
		// The request is logged at level 5 before the route changes, so the log shows the call
		// even when the route is left as it was.
		engine.common.log(5, "EVENT,apicall SetBluetooth " + (on ? "true" : "false"));
		if (on) {
			if (engine.common.audioRoute != 10) engine.common.audioRoute = 8;
		} else if (engine.common.audioRoute >= 8) engine.common.audioRoute = 4;
		} catch (Throwable ee) {
    		log(2,"SIPStack SetBluetooth",ee);
    	}	
	}
	/**
	 * True for speakerMode above 1; setSpeakerMode writes 2 or 1, so this reflects the last value
	 * set there.
	 */
	public boolean isSpeakerOn() {
		if (engine == null || engine.common == null) return false;
		if (engine.common.speakerMode > 1) return true;
		return false;	
	}
	public void setSpeakerMode(boolean on) {
		try {
		if (engine == null || engine.common == null) return;
		engine.common.log(5, "EVENT,apicall SetSpeakerMode " + (on ? "true" : "false"));
		if (on) {
			engine.common.speakerMode = 2;
		} else {
			engine.common.speakerMode = 1;
		} 
		} catch (Throwable ee) {
    		log(2,"SIPStack SetSpeakerMode",ee);
    	}
	}
	public String getIncomingDisplay(int call_id) {
		try {
		if (engine == null) return "";
		return engine.API_GetIncomingDisplay(call_id);
		} catch (Throwable ee) {
    		log(2,"SIPStack GetIncomingDisplay",ee);
    		return "";
    	}
	}
	/**
	 * Drains the PhoneCore's pendingLogs into one string with a newline after each entry. It
	 * returns "" when log collection is below 1, or the list is null or empty. Errors are logged
	 * and give "".
	 */
	public String getLogs() {
		try {
		if (engine == null || engine.common == null) return "";
		if (engine.common.logCollect < 1 || engine.common.pendingLogs == null) return "";
		if (engine.common.pendingLogs.size() <= 0) return "";
		
		// One builder is reused across calls; setLength(0) throws away the text returned last time
		// before new entries are added.
		if (logBuffer == null) logBuffer = new StringBuilder();	
		logBuffer.setLength(0);
		// Copying and clearing happen in one block synchronized on the list, so code that also
		// locks the list cannot add an entry between the copy and the clear and lose it.
		synchronized(engine.common.pendingLogs) {
			for (int i = 0;i < engine.common.pendingLogs.size();i++) {
				logBuffer.append(engine.common.pendingLogs.get(i));	
				logBuffer.append('\n');
			}
			engine.common.pendingLogs.clear();
		}
		
		return logBuffer.toString();
		} catch (Throwable ee) {
    		log(2,"SIPStack GetLogs",ee);
    		return "";
    	}
	}
	/**
	 * Writes through PhoneCore.logError only when both engine and PhoneCore exist, and swallows
	 * any error from logging, so the catch blocks that call it cannot throw.
	 */
	private void log(int level, String msg, Throwable ee) {
		try {
			if (engine != null && engine.common != null) engine.common.logError(level,msg, ee);
		} catch (Throwable e2) {}
	}
	public String poll() {
		if (engine == null || engine.common == null) return "";
		return engine.API_Poll();
	}
	public String pollSync() {
		if (engine == null || engine.common == null) return "";
		return engine.API_PollSync();
	}
	/**
	 * Calls the same API_Poll as poll, so the two methods return the same thing.
	 */
	public String pollEvents() {
		if (engine == null || engine.common == null) return "";
		return engine.API_Poll();
	}
	public String getAddress() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetAddress();
	}
	public String getLastRecFileName() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetLastRecFileName();
	}
	public boolean test() {
		if (engine == null || engine.common == null) return false;
		return engine.API_Test();
	}
	/**
	 * Returns "Not started" instead of an echo when not set up.
	 */
	public String testEcho(String echo) {
		if (engine == null || engine.common == null) return "Not started";
		return engine.API_TestEcho(echo);
	}
	public boolean setParameters(String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetParameters(data);
	}
	/**
	 * Checks only engine, unlike setParameters, so a parameter can be passed on before
	 * engine.common exists.
	 */
	public boolean setParameter(String name, String data) {
		if (engine == null) return false;
		return engine.API_SetParameter(name, data);
	}
	/**
	 * Turns the int into text with PhoneCore.intToString and then follows the same path as the
	 * String overload; the boolean overload below does the same with boolToString.
	 */
	public boolean setParameter(String name, int data) {
		if (engine == null) return false;
		return engine.API_SetParameter(name, PhoneCore.intToString(data));
	}
	public boolean setParameter(String name, boolean data) {
		if (engine == null) return false;
		return engine.API_SetParameter(name, PhoneCore.boolToString(data));
	}
	public String getParameter(String name) {
		if (engine == null || engine.common == null) return "";	
		return engine.API_GetParameter(name);
	}
	public boolean setSSID(String ssid) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetSSID(ssid);
	}
	public boolean delSettings(int includingPhone) {
		if (engine == null || engine.common == null) return false;
		return engine.API_DelSettings(includingPhone);
	}
	public String getConfigHash() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetConfigHash();
	}
	public int isEncrypted() {
		if (engine == null || engine.common == null) return -1;
		return engine.API_IsEncrypted();
	}
	public String getBinDir() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetBindir();
	}
	public String getWorkdir() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetWorkdir();
	}
	public String getAltWorkdir() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetAltWorkdir();
	}
	public boolean recFilesDel() {
		if (engine == null || engine.common == null) return false;
		return engine.API_RecFiles_Del();
	}
	public boolean recFilesClear() {
		if (engine == null || engine.common == null) return false;
		return engine.API_RecFiles_Clear();
	}
	public boolean recFilesUpload() {
		if (engine == null || engine.common == null) return false;
		return engine.API_RecFiles_Upload();
	}
	public String vad() {
		if (engine == null || engine.common == null) return "";
		return engine.API_VAD();
	}
	public boolean isRegistered() {
		if (engine == null || engine.common == null) return false;
		return engine.API_IsRegistered();
	}
	/**
	 * Calls API_Registered, a different engine call from the API_IsRegistered used by
	 * isRegistered.
	 */
	public boolean isRegisteredFlag() {
		if (engine == null || engine.common == null) return false;
		return engine.API_Registered();
	}
	public int isRegisteredEx() {
		if (engine == null || engine.common == null) return 0;
		return engine.API_IsRegisteredEx();
	}
	public boolean saveFile(String name, String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SaveFile(name, data);	
	}
	public boolean saveFileRaw(String name, String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SaveFileRaw(name, data);
	}
	public boolean saveFileRemote(String remotefile, String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SaveFileRemote(remotefile, data);
	}
	public String loadFile(String name) {
		if (engine == null || engine.common == null) return "";
		return engine.API_LoadFile(name);
	}
	public boolean loadFileRemote(String remotefile) {
		if (engine == null || engine.common == null) return false;
		return engine.API_LoadFileRemote(remotefile);
	}
	public String loadFileRemoteSync(String remotefile) {
		if (engine == null || engine.common == null) return "";
		return engine.API_LoadFileRemoteSync(remotefile);
	}
	public String httpGet(String url) {
		if (engine == null || engine.common == null) return "";
		return engine.API_HTTPGet(url);
	}
	public boolean httpPost(String url, String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_HTTPPost(url, data);
	}
	public String httpReq(String url, String data) {
		if (engine == null || engine.common == null) return "";
		return engine.API_HTTPReq(url, data);
	}
	public boolean httpReqAsync(String url, String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_HTTPReqAsync(url, data);
	}
	public boolean clearCredentials() {
		if (engine == null) return false;
		return engine.API_ClearCredentials();
	}
	public boolean sendSip(String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SendSIP(data);
	}
	public String getSipHeader(int callid, String name) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetSIPHeader(callid, name);
	}
	public String getSipMessage(int type, int len, int callid) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetSIPMessage(type, len, callid);
	}
	public boolean setSipHeader(int callid, String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetSIPHeader(callid, data);
	}
	public int getLineStatus(int line) {
		if (engine == null || engine.common == null) return -1;
		return engine.API_GetLineStatus(line);
	}
	public String getLineStatusText(int status) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetLineStatusText(status);
	}
	public String getLastCallDetails() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetLastCallDetails();
	}
	public boolean isIncomingVideo() {
		if (engine == null || engine.common == null) return false;
		return engine.API_IsIncomingVideo();
	}
	public String getLastRecInvite() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetLastRecInvite();
	}
	public String getLastRecSipMessage(String name) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetLastRecSIPMessage(name);
	}
	public boolean addLog(String text) {
		if (engine == null || engine.common == null) return false;
		return engine.API_AddLog(text);
	}
	public boolean addLog(int level, String text) {
		if (engine == null || engine.common == null) return false;
		return engine.API_AddLog(level, text);
	}
	public boolean pushContactList(String lines) {
		if (engine == null || engine.common == null) return false;
		return engine.API_PushContactlist(lines);
	}
	public String getPresenceStatus() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetPresenceStatus();
	}
	public boolean setPresenceStatus(String status) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetPresenceStatus(status);
	}
	public boolean checkPresence(String nr) {
		if (engine == null || engine.common == null) return false;
		return engine.API_CheckPresence(nr);
	}
	public boolean checkBLF(String nr) {
		if (engine == null || engine.common == null) return false;
		return engine.API_CheckBLF(nr);
	}
	public boolean unsubscribe() {
		if (engine == null || engine.common == null) return false;
		return engine.API_Unsubscribe();
	}
	public boolean newUser(String uid) {
		if (engine == null || engine.common == null) return false;
		return engine.API_NewUser(uid);
	}
	public boolean setBlacklist(String nr) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetBlacklist(nr);
	}
	public boolean addToBlacklist(String nr) {
		if (engine == null || engine.common == null) return false;
		return engine.API_AddToBlacklist(nr);
	}
	public String getBlacklist() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetBlacklist();
	}
	public boolean numExists() {
		if (engine == null || engine.common == null) return false;
		return engine.API_NumExists();
	}
	public boolean setContact(String pin, String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetContact(pin,data);
	}
	public boolean setContactPhone(String pin, String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetContactPhone(pin,data);
	}
	public boolean setContactSip(String pin, String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetContactSIP(pin,data);
	}
	public boolean setContactName(String pin, String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetContactName(pin,data);
	}
	public boolean setContactSpeedDial(String pin, String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetContactSpeedDial(pin,data);
	}
	public boolean setContactStatus(String pin, String data) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetContactStatus(pin,data);
	}
	public String getContactPhone(String nr) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetContactPhone(nr);
	}
	public String getContactSip(String nr) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetContactSIP(nr);
	}
	public String getContactName(String nr) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetContactName(nr);
	}
	public String getContactSpeedDial(String nr) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetContactSpeedDial(nr);
	}
	public boolean addContact(String pin) {
		if (engine == null || engine.common == null) return false;
		return engine.API_AddContact(pin);
	}
	public boolean delContact(String pin) {
		if (engine == null || engine.common == null) return false;
		return engine.API_DelContact(pin);
	}
	public String getContact(String pin) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetContact(pin);
	}
	public String getContactPresence(String id) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetContactPresence(id);
	}
	public String getContactPresenceStr(String id) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetContactPresenceStr(id);
	}
	public boolean setContacts(String lines) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetContacts(lines);
	}
	public String getContacts() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetContacts();
	}
	public boolean checkVoicemail(int lineId) {
		if (engine == null || engine.common == null) return false;
		return engine.API_CheckVoicemail(lineId);
	}
	public boolean record(int call_id) {
		if (engine == null || engine.common == null) return false;
		return engine.API_Record(call_id);
	}
	public String getMac() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetMAC();
	}
	/**
	 * getAudioDevices and getAudioDeviceList both call API_GetAudioDeviceList, so they return the
	 * same list.
	 */
	public String getAudioDevices(int type) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetAudioDeviceList(type);
	}
	public boolean setAudioDevice(int type, String driver) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetAudioDevice(type,driver);
	}
	public String getAudioDeviceList(int type) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetAudioDeviceList(type);
	}
	public boolean setAudioDevice(int type, String driver, int force) {
		if (engine == null || engine.common == null) return false;
		return engine.API_SetAudioDevice(type,driver,force);
	}
	public String getCallerId() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetCallerID();
	}
	public String getCallerId(int lineIndex) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetCallerID(lineIndex);
	}
	public String getCallerId(int lineIndex, int full) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetCallerID(lineIndex,full);
	}
	public String getLineDetails(int line) {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetLineDetails(line);
	}
	public int getHiddenLine() {
		if (engine == null || engine.common == null) return -1;
		return engine.API_HiddenLine();
	}
	public boolean credentialsChanged(String user, String password) {
		if (engine == null || engine.common == null) return false;
		return engine.API_CredentialsChanged(user,password);
	}
	public void noUnregister() {
		if (engine == null || engine.common == null) return;
		engine.API_NoUnregister();
	}
	public String getDeviceId() {
		if (engine == null || engine.common == null) return "";
		return engine.API_GetDeviceID();
	}
	/**
	 * Maps the strict push state to a small code: 0 stays 0, 23 becomes 3, 12 or 13 become 2, and
	 * anything else becomes 1. Anything else includes -1 when not set up and the default push
	 * type. For example, pushState 12 gives 2.
	 */
	public int getPushStatus() {
		int status = computePushState(true);
		if (status == 0) {
			return 0;
		} else if (status == 23) {
			return 3;
		} else if (status == 12||status == 13) {
			return 2;
		} else {
			return 1;	
		}
	}
	/**
	 * Returns -1 when not set up and 0 when the push mode is 0. Otherwise it returns pushState if
	 * above 10, or lastPushState if above 10 and strict is false, or else
	 * PhoneCore.defaultPushType. For example, mode 1, pushState 5 and lastPushState 23 give 23
	 * when not strict and the default type when strict.
	 */
	public int computePushState(boolean strict) {
		int ps = -1;
		
		if (engine == null || engine.common == null) return ps;
		
		if (engine.common.getPushMode() == 0) {
			ps = 0;
		} else if (engine.common.pushState > 10) {
			ps = engine.common.pushState;		
		} else if (engine.common.lastPushState > 10 && !strict) {
			ps = engine.common.lastPushState;
		} else {
			ps = PhoneCore.defaultPushType;
		}
		// The result is written to the debug log only at log level 5 or higher.
		if (engine.common.logLevel >= 5) engine.common.debugLog("a " + PhoneCore.intToString(ps));
		return ps;
	}
	/**
	 * Records the old push mode and normalizes pushtype, upgrading 1 to 3 in some cases. It stores
	 * any changed gateway, token and package name in static PhoneCore fields and parameters, then
	 * sets the push mode. On a runtime switch out of mode 0 it starts initialization through the
	 * gateway or by registering. gateway, token and packageName are read with length(), so none
	 * may be null.
	 */
	public boolean updatePushNotification(int pushtype, String token, String packageName, String gateway) {
		// pushtype outside 0..3 falls back to the default push type
		if (engine == null || engine.common == null) return false;
		
		// Read before setPushMode below, so the runtime start step can detect a change away from
		// mode 0.
		int oldmode = engine.common.getPushMode();
		
		if (pushtype < 0 || pushtype > 3) pushtype = PhoneCore.defaultPushType;	
		// After the fallback above, pushtype is already in 0..3 unless defaultPushType lies
		// outside -1..3. For example, pushtype 7 with a default of 1 becomes 1 and passes, while a
		// default of 5 makes the method return false.
		if (pushtype < -1 || pushtype > 3) return false;
		
		// pushtype 1 is raised to 3 only under all these conditions. The gateway and package name
		// are non-empty. The token or the stored client id is non-empty. The default type is not
		// 2, and neither pushState nor lastPushState is 12 or 23. For example, non-empty strings
		// with both states at 0 and a default of 1 give 3.
		if (pushtype == 1 && gateway.length() > 0 && (token.length() > 0 || PhoneCore.fcmClientId.length() > 0) && packageName.length() > 0) {
			// Add gateway if required
			if (PhoneCore.defaultPushType != 2 && engine.common.pushState != 12 && engine.common.pushState != 23 && engine.common.lastPushState != 12 && engine.common.lastPushState != 23) {
				pushtype = 3;	
			}
		}
		
		// The gateway is stored only for positive types other than 2, and only when it differs
		// from the stored one; the static field and the fcmgateway parameter are updated together.
		if (gateway.length() > 0 && pushtype > 0 && pushtype != 2 && !gateway.equals(PhoneCore.fcmGateway)) {
			PhoneCore.fcmGateway = gateway;
			engine.API_SetParameter("fcmgateway", gateway);
		}
		// Unlike the gateway, a changed token is stored for any pushtype, including 0.
		if (token.length() > 0 && !token.equals(PhoneCore.fcmClientId)) {
			PhoneCore.fcmClientId = token;	
			engine.API_SetParameter("fcmclientid", token);
		}
		if (packageName.length() > 0 && !packageName.equals(PhoneCore.packageName)) {
			PhoneCore.packageName = packageName;	
			engine.API_SetParameter("packagename", packageName);
		}
		
		// The mode read back below is compared with values other than pushtype, for example 2
		// after a request of 1 or 3, so getPushMode can report a different value from the
		// requested type.
		engine.common.setPushMode(pushtype);
		if (engine.common.logLevel >= 5 && pushtype > 0) {
			// Uses the non-strict state, so a lastPushState above 10 appears in this log line.
			engine.common.log(5,"EVENT,push notification fcm state is " + PhoneCore.intToString(computePushState(false)));
		}
		
		// Runtime start happens only for a positive type, when startTime is non-zero, a main
		// thread exists and pushState is below 10.
		if (pushtype > 0 && engine.common.startTime != 0 && engine.mainthread != null && engine.common.pushState < 10) {
			// Gateway path: mode went from 0 to 2 for type 1 or 3, a gateway is present and the
			// main thread is not busy, so message 34 is sent to the main thread.
			if ((pushtype == 1||pushtype == 3) && oldmode == 0 && engine.common.getPushMode() == 2 && engine.common.hasGateway() && !engine.mainthread.busy) {
				if (engine.common.logLevel >= 5) engine.common.debugLog("runtime init via gateway");
				engine.mainthread.sendMessage(34,null,-1,"","");
			} else if ((pushtype == 1||pushtype == 2) && oldmode == 0 && engine.common.getPushMode() == 1) {
				if (engine.common.logLevel >= 5) engine.common.debugLog("runtime init via direct");
				engine.API_Register();
			}
		}
				
		// Reports false when a positive type was requested but the push mode read back is still
		// below 1.
		if (pushtype > 0 && engine.common.getPushMode() < 1) return false;	
		
		return true;
	}
}

/*
 * A bound Android service that queues speak and stop requests from binder clients and plays them
 * one at a time through either the Vocalizer engine or the platform TextToSpeech. Calls to speak
 * and stop append a SpeechItem to speechQueue and post SPEAK_MSG, and the handler then runs
 * processNextSpeechItem, which prunes the queue by priority and hands the head item to the
 * selected engine. A finished utterance comes back as its id to onSpeakElementCompleted, which
 * looks the item up in callbackList, notifies the client's callback and starts the next pass.
 * setVoiceName chooses the engine; the system engine is created lazily and is used only after
 * onInit reports success. Each text taken for speaking is also added to the braille client's
 * speech history.
 */
package es.cylatro.android.lib.accessibility.speech;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.nuance.android.vocalizer.VocalizerEngine;
import com.nuance.android.vocalizer.VocalizerEngineListener;
import com.nuance.android.vocalizer.VocalizerVoice;

import es.cylatro.android.lib.accessibility.braille.BrailleClient;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SpeechServer extends Service implements VocalizerEngineListener, TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
	/*
	 * The maximum number of entries kept in the callback list. Once it is
	 * exceeded, an entry is dropped before a new one is added.
	 */
	private static final int MAX_CALLBACK_LIST           = 100;

	/**
	 * SPEAK_MSG triggers a queue pass; SPEECH_NOTIFY_MSG carries a finished utterance id in
	 * msg.obj.
	 */
	private static final int SPEAK_MSG                   = 1;
	private static final int SPEECH_NOTIFY_MSG           = 2;
	private static final String TAG                      = "SpeechServer";

	/**
	 * SPEAK items carry text and properties; STOP items carry only a priority and cancel speech
	 * whose priority is at or below it.
	 */
	private enum eSpeechItemType
	{
		SPEECH_SPEAK,
		SPEECH_STOP,
		;
	}

	/**
	 * Keyed by utterance id, so a completion can be matched to its item and client callback;
	 * entries go when the item completes, is stopped, or is evicted.
	 */
	private Hashtable<String, SpeechItem> callbackList   = new Hashtable<String, SpeechItem>();
	private int idCount                                  = 0;
	/**
	 * Null means no engine is busy with one of our items, so the next SPEAK item may start.
	 */
	private SpeechItem currentSpeechItem                 = null;
	private android.os.Handler handler                   = null;
	/**
	 * Pending requests in arrival order; a Vector, so binder threads can append while the handler
	 * thread removes.
	 */
	private Vector<SpeechItem> speechQueue               = new Vector<SpeechItem>();

	private class SpeechItem 
	{
		public int priority;
		public eSpeechItemType type;
		public String text;
		/**
		 * Used both as the engine utterance id and as the callbackList key; the shared counter
		 * keeps ids distinct within one service instance.
		 */
		private String id       = SpeechServer.class.toString() + "_" + idCount++;
		private SpeechItemProperties props;
		public ISpeechCallback callback;
	}

	/**
	 * Pending SPEAK_MSG is removed before each post, so a burst of requests arriving before the
	 * handler runs is handled by a single pass.
	 */
	private int SPEAK_DELAY                               = 0;

	// Vocalizer variables
	private VocalizerEngine vocalizerEngine;
	/**
	 * Set in onCreate even when the Vocalizer voice fails to load; gates binder speak and stop
	 * calls and all queue processing, and is cleared in onDestroy.
	 */
	private boolean bInitialized                         = false;

	// System TTS
	private TextToSpeech systemTts                       = null;
	private boolean bSystemTtsInitialized                = false;

	// Flag to determine if we are talking to Vocalizer or System TTS
	private boolean bMuted                               = false;
	private boolean bUseSystemTts                        = false;
	/**
	 * Set only when no Vocalizer voice could be loaded; it makes every later setVoiceName choose
	 * the system engine.
	 */
	private boolean bForceSystemTts                      = false;

	private BrailleClient brailleClient                  = null;

	/**
	 * speak and stop are dropped silently unless bInitialized is set; voice and mute calls are
	 * applied at any time.
	 */
	private final ISpeechServer.Stub mBinder = new ISpeechServer.Stub()
	{
		public void stop(int priority)
		{
			if(bInitialized)
				SpeechServer.this.stop(priority);
		}

		public void speak(int priority, String text, SpeechItemProperties props, ISpeechCallback callback)
		{
			if(bInitialized)
				SpeechServer.this.speak(priority, text, props, callback);
		}

		@Override
		public void setVoiceName(String voiceName)
		{
			SpeechServer.this.setVoiceName(voiceName);
		}

		@Override
		public boolean isMuted()
		{
			return (bMuted);
		}

		@Override
		public void setMute(boolean mute)
		{
			bMuted = mute;
		}
	};

	public SpeechServer()
	{
		// The no-argument Handler uses the looper of the thread constructing the service, so every
		// queue pass and completion runs there, one at a time.
		handler = new android.os.Handler()
		{
			public void handleMessage(Message msg)
			{
				if (msg.what == SPEAK_MSG)
				{
					processNextSpeechItem();
				}
				else if (msg.what == SPEECH_NOTIFY_MSG)
				{
					onSpeakElementCompleted((String) msg.obj);
				}
			}
		};
	}

	@Override
	public void onCreate()
	{
		Log.w(TAG, "SpeechServer onCreate");
		super.onCreate();
		brailleClient = new BrailleClient(this);
		brailleClient.connect();
		// Used for making calls to the Vocalizer Engine
		vocalizerEngine = new VocalizerEngine(this);
		vocalizerEngine.setListener(this);
		vocalizerEngine.initialize();
		try
		{
			// Loads the first voice listed; an exception here, including from an empty list, sends
			// the service to the system engine path below.
			vocalizerEngine.loadVoice(vocalizerEngine.getVoiceList()[0]);
			bInitialized = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception loading voice: " + e);
			Log.e(TAG, "Defaulting to system voice");
			bForceSystemTts = true;
			bInitialized = true;
			bUseSystemTts = true;
		}
	}

	@Override
	public void onDestroy()
	{
		Log.w(TAG, "SpeechServer onDestroy");
		super.onDestroy();

		if (brailleClient != null)
			brailleClient.release();

		// Dropping pending messages keeps a queue pass or completion from running after the
		// engines are released.
		cancelSpeakTimer();
		handler.removeMessages(SPEECH_NOTIFY_MSG);

		if (vocalizerEngine != null)
		{
			// Call release() to free internal Vocalizer Engine resources
			vocalizerEngine.release();
			vocalizerEngine = null;
		}

		shutDownSystemTts();
		bInitialized = false;
	}

	public IBinder onBind(Intent arg0)
	{
		// Only intents whose action equals the ISpeechServer class name get the binder; any other
		// bind receives null.
		if (ISpeechServer.class.getName().equals(arg0.getAction()))
		{
			return mBinder;
		}
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	public void onStateChanged(int oldState)
	{
	}

	public void onSpeakElementStarted(String uttId)
	{
	}

	/**
	 * An unknown id, such as one already removed by a stop, skips the callback but still clears
	 * the current item and runs another pass, so the queue never stalls on it.
	 */
	public void onSpeakElementCompleted(String uttId)
	{
		if(bInitialized)
		{
			SpeechItem item = callbackList.get(uttId);

			if(item != null)
			{
				removeFromCallbackList(item);

				Log.i(TAG, item.props.textId + " " + item.callback);

				if((item.props.textId != null) && (item.callback != null))
				{
					try
					{
						// A failing remote callback, such as one from a client that has gone away,
						// is only logged and the queue moves on.
						item.callback.onSpeechItemComplete(item.props.textId);
					}
					catch(Exception e)
					{
						Log.e(TAG, "exception calling remotely: " + e);
					}
				}
			}
			currentSpeechItem = null;
			processNextSpeechItem();
		}
	}

	private void addToCallbackList(SpeechItem item)
	{
		if(item != null)
		{
			// Drop an entry first if the list is larger than the allowed max
			if(callbackList.size() > MAX_CALLBACK_LIST)
			{
				// Drops whichever key the Hashtable enumerates first, which follows hashing rather
				// than age.
				callbackList.remove(callbackList.keys().nextElement());
			}
			callbackList.put(item.id, item);
		}
	}

	private void removeFromCallbackList(SpeechItem item)
	{
		if(item != null)
		{
			removeFromCallbackList(item.id);
		}
	}

	private void removeFromCallbackList(String id)
	{
		if (id != null)
		{
			callbackList.remove(id);
		}
	}

	public void cancelSpeakTimer()
	{
		handler.removeMessages(SPEAK_MSG);
	}

	/**
	 * Stops are queued like speech rather than applied at once, so priorities are compared in the
	 * handler pass against what is playing.
	 */
	public void stop(int priority)
	{
		SpeechItem item = new SpeechItem();
		if (item != null)
		{
			item.priority = priority;
			item.type = eSpeechItemType.SPEECH_STOP;
			speechQueue.addElement(item);
			cancelSpeakTimer();
			Message msg = Message.obtain();
			msg.what = SPEAK_MSG;
			msg.obj = this;
			Log.w(TAG, "stop " + priority);
			handler.sendMessageDelayed(msg, SPEAK_DELAY);
		}
	}

	public void speak(int priority, String _text, SpeechItemProperties properties, ISpeechCallback _callback)
	{
		SpeechItem item = new SpeechItem();
		if (item != null)
		{
			item.priority = priority;
			item.type = eSpeechItemType.SPEECH_SPEAK;
			item.text = _text;
			item.props = properties;
			item.callback = _callback;
			speechQueue.addElement(item);
			cancelSpeakTimer();
			Message msg = Message.obtain();
			msg.what = SPEAK_MSG;
			msg.obj = this;
			Log.i(TAG, "Scheduling speak: " + priority + " " + _text);
			handler.sendMessageDelayed(msg, SPEAK_DELAY);
		}
	}

	/**
	 * Runs in two phases: pruning, where stops cancel current or earlier queued speech of equal or
	 * lower priority, then dispatch from the head. Example: queue SPEAK p1, SPEAK p3, STOP p2 with
	 * nothing playing; pruning drops SPEAK p1 because 2 >= 1, dispatch starts p3 and stops; the
	 * next pass keeps p3 because 2 < 3 and discards STOP p2 without effect.
	 */
	private void processNextSpeechItem()
	{
		if (bInitialized)
		{
			Log.v(TAG, "processNextSpeechItem");
			// An item still recorded while the engine is silent means its completion was never
			// reported; clearing it lets the queue advance.
			if ((currentSpeechItem != null) && !isSpeaking())
			{
				Log.e(TAG, "Engine failed to report completion of item. Clearing");
				currentSpeechItem = null;
			}

			if (currentSpeechItem != null)
			{
				Log.v(TAG, "currentSpeechItem priority: " + currentSpeechItem.priority);
			}
			for (int i = 0; i < speechQueue.size(); i++)
			{
				SpeechItem item = speechQueue.elementAt(i);

				if ((currentSpeechItem != null) && (item.type == eSpeechItemType.SPEECH_STOP)
						&& (item.priority >= currentSpeechItem.priority))
				{
					removeFromCallbackList(currentSpeechItem);
					currentSpeechItem = null;
				
					if (!bUseSystemTts)
						vocalizerEngine.stop();
					else if (bSystemTtsInitialized)
						systemTts.stop();
					
					speechQueue.removeElementAt(i);
					// Stepping i back keeps the scan on the element that shifted into position i.
					i--;
					continue;
				}

				for (int j = i + 1; j < speechQueue.size(); j++)
				{
					SpeechItem next = speechQueue.elementAt(j);

					if ((item.type == eSpeechItemType.SPEECH_SPEAK) && (next.type == eSpeechItemType.SPEECH_STOP)
							&& (next.priority >= item.priority))
					{
						removeFromCallbackList(item);
						speechQueue.removeElementAt(i);
						i--;
						break;
					}
					else if ((item.type == eSpeechItemType.SPEECH_STOP) && (next.type == eSpeechItemType.SPEECH_STOP)
							&& (next.priority >= item.priority))
					{
						speechQueue.removeElementAt(i);
						i--;
						break;
					}
				}
			}
			// STOP items are consumed without ending the loop, while a SPEAK item ends it either
			// by starting or by waiting, so at most one utterance is handed over per pass.
			while (speechQueue.size() > 0)
			{
				SpeechItem item = speechQueue.elementAt(0);

				if (item.type == eSpeechItemType.SPEECH_SPEAK)
				{
					if (currentSpeechItem == null)
					{
						String text = item.text;
						if (brailleClient != null)
							brailleClient.addToSpeechHistory(text);

						// A muted item is never sent to an engine; a completion is posted for its
						// id so the client callback still fires and the queue advances one item
						// per handler turn.
						if (bMuted) 
						{
							addToCallbackList(item);
							currentSpeechItem = item;
							speechQueue.removeElementAt(0);
							onUtteranceCompleted(item.id);
						}
						else
						{
							if (!bUseSystemTts)
							{
								// Client rate and pitch are range-checked and converted with the
								// Vocalizer figures 50, 250 and 100 for rate and 1, 100 and 50 for
								// pitch, then truncated to int.
								float ttsRate = SpeechCommon.TranslateRange(SpeechCommon.MIN_RATE, SpeechCommon.MAX_RATE, SpeechCommon.checkSpeechPropRange(item.props.rate), SpeechCommon.DEFAULT_RATE,
										50.0f, 250.0f, 100.0f);
								float ttsPitch = SpeechCommon.TranslateRange(SpeechCommon.MIN_PITCH, SpeechCommon.MAX_PITCH, SpeechCommon.checkSpeechPropRange(item.props.pitch), SpeechCommon.DEFAULT_PITCH, 1.0f, 100.0f,
										50.0f);
	
								vocalizerEngine.setSpeechVolume(100);
								vocalizerEngine.setSpeechRate((int) ttsRate);
								vocalizerEngine.setSpeechPitch((int) ttsPitch);
	
								Log.i(TAG, "Calling speak");
								// A null result leaves the item unrecorded, so its client never
								// receives a completion callback.
								if (vocalizerEngine.speak(text, false, item.id) != null)
								{
									// Async call started
									addToCallbackList(item);
									currentSpeechItem = item;
								}
								else
								{
									// Could have failed
									currentSpeechItem = null;
								}
								Log.i(TAG, "Speak called");
								speechQueue.removeElementAt(0);
								break;
							}
							else if (bSystemTtsInitialized)
							{
								// The same conversion with the figures 0.5, 3.0 and 1.0, the
								// multiplier scale used by the platform engine for rate and pitch.
								float ttsRate = SpeechCommon.TranslateRange(SpeechCommon.MIN_RATE, SpeechCommon.MAX_RATE, SpeechCommon.checkSpeechPropRange(item.props.rate), SpeechCommon.DEFAULT_RATE,
										0.5f, 3.0f, 1.0f);
								float ttsPitch = SpeechCommon.TranslateRange(SpeechCommon.MIN_PITCH, SpeechCommon.MAX_PITCH, SpeechCommon.checkSpeechPropRange(item.props.pitch), SpeechCommon.DEFAULT_PITCH, 0.5f, 3.0f,
										1.0f);
	
								systemTts.setSpeechRate(ttsRate);
								systemTts.setPitch(ttsPitch);
								HashMap<String, String> params = new HashMap<String, String>();
								// Passing the item id as utterance id is what makes
								// onUtteranceCompleted report it back.
								params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, item.id);
								if (systemTts.speak(text, TextToSpeech.QUEUE_ADD, params) == TextToSpeech.SUCCESS)
								{
									// Async call started
									addToCallbackList(item);
									currentSpeechItem = item;
								}
								else
								{
									// Could have failed
									currentSpeechItem = null;
								}
								speechQueue.removeElementAt(0);
								break;
							}
							else
							{
								// System TTS not ready yet; the item stays queued until onInit
								break;
							}
						}
					}
					else
					{
						// Another item is still playing; its completion will start the next pass.
						break;
					}
				}
				else if (item.type == eSpeechItemType.SPEECH_STOP)
				{
					// A lower-priority stop is discarded while higher-priority speech plays; with
					// nothing playing the engine is still told to stop.
					if ((currentSpeechItem == null) || (currentSpeechItem.priority <= item.priority))
					{
						removeFromCallbackList(currentSpeechItem);

						Log.i(TAG, "calling stop");
						if (!bUseSystemTts)
						{
							vocalizerEngine.stop();
						}
						else if (bSystemTtsInitialized)
						{
							systemTts.stop();
						}
						Log.i(TAG, "stop called");
						currentSpeechItem = null;
					}
					speechQueue.removeElementAt(0);
				}
			}
			Log.v(TAG, "processNextSpeechItem DONE!");
		}
	}

	/**
	 * On success, a pass is posted to flush items that waited for the engine; on failure, every
	 * pending request is dropped and speech falls back to Vocalizer.
	 */
	public void onInit(int status)
	{
		if (status == TextToSpeech.SUCCESS)
		{
			bSystemTtsInitialized = true;
			systemTts.setOnUtteranceCompletedListener(this);
			Log.i(TAG, "system TTS initialized");
			Message msg = Message.obtain();
			msg.what = SPEAK_MSG;
			msg.obj = this;
			handler.sendMessageDelayed(msg, SPEAK_DELAY);
		}
		else
		{
			speechQueue.clear();
			shutDownSystemTts();
			bUseSystemTts = false;
		}
	}

	/**
	 * Reposting to the handler makes completion run on the same thread as the queue passes,
	 * whatever thread the engine calls from.
	 */
	public void onUtteranceCompleted(String uttId)
	{
		Log.e(TAG, "onUtteranceCompleted: " + uttId);
		Message msg = Message.obtain();
		msg.what = SPEECH_NOTIFY_MSG;
		msg.obj = uttId;
		handler.sendMessage(msg);
	}

	private void shutDownSystemTts()
	{
		if (systemTts != null)
		{
			Log.i(TAG, "Shutting down system TTS");
			systemTts.stop();
			systemTts.shutdown();
			systemTts = null;
		}
		bSystemTtsInitialized = false;
	}

	/**
	 * The engine becomes usable only when onInit reports success, so bSystemTtsInitialized stays
	 * false until then and Vocalizer is silenced meanwhile.
	 */
	private void initializeSystemTts()
	{
		if (!bSystemTtsInitialized)
		{
			Log.i(TAG, "initializeSystemTts");
			systemTts = new TextToSpeech(this, this);
			bSystemTtsInitialized = false;
			if (vocalizerEngine != null)
				vocalizerEngine.stop();
			Log.i(TAG, "initializeSystemTts COMPLETE!");
		}
	}

	/**
	 * Any name other than "system" selects Vocalizer unless it is forced off. The name is split on
	 * '*': for "a*b*c" the first token is skipped, "b" becomes the voice name and "c" the
	 * language, and the first candidate is loaded only if its name differs, ignoring case, from
	 * the current voice.
	 */
	private void setVoiceName(String name)
	{
		bUseSystemTts = (bForceSystemTts == true) || ((name != null) && name.equals("system"));
		if (bInitialized)
		{
			if (bUseSystemTts && (systemTts == null))
			{
				initializeSystemTts();
			}
			else if (!bUseSystemTts)
			{
				shutDownSystemTts();
				try
				{
					VocalizerVoice voice_curr = vocalizerEngine.getCurrentVoice();

					StringTokenizer st = new StringTokenizer((name == null) ? "" : name, "*");
					String vLanguage = null;
					String vName = null;
					if (st.hasMoreTokens())
						st.nextToken(); // skip the first token
					if (st.hasMoreTokens())
						vName = st.nextToken();
					if (st.hasMoreTokens())
						vLanguage = st.nextToken();
					VocalizerVoice[] lstVoice = vocalizerEngine.getVoiceCandidateList(vName, vLanguage, 0);
					if (lstVoice != null && lstVoice.length > 0 && (!lstVoice[0].getVoiceName().equalsIgnoreCase(voice_curr.getVoiceName())))
					{
						Log.i(TAG, "Changing Vocalizer Voice to: " + lstVoice[0].getVoiceName());
						vocalizerEngine.loadVoice(lstVoice[0]);
					}
				}

				catch (Exception e)
				{
				}
			}
		}
	}

	private boolean isSpeaking()
	{
		// The system engine is asked only when it is selected and an instance exists; otherwise
		// Vocalizer answers.
		return (bUseSystemTts && (systemTts != null)) ? systemTts.isSpeaking() : vocalizerEngine.isSpeaking();
	}
}

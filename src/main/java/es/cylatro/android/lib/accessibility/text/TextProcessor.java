package es.cylatro.android.lib.accessibility.text;

import android.content.Context;
import android.content.SharedPreferences;

import es.cylatro.android.lib.accessibility.R;

import java.util.HashMap;

/**
 * Processor for text translation (converting symbols into text equivalents, eliminating repeats on the fly, etc.).
 * 
 * This class also holds the various options used to customise text translation.
 *
 */
public class TextProcessor
{
	private HashMap<Character, PunctuationEntry> punctuationEntries = null;
    private HashMap<Character, Integer> phoneticList = null;

	private Settings settings = new Settings();
	private Context context = null;

	/**
	 * Update the processor settings in response to a changed preference.
	 * 
	 * @param prefs The shared preference object from which to read the changed preferences
	 * 
	 * @param key The name of the changed preference (or null for all preferences)
	 */
	public void onHandleSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		try
		{
			// Each block reads only its own key, so a change to one preference leaves the others
			// untouched; a null key reloads all five. The string preferences are parsed into
			// integers, and a value that will not parse throws into the empty catch. That leaves
			// every earlier block applied and every later block skipped for this call.
			if (key == null || key.compareTo("access_commonprefs_punctuation") == 0)
				settings.punctuationMode = new Integer(prefs.getString("access_commonprefs_punctuation", "2"));
			
			if (key == null || key.compareTo("access_commonprefs_numberprocessing") == 0)
				settings.numberProcessing = new Integer(prefs.getString("access_commonprefs_numberprocessing", "0"));

			if (key == null || key.compareTo("access_commonprefs_capitalization") == 0)
				settings.capitalization = prefs.getBoolean("access_commonprefs_capitalization", true);
			
			if (key == null || key.compareTo("access_commonprefs_spellphonetically") == 0)
				settings.spellMode = (prefs.getBoolean("access_commonprefs_spellphonetically", false) ? TextProcessor.Settings.ESpellingPhonetic : TextProcessor.Settings.ESpellingNormal);

			if (key == null || key.compareTo("access_commonprefs_eliminaterepeats") == 0)
				settings.eliminateRepeats = prefs.getBoolean("access_commonprefs_eliminaterepeats", true);
		}
		catch (Exception e)
		{
		}
		
	}

	
    /**
     * Initialize the processor for a given context.
     * 
     * @param context The context to fetch resources for
     */
    public void Initialize(Context context)
    {
    	// findPunctuation, getSpellCharacter and translate read strings through this context, so
    	// Initialize must run before translate.
    	this.context = context;

        // Each entry's mode is the lowest punctuation level at which the mark is spoken. Because
        // findPunctuation compares levels with <=, the Settings level constants must stay in
        // ascending order.
        punctuationEntries = new HashMap<Character, PunctuationEntry>();
        
        // Space is spoken only at EPunctuationOverTheTop. Below that it is not an always entry, so
        // it is still replaced by a single space.
        punctuationEntries.put(' ', new PunctuationEntry(' ', false, Settings.EPunctuationOverTheTop, R.string.access_punctuation_space));
        
        punctuationEntries.put(';', new PunctuationEntry(';', false,Settings.EPunctuationAll, R.string.access_punctuation_semicolon));
        // Always entries below their level make findPunctuation return null. The mark then reaches
        // getSpellCharacter and is kept as itself, so '.', '!', '?', ',' and '\'' survive in the
        // text for the speech engine.
        punctuationEntries.put('.', new PunctuationEntry('.', true, Settings.EPunctuationAll, R.string.access_punctuation_dot));
        punctuationEntries.put('!', new PunctuationEntry('!', true, Settings.EPunctuationAll, R.string.access_punctuation_exclaim));
        punctuationEntries.put('?', new PunctuationEntry('?', true, Settings.EPunctuationAll, R.string.access_punctuation_question));
        punctuationEntries.put('\u00bf', new PunctuationEntry('\u00bf', false, Settings.EPunctuationAll, R.string.access_punctuation_openquestion));
        punctuationEntries.put('\u00a1', new PunctuationEntry('\u00a1', false,Settings.EPunctuationAll, R.string.access_punctuation_openexclaim));
        punctuationEntries.put(',', new PunctuationEntry(',', true, Settings.EPunctuationAll, R.string.access_punctuation_comma));
        
        punctuationEntries.put(':', new PunctuationEntry(':', false, Settings.EPunctuationMost, R.string.access_punctuation_colon));
        punctuationEntries.put('"', new PunctuationEntry('"', false, Settings.EPunctuationMost, R.string.access_punctuation_quote));
        punctuationEntries.put('\u00ab', new PunctuationEntry('\u00ab', false, Settings.EPunctuationSome, R.string.access_punctuation_opendoubleanglebracket));
        punctuationEntries.put('\u00bb', new PunctuationEntry('\u00bb', false, Settings.EPunctuationSome, R.string.access_punctuation_closedoubleanglebracket));
        punctuationEntries.put('\'', new PunctuationEntry('\'', true, Settings.EPunctuationAll, R.string.access_punctuation_apostrophe));
        
        punctuationEntries.put('(', new PunctuationEntry('(', false, Settings.EPunctuationMost, R.string.access_punctuation_openparen));
        punctuationEntries.put(')', new PunctuationEntry(')', false, Settings.EPunctuationMost, R.string.access_punctuation_closeparen));
        punctuationEntries.put('[', new PunctuationEntry('[', false, Settings.EPunctuationMost, R.string.access_punctuation_openbracket));
        punctuationEntries.put(']', new PunctuationEntry(']', false, Settings.EPunctuationMost, R.string.access_punctuation_closebracket));
        punctuationEntries.put('{', new PunctuationEntry('{', false, Settings.EPunctuationSome, R.string.access_punctuation_openbrace));
        punctuationEntries.put('}', new PunctuationEntry('}', false, Settings.EPunctuationSome, R.string.access_punctuation_closebrace));

        punctuationEntries.put('|', new PunctuationEntry('|', false, Settings.EPunctuationMost, R.string.access_punctuation_bar));
        punctuationEntries.put('~', new PunctuationEntry('~', false, Settings.EPunctuationMost, R.string.access_punctuation_tilde));
        punctuationEntries.put('#', new PunctuationEntry('#', false, Settings.EPunctuationSome, R.string.access_punctuation_hash));
        punctuationEntries.put('\u00a7', new PunctuationEntry('\u00a7', false, Settings.EPunctuationSome, R.string.access_punctuation_paragraph));
        
        punctuationEntries.put('$', new PunctuationEntry('$', false, Settings.EPunctuationSome, R.string.access_punctuation_dollar));
        punctuationEntries.put('\u00a3', new PunctuationEntry('\u00a3', false, Settings.EPunctuationSome, R.string.access_punctuation_pound));
        punctuationEntries.put('\u20ac', new PunctuationEntry('\u20ac', false, Settings.EPunctuationSome, R.string.access_punctuation_euro));
        punctuationEntries.put('\u00a2', new PunctuationEntry('\u00a2', false, Settings.EPunctuationSome, R.string.access_punctuation_cent));

        punctuationEntries.put('=', new PunctuationEntry('=', false, Settings.EPunctuationSome, R.string.access_punctuation_equals));
        punctuationEntries.put('>', new PunctuationEntry('>', false, Settings.EPunctuationMost, R.string.access_punctuation_greater));
        punctuationEntries.put('<', new PunctuationEntry('<', false, Settings.EPunctuationMost, R.string.access_punctuation_less));
        punctuationEntries.put('-', new PunctuationEntry('-', false, Settings.EPunctuationMost, R.string.access_punctuation_dash));
        punctuationEntries.put('+', new PunctuationEntry('+', false, Settings.EPunctuationSome, R.string.access_punctuation_plus));
        punctuationEntries.put('*', new PunctuationEntry('*', false, Settings.EPunctuationSome, R.string.access_punctuation_star));
        punctuationEntries.put('%', new PunctuationEntry('%', false, Settings.EPunctuationSome, R.string.access_punctuation_percent));
        
        punctuationEntries.put('_', new PunctuationEntry('_', false, Settings.EPunctuationMost, R.string.access_punctuation_underscore));
        punctuationEntries.put('^', new PunctuationEntry('^', false, Settings.EPunctuationSome, R.string.access_punctuation_circumflex));
        punctuationEntries.put('\u00b7', new PunctuationEntry('\u00b7', false, Settings.EPunctuationSome, R.string.access_punctuation_middledot));

        punctuationEntries.put('\\', new PunctuationEntry('\\', false, Settings.EPunctuationMost, R.string.access_punctuation_backslash));
        punctuationEntries.put('/', new PunctuationEntry('/', false, Settings.EPunctuationSome, R.string.access_punctuation_slash));

        // Control characters are keyed by code: 9 is tab, 10 is line feed, 13 is carriage return.
        // Line feed and carriage return share one resource, so a CR LF pair yields that text twice
        // at EPunctuationOverTheTop.
        punctuationEntries.put((char)9, new PunctuationEntry((char)9, false, Settings.EPunctuationSome, R.string.access_punctuation_tab));
        punctuationEntries.put((char)10, new PunctuationEntry((char)10, false, Settings.EPunctuationOverTheTop, R.string.access_punctuation_enter));
        punctuationEntries.put((char)13, new PunctuationEntry((char)13, false, Settings.EPunctuationOverTheTop, R.string.access_punctuation_enter));
        
        // Keys are upper case only; getSpellCharacter upper-cases its input before the lookup.
        phoneticList = new HashMap<Character, Integer>();
        phoneticList.put('A', new Integer(R.string.access_punctuation_phonetic_A));
        phoneticList.put('B', new Integer(R.string.access_punctuation_phonetic_B));
        phoneticList.put('C', new Integer(R.string.access_punctuation_phonetic_C));
        phoneticList.put('D', new Integer(R.string.access_punctuation_phonetic_D));
        phoneticList.put('E', new Integer(R.string.access_punctuation_phonetic_E));
        phoneticList.put('F', new Integer(R.string.access_punctuation_phonetic_F));
        phoneticList.put('G', new Integer(R.string.access_punctuation_phonetic_G));
        phoneticList.put('H', new Integer(R.string.access_punctuation_phonetic_H));
        phoneticList.put('I', new Integer(R.string.access_punctuation_phonetic_I));
        phoneticList.put('J', new Integer(R.string.access_punctuation_phonetic_J));
        phoneticList.put('K', new Integer(R.string.access_punctuation_phonetic_K));
        phoneticList.put('L', new Integer(R.string.access_punctuation_phonetic_L));
        phoneticList.put('M', new Integer(R.string.access_punctuation_phonetic_M));
        phoneticList.put('N', new Integer(R.string.access_punctuation_phonetic_N));
        phoneticList.put('O', new Integer(R.string.access_punctuation_phonetic_O));
        phoneticList.put('P', new Integer(R.string.access_punctuation_phonetic_P));
        phoneticList.put('Q', new Integer(R.string.access_punctuation_phonetic_Q));
        phoneticList.put('R', new Integer(R.string.access_punctuation_phonetic_R));
        phoneticList.put('S', new Integer(R.string.access_punctuation_phonetic_S));
        phoneticList.put('T', new Integer(R.string.access_punctuation_phonetic_T));
        phoneticList.put('U', new Integer(R.string.access_punctuation_phonetic_U));
        phoneticList.put('V', new Integer(R.string.access_punctuation_phonetic_V));
        phoneticList.put('W', new Integer(R.string.access_punctuation_phonetic_W));
        phoneticList.put('X', new Integer(R.string.access_punctuation_phonetic_X));
        phoneticList.put('Y', new Integer(R.string.access_punctuation_phonetic_Y));
        phoneticList.put('Z', new Integer(R.string.access_punctuation_phonetic_Z));
    }
    
    /**
     * Attempt to find punctuation translations for a character.
     * 
     * @param c The punctuation character whose text translation to return
     * 
     * @param mode The punctuation level at which to attempt translation (from the Settings constants)
     * 
     * @return The punctuation translation, if available, or null if not
     */
    private String findPunctuation(char c, int mode)
    {
        String s = null;

        if (punctuationEntries != null)
        {
	        PunctuationEntry entry = punctuationEntries.get(c);

	        if (entry != null)
	        {
	        	// Padding the spoken text with spaces keeps it apart from neighbouring words. For
	        	// example, '(' at EPunctuationSome (1) is below its level EPunctuationMost (2), so
	        	// it becomes " ", while at level 2 it becomes " " + text + " ".
	        	if (entry.mode <= mode)
	        	{
		        	String text = context.getString(entry.resource);
		        	
		        	if (text != null)
		        		s = new String(" " + text + " ");
	        	}
	        	else if (!entry.always)
	        		s = new String(" ");
	        }
        }
        
    	return s;
    }
    
    /**
     * Fetch the character spell-out for a symbol.
     * 
     * @param c The character whose spell-out to return
     * 
     * @param phonetically If true, use the phonetic spell-out for the character (if available and applicable), <br/> if false use the regular spell-out
     * 
     * @return The spell-out translation (either phonetic or regular) for the given character
     */
    private String getSpellCharacter(char c, boolean phonetically)
    {
    	// If a character has no phonetic entry, such as a digit or a symbol, it falls through to
    	// its plain form.
    	if (phonetically)
    	{
    		Integer resource = phoneticList.get(Character.toUpperCase(c));

    		if (resource != null)
    			return context.getString(resource.intValue());
    	}

    	return new String(c + "");
    }
    
    /**
     * Check if the current character is standing on its own (i.e. surrounded by spaces or the start/end of the string).
     * 
     * @param text The input text to process
     * 
     * @param pos The position of the character to check in the input string
     * 
     * @return true if the character is on its own, false if not
     */
    private boolean isSingleSymbol(String text, int pos)
    {
    	int len = text.length();
    	char c = text.charAt(pos);

    	// A character counts as single only when it is not a letter and either the whole text is
    	// one character long, or it is a non-space with a space before it and a space or the end
    	// after it. Position 0 in a longer text never qualifies. In "a ; b" the ';' at position 2
    	// qualifies and is spoken at EPunctuationOverTheTop.
    	return !Character.isLetter(c) && (len == 1 || (!Character.isSpace(c) && (pos > 0) && Character.isSpace(text.charAt(pos - 1)) && (pos == (len - 1) || Character.isSpace(text.charAt(pos + 1)))));
    }

    /**
     * Process the text to eliminate repeats, replace symbols with their text equivalent (and spell out capitals and rewrite numbers), and correct any problems with punctuation.
     * 
     * @param text The string to process
     * 
     * @return The processed string with any necessary changes applied, or null if no final text was produced
     */
    public String translate(String text)
    {
    	String finaltext, searchtext;
    	int i, puncMode;
    	char c;
    	
        // Empty or null input yields null, not an empty string.
        if (text == null || text.length() == 0)
        	return null;

    	// All later indexing and the length == 1 checks use the text after repeat removal, not the
    	// caller's text.
    	searchtext = doEliminateRepeats(text);

    	final int length = searchtext.length();
    	
    	finaltext = new String();

    	for (i = 0; i < length; ++i)
    	{
    		c = searchtext.charAt(i);
    		
    		// Most symbols on their own must have their punctuation spoken
    		puncMode = (isSingleSymbol(searchtext, i) ? TextProcessor.Settings.EPunctuationOverTheTop : settings.punctuationMode);

    		// This pair is written out as just the second character, and i skips past it. The
    		// guard i < length - 1 keeps charAt(i + 1) in range.
    		if (c == '\ufffd' && (i < (length - 1)) && searchtext.charAt(i + 1) == ',')
    		{
    			finaltext += ",";
    			
    			++i;	// skip next char
    		}
    		else if (c == '\ufffd' && (i < (length - 1)) && searchtext.charAt(i + 1) == '.')
    		{
    			finaltext += ".";

    			++i;    // skip next char
    		}    			
    		else
    		{
	    		String s = findPunctuation(c, puncMode);
	    		
	    		if (s != null)
	    			finaltext = finaltext + s;
	    		else
	    		{
	    			// The phonetic spelling and the capital handling below apply only when the
	    			// whole translated text is one character long.
	    			String charrep = getSpellCharacter(c, (length == 1 && settings.spellMode == Settings.ESpellingPhonetic));
	    			
	    			if (length == 1 && Character.isLetter(c) && Character.isUpperCase(c))
	    			{
	    				if (settings.capitalization)
	    				{
	    					String capText = context.getString(R.string.access_punctuation_capitalization);

	    					// The capitalization resource is a template in which "*" stands for
	    					// the character's spell-out.
	    					charrep = capText.replace("*", charrep);
	    				}
	    				else
	    					charrep = new String(Character.toLowerCase(c) + "");
	    			}
	    			else if (Character.isDigit(c))
	    			{
	    				// Read ahead to collect the whole number
	    				char r = c;
	    				
	    				charrep = new String();
	    				
	    				// This loop advances i past the digits, and the --i afterwards undoes the
	    				// last step so that the for loop's ++i lands on the first non-digit. When
	    				// the number runs to the end of the text, the break leaves i at length,
	    				// and the --i brings it back to the last digit.
	    				while (Character.isDigit(r))
	    				{
	    					charrep += (r + "");
	    					
	    					if (++i >= length)
	    						break;
	    					
	    					r = searchtext.charAt(i);
	    				}

	    				--i;	// back one position
	    				
	    				// Runs shorter than MIN_NUMBER_LENGTH (5) are left whole, so "1234" passes
	    				// through unchanged unless spellAll is set.
	    				if (settings.spellAll || charrep.length() >= TextProcessor.Settings.MIN_NUMBER_LENGTH)
	    				{
		    				// Split the digits into space-separated groups
	    					int realNumberProcessing = (settings.spellAll || (settings.numberProcessing == TextProcessor.Settings.ENumberProcessingNone && charrep.length() >= TextProcessor.Settings.LONG_NUMBER_LENGTH) ? TextProcessor.Settings.ENumberProcessingSingle : settings.numberProcessing);
	    					int charsInserted = 0;

	    					StringBuffer buffer = new StringBuffer(charrep);
	    					
	    					if (realNumberProcessing > 0)
	    					{
		    					for (int number = 0; number < charrep.length(); number += realNumberProcessing)
		    					{
		    						if (number != 0)
		    						{
		    							// Each inserted space shifts later offsets by one, so
		    							// charsInserted is added to the offset. For example,
		    							// "1234567" with a group size of 3 gets a space at 3, then
		    							// at 6 + 1, giving "123 456 7".
		    							buffer.insert(charsInserted + number, ' ');
		    							++charsInserted;
		    						}
		    					}
	    					}
	    					
	    					charrep = buffer.toString();
	    				}
	    			}

	    			finaltext = finaltext + charrep;
	    		}

	    		// In spellAll mode, a ", " after each letter makes the speech engine pause between
	    		// letters.
	    		if (Character.isLetter(c) && settings.spellAll)
	    			finaltext = finaltext + ", ";
    		}
    	}
    	
		return finaltext;
    }

    /**
     * Get the current processor settings.
     * 
     * @return The current Settings object containing all the current processor settings
     */
    public Settings getSettings()
    {
    	return settings;
    }
    
    /**
     * Set the processor settings.
     * 
     * @param settings The Settings object containing all settings required
     */
    public void setSettings(Settings settings)
    {
    	// The processor keeps the passed object itself, so later changes the caller makes to it
    	// take effect immediately.
    	this.settings = settings;
    }
    
    /**
     * Create a copy of the current processor settings.
     * 
     * @return A new Settings object containing a copy of the current Settings
     */
    public Settings getCopyOfSettings()
    {
    	// The copy constructor copies every field, so later edits to the copy do not reach this
    	// processor.
    	return new Settings(settings);
    }
    
    /**
     * Class representing a single punctuation mark entry.
     * 
     *
     */
    private class PunctuationEntry
    {
    	char c;
    	boolean always;
    	int mode;
    	int resource;
    	
    	/**
    	 * Create a new PunctuationEntry with the given parameters.
    	 * 
    	 * @param c The punctuation character this will represent
    	 * @param always If true, the character is left in the text when its level is not reached; if false, it is replaced by a space
    	 * @param mode The punctuation level from which this character's text translation is spoken
    	 * @param resource The string resource that contains the punctuation character's text translation
    	 */
    	PunctuationEntry(char c, boolean always, int mode, int resource)
    	{
    		this.c = c;
    		this.always = always;
    		this.mode = mode;
    		this.resource = resource;
    	}
    };
    
    /**
     * Holder class for all TextProcessor settings and constants
     * 
     *
     */
    public static class Settings
    {
    	   	/**
    		 * No punctuation at all is spoken
    		 */
    		public static final int EPunctuationNone = 0;
    		
    		/**
    		 * Little punctuation to avoid cluttering the output
    		 */
    		public static final int EPunctuationSome = 1;

    		/**
    		 * Most punctuation will be spoken and readable
    		 */
    		public static final int EPunctuationMost = 2;

    		/**
    		 * Absolutely all punctuation, plus symbols and note-worthy characters, will be spoken
    		 */
    		public static final int EPunctuationAll = 3;

            /**
    		 * Everything, including spaces and line breaks
    		 */
    		public static final int EPunctuationOverTheTop = 4;

    		/**
    		 * Don't spell out number, just speak them as an integer value
    		 */
    		public static final int ENumberProcessingNone = 0;

    		/**
    		 * Speak each single number/digit in turn (i.e. 123 spoken as "one, two, three")
    		 */
    		public static final int ENumberProcessingSingle = 1;

    		/**
    		 * Speak each number digit pairs of 2 at a time (i.e. 1234567 spoken as "twelve, thirty-four, fifty-six, seven")
    		 */
    		public static final int ENumberProcessingPairs = 2;
    		
    		/**
    		 * Speak each number/digit block of 3 at a time (i.e. 1234567 spoken as "one-hundred-and-twenty-three, four-hundred-and-fifty-six, seven")
    		 */
    		public static final int ENumberProcessingTriplets = 3;

    		/**
    		 * Spelling-out is normal, using letters of the alphabet
    		 */
    		public static final int ESpellingNormal = 1;

    		/**
    		 * Spelling-out is phonetic, using a unique word per letter of the alphabet
    		 */
    		public static final int ESpellingPhonetic = 2;

    		/**
    		 * Numbers shorter than this are spoken as a whole; longer ones are split into digit groups
    		 */
    		public static final int MIN_NUMBER_LENGTH = 5;
    		
    		/**
    		 * Numbers at least this long are read one digit at a time when numberProcessing is ENumberProcessingNone
    		 */
    		public static final int LONG_NUMBER_LENGTH = 9;
    		
    		
    	/**
    	 * Punctuation mode to use when reading input text
    	 */
    	public int punctuationMode;
    	/**
    	 * Digit grouping used when reading long numbers (one of the ENumberProcessing constants)
    	 */
    	public int numberProcessing;
    	
    	/**
    	 * Enable/disable capitalization spell-out
    	 */
    	public boolean capitalization;
    	
    	/**
    	 * Spelling mode to use
    	 */
    	public int spellMode;
    	
    	/**
    	 * Spell every character (letters and numbers included)
    	 */
    	public boolean spellAll;
    	
    	/**
    	 * Eliminate repeated punctuation/symbol characters from the text on the fly
    	 */
    	public boolean eliminateRepeats;
    	
    	/**
    	 * Maximum number of consecutive repeats kept when eliminating repeats
    	 */
    	public int eliminateRepeatsCount;
    	
    	/**
    	 * Create a new Settings objects with the default settings set up
    	 */
    	public Settings()
    	{
    		punctuationMode = EPunctuationMost;
    		numberProcessing = ENumberProcessingSingle;
    		capitalization = true;
    		spellMode = ESpellingNormal;
    		spellAll = false;
    		eliminateRepeats = true;	// by default, eliminate repeated punctuation marks
    		eliminateRepeatsCount = 3;	// by default, keep at most 3 repeats
    	}
    	
    	/**
    	 * Create a new Settings object from an existing one
    	 * 
    	 * @param settings The Settings object from which to make a copy
    	 */
    	public Settings(Settings settings)
    	{
    		punctuationMode = settings.punctuationMode;
    		numberProcessing = settings.numberProcessing;
    		capitalization = settings.capitalization;
    		spellMode = settings.spellMode;
    		spellAll = settings.spellAll;
    		eliminateRepeats = settings.eliminateRepeats;
    		eliminateRepeatsCount = settings.eliminateRepeatsCount;
    	}    	
    }
    
    /**
     * Eliminate repeats on the fly if necessary, based on current settings.
     * 
     * @param text The input text to process
     * 
     * @return The input text with any repeats removed, or the original text if no changes were necessary
     */
	private String doEliminateRepeats(String text)
	{
		String ret;
		
    	// Only characters that are not letters or digits are limited, and spaces count among them.
    	// With eliminateRepeatsCount 3, "!!!!!" becomes "!!!" and five spaces become three. A
    	// letter or digit resets the run, so "!!a!!" is kept as is.
    	if (settings.eliminateRepeats && text != null && text.length() != 0)
    	{
    		char prev = 0;
    		int len = text.length(), i, times = 0;
    		char p;
    		
    		ret = new String();
    		
    		for (i = 0; i < len; ++i)
    		{
    			p = text.charAt(i);

    			if (!Character.isLetterOrDigit(p))
    			{
    				// prev starts at 0, so the first symbol always begins a new run.
    				if (p != prev)
        			{
    					times = 1;
    					ret += (prev = p);
        			}
        			else if (times < settings.eliminateRepeatsCount)
        			{
        				++times;
        				ret += p;
        			}
    			}
    			else
    			{
    				prev = 0;
    				times = 0;
    				ret += p;
    			}
    		}
    	}
    	else
    		ret = text;

     	return ret;
	}
	
	/**
	 * Truncate the input text to a given maximum length, without splitting any word that is too long to fit.
	 * 
	 * @param text The input text to truncate
	 * @param maxlength The maximum length the final text can be before processing, or 0 to disable
	 * 
	 * @return The truncated text
	 */
	public static String getStringMax(String text, int maxlength)
	{
		// A maxlength of 0, a null text or an empty text returns the input unchanged.
		if (text == null || text.length() == 0 || maxlength == 0)
			return text;
		
		String ret = new String();
		int pos = 0;
		
		do
		{
			String curword = TextReaderController.getCurWord(text, pos);

			// The running length includes the trailing space after each accepted word, so the
			// limit covers the separators too. The first word that does not fit ends the scan, and
			// if even the first word is too long the result is empty.
			if (curword == null || ret.length() + curword.length() > maxlength)
				break;
			
			ret += curword + " ";
			
			pos = TextReaderController.findNextWordPos(text, pos);
		}
		while (pos >= 0 && pos != text.length());

		// trim drops the separator added after the last accepted word.
		return ret.trim();
	}
}

package es.cylatro.android.lib.accessibility.text;

/**
 * This class provides utitlity methods to obtain words / sentences from a text
 * document.
 * 
 */
public class TextReaderController {

   /**
    * Character classes used to split words: letters and digits form one run, any other non-space
    * characters form another.
    */
   private enum eWordType
   {
     WT_NONE,
     WT_ALPHA,
     WT_SYMBOL
   }
   
   private static eWordType getWordType(final char c)
   {
      if(Character.isSpace(c))
         return eWordType.WT_NONE;
      
      if(Character.isLetterOrDigit(c))
         return eWordType.WT_ALPHA;
      
      return eWordType.WT_SYMBOL;
   }
   
   /**
    * A character ends a word when it is white space or belongs to a different class than the
    * word's first character, so "abc," splits into "abc" and ",".
    */
   private static boolean isWordSep(final char c,final eWordType wtype)
   {
      final eWordType ct=getWordType(c); 
      return ct==eWordType.WT_NONE || wtype!=ct;
   }
   
   public static boolean isSentenceSep(final char c)
   {
      return c=='\n' || c=='\r' || c=='.' || c=='?' || c=='!';
   }
   
   private static boolean isParagraphSep(final char c)
   {
      return c=='\n' || c=='\r';
   }
   
   private static boolean isWhiteSpace(final char c)
   {
      return Character.isSpace(c);
   }
   
   /**
    * Get a word from an arbitrary text position
    * @param text  - A source text, to pick up the desired word
    * @param beg   - The text position where the word begins
    * @return      - The obtained word or null if there is no word
    */
   public static String getWord(final String text,
                                final int beg)
   {
      // Only -1 is treated as "no position", which is what the find*Pos methods return when
      // nothing is found.
      if(beg==-1 || beg>=text.length())
        return null;
      
      final int length=text.length();
      int pos=beg;
      // The word class is taken from the first character; if that is white space every character
      // is a separator and the result is null.
      final eWordType type=getWordType(text.charAt(pos));
      
      for(;pos<length;++pos)
      {
        if(isWordSep(text.charAt(pos),type))
         break;
      }
      
      // Example: text "ab cd", beg 3 stops at pos 5, giving "cd".
      final int len=pos-beg;
      return (len>0?text.substring(beg, pos):null);
   }
   
   /**
    * Get a sentence froman arbitrary text position
    * @param text  - A source text, to pick up the desired sentence
    * @param beg   - The text position where the sentence begins
    * @return      - The obtained sentence or null if there is no sentence
    */
   public static String getSentence(final String text,
                                    final int beg)
   {
      if(beg==-1 || beg>=text.length())
        return null;
      
      final int length=text.length();
      int pos=beg;
      
      // The separator itself is excluded, so "Hi. Yo" from 0 yields "Hi" without the period.
      for(;pos<length;++pos)
      {
        if(isSentenceSep(text.charAt(pos)))
         break;
      }
      
      // Trailing white space is not part of the sentence
      for(;pos>0;--pos)
      {
        if(!isWhiteSpace(text.charAt(pos-1)))
         break;
      } 
      
      final int len=pos-beg;
      return (len>0?text.substring(beg, pos):null);
   }
   
   /**
    * Get a character of an arbitrary text position
    * @param text  - A source text, to pick up the desired character
    * @param beg   - The text position where the character is found
    * @return      - The obtained character or null if there is no character
    */
   public static String getCharacter(final String text,
                                     final int beg)
   {
      if(beg==-1 || beg>=text.length())
        return null;
       
      // A single-character string; a surrogate pair is returned as only its first half.
      return new String(""+text.charAt(beg));
   }
   
   /**
    * Get a paragraph from an arbitrary text position
    * @param text  - A source text, to pick up the desired paragraph
    * @param beg   - The text position where the paragraph begins
    * @return      - The obtained paragraph or null if there is no paragraph
    */
   public static String getParagraph(final String text,
                                     final int beg)
   {
      if(beg==-1 || beg>=text.length())
        return null;
       
      final int length=text.length();
      int pos=beg;
      
      // Only line breaks end a paragraph; periods and other sentence marks do not.
      for(;pos<length;++pos)
      {
        if(isParagraphSep(text.charAt(pos)))
         break;
      }
      
      // Trailing white space is not part of the paragraph
      for(;pos>0;--pos)
      {
        if(!isWhiteSpace(text.charAt(pos-1)))
         break;
      } 
      
      final int len=pos-beg;
      return (len>0?text.substring(beg, pos):null);
   }

  /**
   * Find text start position of the current word. Moving backwards from 
   * the specified position.
   * @param text  - A source text to search from
   * @param pos   - The initial text position to start looking for the word
   * @return      - The resulting word text position or -1 if there is none
   */
   public static int findCurWordPos(final String text,
                                           int pos)
   {
     if(pos<0 || text==null || text.length()==0)
       return -1;
     
     final int length=text.length();
     
     if(pos>=length)
      pos=length-1;
     
     // Skips white space backwards, but stops at index 0 even when that character is white space,
     // so pos is never negative afterwards.
     for(;pos>0;--pos)
       if(!isWhiteSpace(text.charAt(pos)))
         break;
       
     if(pos<0)
      return -1;
     
     final eWordType type=getWordType(text.charAt(pos));
     
     // Walks back while the previous character has the same class as the character at pos, leaving
     // pos at the first character of that run.
     for(;pos>0;--pos)
     {
       if(isWordSep(text.charAt(pos-1),type))
         break;
     }
     
     return pos;
   }
   
   /**
    * Find text start position of the current sentence. Moving backwards from 
    * the specified position.
    * @param text  - A source text to search from
    * @param pos   - The initial text position to start looking for the sentence
    * @return      - The resulting sentence text position or -1 if there is none
    */
   public static int findCurSentencePos(final String text,
                                        int pos)
   {
     if(pos<0 || text==null || text.length()==0)
       return -1;
     
     final int length=text.length();
     
     if(pos>=length)
       pos=length-1;
     
     // Steps back over white space and sentence marks so that a position just after a period still
     // counts as the sentence before it.
     for(;pos>0;--pos)
       if(!isWhiteSpace(text.charAt(pos)) && !isSentenceSep(text.charAt(pos)))
         break;
       
     if(pos<0)
      return -1;
     
     for(;pos>0;--pos)
     {
       if(isSentenceSep(text.charAt(pos-1)))
         break;
     }
     
     // Skips the white space that follows the separator so the result points at the first visible
     // character; it may equal length if only white space remains.
     for(;pos<length;++pos)
     {
       if(!isWhiteSpace(text.charAt(pos)))
         break;
     }
     
     return pos;
   }
  
   /**
    * Find character start position of an position.
    * @param text  - A source text to search from
    * @param pos   - The text position of the character
    * @return      - The resulting character text position or -1 if there is none
    */
   public static int findCurCharacterPos(final String text,
                                         final int pos)
   {
     // Unlike the other finders, a position past the end is rejected here instead of being clamped
     // to the last character.
     if(pos<0 || text==null || pos>=text.length())
       return -1;
     
     return pos;
   }
   
   /**
    * Find text start position of the current paragraph. Moving backwards from 
    * the specified position.
    * @param text  - A source text to search from
    * @param pos   - The initial text position to start looking for the paragraph
    * @return      - The resulting paragraph text position or -1 if there is none
    */
   public static int findCurParagraphPos(final String text,
                                         int pos)
   {
     if(pos<0 || text==null || text.length()==0)
       return -1;
     
     final int length=text.length();
     
     if(pos>=length)
      pos=length-1;
     
     for(;pos>0;--pos)
       if(!isWhiteSpace(text.charAt(pos)) && !isParagraphSep(text.charAt(pos)))
         break;
       
     if(pos<0)
      return -1;
     
     for(;pos>0;--pos)
     {
       if(isParagraphSep(text.charAt(pos-1)))
         break;
     }
     
     for(;pos<length;++pos)
     {
       if(!isWhiteSpace(text.charAt(pos)))
         break;
     }
     
     return pos;
   }

   /**
    * Find text start position of the previous word. Moving backwards from 
    * the specified position.
    * @param text  - A source text to search from
    * @param pos   - The initial text position to start looking for the word
    * @return      - The resulting word text position or -1 if there is none
    */
   public static int findPrevWordPos(final String text,
                                            int pos)
   {
     // Position 0 has nothing before it, so -1 is returned.
     if(pos<=0 || text==null || text.length()==0)
        return -1;
     
     final int length=text.length();
     
     if(pos>=length)
      pos=length-1;
     
     eWordType type=getWordType(text.charAt(pos));
     
     // First leaves the word under pos, then skips the white space before it, then moves to the
     // start of the word found there.
     for(;pos>0;--pos)
       if(isWordSep(text.charAt(pos),type))
         break;
       
     if(pos<0)
        return -1;
       
     for(;pos>0;--pos)
       if(!isWhiteSpace(text.charAt(pos)))
         break;
     
     if(pos<0)
      return -1;
     
     type=getWordType(text.charAt(pos));
     
     for(;pos>0;--pos)
       if(isWordSep(text.charAt(pos-1),type))
         break;
     
     return pos;
   }
   
   /**
    * Find text start position of the previous sentence. Moving backwards from 
    * the specified position.
    * @param text  - A source text to search from
    * @param pos   - The initial text position to start looking for the sentence
    * @return      - The resulting sentence text position or -1 if there is none
    */
   public static int findPrevSentencePos(final String text,
                                         int pos)
   {
     if(pos<=0 || text==null || text.length()==0)
       return -1;
     
     final int length=text.length();
     
     if(pos>=length)
      pos=length-1;
     
     // Moves back to the separator that ends the preceding sentence; at index 0 without one, pos
     // stays 0 and the first sentence is returned.
     for(;pos>0;--pos)
       if(isSentenceSep(text.charAt(pos)))
         break;
      
     if(pos<0)
       return -1;
     
     for(;pos>0;--pos)
     {
      final char c=text.charAt(pos);
      
      if(!isWhiteSpace(c) && !isSentenceSep(c))
        break;
     }
      
     if(pos<0)
      return -1;
     
     for(;pos>0;--pos)
       if(isSentenceSep(text.charAt(pos-1)))
         break;
     
     for(;pos<length;++pos)
       if(!isWhiteSpace(text.charAt(pos)))
          break;
     
     return pos;
   }
   
   
   /**
    * Find text start position of the previous character. Moving backwards from 
    * the specified position.
    * @param text  - A source text to search from
    * @param pos   - The initial text position to start looking for the character
    * @return      - The resulting character text position or -1 if there is none
    */
   public static final int findPrevCharacterPos(final String text,
                                                final int pos )
   {
     // No upper bound check: a pos beyond the text still yields pos-1.
     return pos>0 && text!=null ? pos-1 : -1;
   }
   
   /**
    * Find text start position of the previous paragraph. Moving backwards from 
    * the specified position.
    * @param text  - A source text to search from
    * @param pos   - The initial text position to start looking for the paragraph
    * @return      - The resulting paragraph text position or -1 if there is none
    */
   public static int findPrevParagraphPos(final String text,
                                         int pos)
   {
     if(pos<=0 || text==null || text.length()==0)
       return -1;
     
     final int length=text.length();
     
     if(pos>=length)
      pos=length-1;
     
     // Same three steps as findPrevSentencePos with line breaks as the only separators.
     for(;pos>0;--pos)
     {
       if(isParagraphSep(text.charAt(pos)))
         break;
     }
     
     if(pos<0)
       return -1;
       
     for(;pos>0;--pos)
     {
      final char c=text.charAt(pos);
      
      if(!isWhiteSpace(c) && !isParagraphSep(c))
        break;
     }
      
     if(pos<0)
      return -1;
     
     for(;pos>0;--pos)
       if(isParagraphSep(text.charAt(pos-1)))
         break;
     
     
     for(;pos<length;++pos)
       if(!isWhiteSpace(text.charAt(pos)))
          break;
     
     return pos;
   }
   
   /**
    * Find text start position of the next word. Moving forwards from 
    * the specified position.
    * @param text  - A source text to search from
    * @param pos   - The initial text position to start looking for the word
    * @return      - The resulting word text position or -1 if there is none
    */
   public static int findNextWordPos(final String text,
                                            int pos)
   {
     if(pos<0 || text==null || text.length()==0)
       return -1;
     
     final int length=text.length();
     
     if(pos>=length)
       pos=length-1;
     
     // Skips leading white space, then the current word, then the white space after it; the result
     // is length when no further word exists, which getWord turns into null.
     for(;pos<length;++pos)
        if(!isWhiteSpace(text.charAt(pos)))
           break;
      
     if(pos<length)
     {
       final eWordType type=getWordType(text.charAt(pos));
       
       for(;pos<length;++pos)
         if(isWordSep(text.charAt(pos),type))
            break;
         
       for(;pos<length;++pos)
          if(!isWhiteSpace(text.charAt(pos)))
           break;
     }
     
     return pos;
   }
   
   /**
    * Find text start position of the next sentence. Moving forwards from 
    * the specified position.
    * @param text  - A source text to search from
    * @param pos   - The initial text position to start looking for the sentence
    * @return      - The resulting sentence text position or -1 if there is none
    */
   public static int findNextSentencePos(final String text,
                                         int pos)
   {
     if(pos<0 || text==null || text.length()==0)
       return -1;
     
     final int length=text.length();
     
     if(pos>=length)
       pos=length-1;
     
     // If no separator follows pos, pos ends at length and is returned unchanged, so callers get a
     // position past the text rather than -1.
     for(;pos<length;++pos)
       if(isSentenceSep(text.charAt(pos)))
          break;
     
     if(pos<length)
     {
       for(;pos<length;++pos)
       {
         final char c=text.charAt(pos);
         if(!isWhiteSpace(c) && !isSentenceSep(c))
         break;
       }
     }
     
     return pos;
   }
   
   public static int findNextCharacterPos(final String text,
                                          final int pos)
   {    
     // The last index has no next character, so length-1 and beyond give -1.
     return pos>=0 && text!=null && pos<text.length()-1?pos+1:-1;  
   }
   
   /**
    * Find text start position of the next paragraph. Moving forwards from 
    * the specified position.
    * @param text  - A source text to search from
    * @param pos   - The initial text position to start looking for the paragraph
    * @return      - The resulting paragraph text position or -1 if there is none
    */
   public static int findNextParagraphPos(final String text,
                                          int pos)
   {
     if(pos<0 || text==null || text.length()==0)
       return -1;
     
     final int length=text.length();
     
     if(pos>=length)
       pos=length-1;
     
     for(;pos<length;++pos)
       if(isParagraphSep(text.charAt(pos)))
          break;
     
     if(pos<length)
     {
       for(;pos<length;++pos)
       {
         final char c=text.charAt(pos);
         if(!isWhiteSpace(c) && !isParagraphSep(c))
         break;
       }
     }
     
     return pos;
   }

   /**
    * Get the current word from an arbitrary text position.
    * The resulting word will start at a word position
    * @param text  - A source text to search from
    * @param pos   - The initial text position to start looking for the word
    * @return      - The obtained word or null if there is no word
    */
    public static String getCurWord(final String text,
                                    final int pos)
    {
       // Every getCur/Prev/Next method passes the found position straight into the matching get
       // method, which maps -1 and positions past the end to null.
       return getWord(text,findCurWordPos(text,pos));
    }
    
    /**
     * Get the previous word from an arbitrary text position.
     * The resulting word will start a previous word position
     * @param text  - A source text to search from
     * @param pos   - The initial text position to start looking for the word
     * @return      - The obtained word or null if there is no word
     */
     public static String getPrevWord(final String text,
                                      final int pos)
     {
        return getWord(text,findPrevWordPos(text,pos));
     }
     
    /**
     * Get the next word from an arbitrary text position.
     * The resulting word will start a next word position
     * @param text  - A source text to search from
     * @param pos   - The initial text position to start looking for the word
     * @return      - The obtained word or null if there is no word
     */
     public static String getNextWord(final String text,
                                      final int pos)
     {
        return getWord(text,findNextWordPos(text,pos));
     }
   
     /**
      * Get the current sentence from an arbitrary text position.
      * The resulting sentence will start at a sentence start position
      * @param text  - A source text to search from
      * @param pos   - The initial text position to start looking for the sentence
      * @return      - The obtained sentence or null if there is no sentence
      */
     public static String getCurSentence(final String text,
                                         final int pos)
     {
        return getSentence(text,findCurSentencePos(text,pos));
     }
   
     /**
      * Get the previous sentence from an arbitrary text position.
      * The resulting sentence will start a previous sentence position
      * @param text  - A source text to search from
      * @param pos   - The initial text position to start looking for the sentence
      * @return      - The obtained sentence or null if there is no sentence
      */
      public static String getPrevSentence(final String text,
                                           final int pos)
      {
         return getSentence(text,findPrevSentencePos(text,pos));
      }
      
     /**
      * Get the next sentence from an arbitrary text position.
      * The resulting sentence will start a next sentence position
      * @param text  - A source text to search from
      * @param pos   - The initial text position to start looking for the sentence
      * @return      - The obtained sentence or null if there is no sentence
      */
      public static String getNextSentence(final String text,
                                           final int pos)
      {
         return getSentence(text,findNextSentencePos(text,pos));
      }
      
     /**
      * Get the current paragraph from an arbitrary text position.
      * The resulting paragraph will start at a paragraph start position
      * @param text  - A source text to search from
      * @param pos   - The initial text position to start looking for the paragraph
      * @return      - The obtained paragraph or null if there is no paragraph
      */
      public static String getCurParagraph(final String text,
                                           final int pos)
      {
        return getParagraph(text,findCurParagraphPos(text,pos));
      }
    
     /**
      * Get the previous paragraph from an arbitrary text position.
      * The resulting paragraph will start a previous paragraph position
      * @param text  - A source text to search from
      * @param pos   - The initial text position to start looking for the paragraph
      * @return      - The obtained paragraph or null if there is no paragraph
      */
       public static String getPrevParagraph(final String text,
                                             final int pos)
       {
          return getParagraph(text,findPrevParagraphPos(text,pos));
       }
       
      /**
       * Get the next paragraph from an arbitrary text position.
       * The resulting paragraph will start a next paragraph position
       * @param text  - A source text to search from
       * @param pos   - The initial text position to start looking for the paragraph
       * @return      - The obtained paragraph or null if there is no paragraph
       */
       public static String getNextParagraph(final String text,
                                             final int pos)
       {
          return getParagraph(text,findNextParagraphPos(text,pos));
       }
}

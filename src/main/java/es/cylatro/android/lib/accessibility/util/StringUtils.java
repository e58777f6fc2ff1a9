/*
 * Turns times, durations and text into short strings for speech: an event time, the line around a
 * cursor, a spoken duration and a dial string. The methods are static and independent of each
 * other, and their localized words come from the Context's resources.
 */
package es.cylatro.android.lib.accessibility.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import es.cylatro.android.lib.accessibility.R;

import java.util.Date;

public class StringUtils
{
   /**
    * Puts the long date before the time unless day, month and year all match today in local time,
    * so an event from yesterday reads as the date followed by the time.
    */
   public static String getEventFriendlyString( Context c, long millis)
   {
      Date currentTime = new Date( System.currentTimeMillis());
      Date eventTime = new Date( millis);

      java.text.DateFormat df = DateFormat.getTimeFormat( c);
      String timeString = df.format( eventTime);
      df = DateFormat.getLongDateFormat( c);
      String dateString = df.format( eventTime);

      if ( currentTime.getMonth() != eventTime.getMonth() ||
         currentTime.getDate() != eventTime.getDate() ||
         currentTime.getYear() != eventTime.getYear())
      {
         timeString = dateString + " " + timeString;
      }

      return timeString;
   }
   
   
   /**
    * Returns null for null or empty text or for a cursor outside the text. The backward scan stops
    * on a line break itself, so any line after the first starts with that break, and a cursor
    * sitting on a break yields an empty string.
    */
   public static String getTextLine( String text, int cursorPos)
   {
      String retVal = null;

      if ( text != null)
      {
         try
         {
            int index = cursorPos;

            if ( index >= 0 && index < text.length() && text.length() > 0)
            {
               int start = index;

               while ( start > 0  && ( text.charAt( start) != '\n' && text.charAt( start) != '\r'))
               {
                  start--;
               }
               int end = index;

               while ( end < text.length() && ( text.charAt( end) != '\n' && text.charAt( end) != '\r'))
               {
                  end++;
               }
               retVal = text.substring( start, end);
            }
         }
         catch ( Exception e)
         {
         }
      }

      return retVal;
   }
   
   
   /**
    * Below 60 gives a count of seconds and below 3600 gives whole minutes, with the remainder
    * dropped, so 125 gives 2 minutes. Longer durations use clock form, so 3725 gives 1:02:05.
    */
   public static String getFriendlyDuration( Context c, int durationSeconds)
   {
      String retVal = null;

      if ( durationSeconds < 60)
      {
         StringBuilder s = new StringBuilder();

         s.append( durationSeconds);
         s.append( " ");
         s.append( ( durationSeconds == 1) ? c.getString( R.string.access_duration_second) : c.getString( R.string.access_duration_seconds) );
         retVal = new String( s);
      }
      else if ( durationSeconds < 3600)
      {
         StringBuilder s = new StringBuilder();   
         
         int minutes = durationSeconds / 60;

         s.append( minutes);
         s.append( " ");
         s.append( ( minutes == 1) ? c.getString( R.string.access_duration_minute) : c.getString( R.string.access_duration_minutes) );
         retVal = new String( s);
      }
      else
      {
         retVal = DateUtils.formatElapsedTime( durationSeconds);
      }

      return retVal;
   }
   
   
   /**
    * Keeps only the characters PhoneNumberUtils counts as non-separators, so "+1 (23) 45-67"
    * becomes "+1234567"; null input returns null.
    */
   public static String convertToPhoneNumber( String text)
   {
      String retVal = null;

      if ( text == null)
      {
         retVal = null;
      }
      else
      {
         retVal = new String();
         int length = text.length();

         for ( int j = 0; j < length; j++)
         {
            if ( PhoneNumberUtils.isNonSeparator( text.charAt( j)))
            {
               retVal += text.charAt( j);
            }
         }
      }
      return retVal;
   }   
}

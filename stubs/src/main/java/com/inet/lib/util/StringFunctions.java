// Stand-in for the host server (not the real framework): string helpers.
package com.inet.lib.util;

/**
 * Small helpers for strings and error texts.
 */
public class StringFunctions
{
    /**
     * Whether the string is null or has no characters.
     *
     * @param str the string
     * @return true if null or empty
     */
    public static boolean isEmpty( String str )
    {
        return str == null || str.isEmpty();
    }

    /**
     * A message for the user from an exception: the first own, non-empty message along the cause
     * chain, or the simple class name of the exception if there is none.
     *
     * @param th the exception
     * @return the message
     */
    public static String getUserFriendlyErrorMessage( Throwable th )
    {
        if( th == null )
        {
            return "";
        }
        for( Throwable t = th; t != null; t = t.getCause() == t ? null : t.getCause() )
        {
            String msg = t.getLocalizedMessage();
            // a message made from the cause alone (new Exception( cause )) says no more than the cause
            if( !isEmpty( msg ) && (t.getCause() == null || !msg.equals( t.getCause().toString() )) )
            {
                return msg;
            }
        }
        return th.getClass().getSimpleName();
    }
}

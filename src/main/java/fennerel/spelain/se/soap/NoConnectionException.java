/*
 * Exception that carries only a message; it is an XmlPullParserException, so catching parser
 * errors also catches it.
 */
package fennerel.spelain.se.soap;

import org.xmlpull.v1.XmlPullParserException;

public class NoConnectionException extends XmlPullParserException
{
    public NoConnectionException(String s)
    {
        super(s);
    }
}

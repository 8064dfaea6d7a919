/*
 * Exception that carries only a message; it is an XmlPullParserException, so catching parser
 * errors also catches it.
 */
package fennerel.spelain.se.soap;

import org.xmlpull.v1.XmlPullParserException;

public class NoResponseException extends XmlPullParserException
{
    public NoResponseException(String s)
    {
        super(s);
    }
}

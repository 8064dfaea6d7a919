/*
 * Single check deciding whether a given exception counts as a connection error.
 */
package fennerel.spelain.se.soap;

public interface ISoapExceptionListener
{
    public boolean isConnectionError(Exception e);
}

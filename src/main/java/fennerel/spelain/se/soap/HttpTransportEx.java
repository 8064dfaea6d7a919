package fennerel.spelain.se.soap;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app's SOAP transport: a 401 answer raises AuthorizationException and an empty reply
 * NoResponseException, so that soapCall and showSoapErrorMessage can tell them apart.
 */
public class HttpTransportEx extends HttpTransportSE {

	public HttpTransportEx(String url) {
		super(url);
	}

	@Override
	public void call(String soapAction, SoapEnvelope envelope) throws IOException,
			XmlPullParserException {
		try {
			super.call(soapAction, envelope);
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new AuthorizationException(e.getMessage());
			}
			throw e;
		}
		if (envelope.bodyIn == null) {
			freeConnection();
			throw new NoResponseException("No response.");
		}
	}

	/**
	 * Releases the connection of the last call.
	 */
	public void freeConnection() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}

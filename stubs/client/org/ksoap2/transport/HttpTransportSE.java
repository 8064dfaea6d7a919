// Stand-in for the ksoap2 client library's HttpTransportSE (not served by a package registry):
// POSTs the envelope with its SOAPAction header and reads the reply into envelope.bodyIn.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	public boolean debug;
	public String requestDump;
	public String responseDump;
	protected final String url;
	/** The connection of the last call. */
	protected HttpURLConnection connection;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Sends the request; a non-2xx answer raises HttpResponseException, an empty body leaves
	 * envelope.bodyIn null.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = envelope.write().getBytes("UTF-8");
		if (debug) {
			requestDump = new String(request, "UTF-8");
		}
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setFixedLengthStreamingMode(request.length);
		OutputStream os = connection.getOutputStream();
		os.write(request);
		os.close();
		int status = connection.getResponseCode();
		if (status / 100 != 2) {
			throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream is = connection.getInputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) > 0;) {
			bos.write(buf, 0, n);
		}
		is.close();
		byte[] reply = bos.toByteArray();
		if (debug) {
			responseDump = new String(reply, "UTF-8");
		}
		envelope.bodyIn = null;
		if (reply.length == 0) {
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Reads the reply with a namespace-aware DOM parser, where ksoap2 reads it with an
			// XmlPullParser, so the XmlPullParserException thrown below only wraps DOM parse
			// errors, and an IOException passes through as it is.
			envelope.parse(factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply)).getDocumentElement());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlPullParserException(e.toString());
		}
	}
}

// Stand-in for the ksoap2 client library's HttpResponseException (not served by a package
// registry): a non-2xx answer, with its status.
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
	private final int statusCode;

	public HttpResponseException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}

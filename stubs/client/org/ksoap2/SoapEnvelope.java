// Stand-in for the ksoap2 client library's SoapEnvelope (not served by a package registry):
// the SOAP 1.1 envelope that HttpTransportSE writes and reads.
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapEnvelope {
	public static final int VER11 = 110;
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The request body, a SoapObject. */
	public Object bodyOut;
	/** The reply body: the Body's first element as a SoapObject. */
	public Object bodyIn;

	/**
	 * The version is ignored, unlike ksoap2, which uses it to set the envelope's namespaces; this
	 * stub always writes SOAP 1.1.
	 */
	public SoapEnvelope(int version) {
	}

	/** The request envelope as text. */
	public String write() {
		// Unlike ksoap2, this stub writes no Header element and no type attributes on the
		// properties.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\"><v:Body>");
		SoapObject body = (SoapObject) bodyOut;
		sb.append("<n0:").append(body.getName()).append(" xmlns:n0=\"").append(escape(body.getNamespace())).append("\">");
		writeChildren(sb, body);
		sb.append("</n0:").append(body.getName()).append("></v:Body></v:Envelope>");
		return sb.toString();
	}

	private static void writeChildren(StringBuilder sb, SoapObject obj) {
		for (int i = 0; i < obj.getPropertyCount(); i++) {
			String name = obj.getPropertyName(i);
			Object value = obj.getProperty(i);
			sb.append('<').append(name).append('>');
			if (value instanceof SoapObject) {
				writeChildren(sb, (SoapObject) value);
			} else if (value != null) {
				sb.append(escape(value.toString()));
			}
			sb.append("</").append(name).append('>');
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Reads the Body of a reply envelope into bodyIn. */
	public void parse(Element envelope) {
		bodyIn = null;
		for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Body".equals(n.getLocalName())) {
				Element first = firstElement(n);
				if (first != null) {
					bodyIn = read(first);
				}
			}
		}
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	/** An element with child elements, or none at all, is a SoapObject; text alone a SoapPrimitive. */
	private static Object read(Element e) {
		if (firstElement(e) == null && e.getTextContent().length() > 0) {
			return new SoapPrimitive(e.getNamespaceURI(), e.getLocalName(), e.getTextContent());
		}
		SoapObject obj = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				obj.addProperty(n.getLocalName(), read((Element) n));
			}
		}
		return obj;
	}
}

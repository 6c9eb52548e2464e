// Stand-in for MicroEmulator 2.0.4's "https:" connection (same name, placed before microemu-javase on
// the classpath). It is the emulator's own, except that close() keeps the connection open while a
// stream opened from it is still open, as MIDP's Connection.close() says; the emulator's cuts such a
// stream off, which the REST upload reply, read after its connection is closed, runs into.
package org.microemu.cldc.https;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SecurityInfo;
import javax.net.ssl.HttpsURLConnection;

import org.microemu.cldc.CertificateImpl;
import org.microemu.cldc.SecurityInfoImpl;

public class Connection extends org.microemu.cldc.http.Connection implements HttpsConnection {

	private SecurityInfo securityInfo;

	private int openStreams;

	private boolean closing;

	public SecurityInfo getSecurityInfo() throws IOException {
		if (securityInfo == null) {
			if (cn == null) {
				throw new IOException();
			}
			if (!connected) {
				cn.connect();
				connected = true;
			}
			HttpsURLConnection https = (HttpsURLConnection) cn;
			Certificate[] certificates = https.getServerCertificates();
			if (certificates.length == 0) {
				throw new IOException();
			}
			securityInfo = new SecurityInfoImpl(https.getCipherSuite(), "TLS", new CertificateImpl((X509Certificate) certificates[0]));
		}
		return securityInfo;
	}

	public String getProtocol() {
		return "https";
	}

	public int getPort() {
		if (cn == null) {
			return -1;
		}
		int port = cn.getURL().getPort();
		return port == -1 ? 443 : port;
	}

	public synchronized InputStream openInputStream() throws IOException {
		InputStream in = super.openInputStream();
		openStreams++;
		return new FilterInputStream(in) {
			private boolean closed;

			public void close() throws IOException {
				super.close();
				synchronized (Connection.this) {
					if (!closed) {
						closed = true;
						if (--openStreams == 0 && closing) {
							Connection.super.close();
						}
					}
				}
			}
		};
	}

	public synchronized void close() throws IOException {
		if (openStreams > 0) {
			closing = true;
		} else {
			super.close();
		}
	}
}

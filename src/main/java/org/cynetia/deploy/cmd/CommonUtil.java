/*
 * Reads Properties from a classpath resource or a file, and opens a Thrift binary protocol over a
 * TCP socket that the caller later releases with closeTProtocol.
 */
package org.cynetia.deploy.cmd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

public class CommonUtil {
	/**
	 * Loads a properties file from the classpath (inside the jar).
	 */
	public static Properties getInternalEnv(String name) throws IOException {
		// A missing resource gives a null stream, so Properties.load throws NullPointerException
		// rather than IOException.
		return load(CommonUtil.class.getClassLoader().getResourceAsStream(name));
	}

	public static Properties getExternalEnv(File file) throws IOException {
		return load(new FileInputStream(file));
	}

	private static Properties load(InputStream in) throws IOException {
		// Closes the stream whether load succeeds or throws.
		try (in) {
			Properties env = new Properties();
			env.load(in);
			return env;
		}
	}

	public static TProtocol getTProtocol(String host, int port) throws TTransportException {
		TSocket socket = new TSocket(host, port);
		// Connects here, so an unreachable host fails at once with TTransportException.
		socket.open();
		return new TBinaryProtocol(socket);
	}

	public static void closeTProtocol(TProtocol protocol) {
		protocol.getTransport().close();
	}
}

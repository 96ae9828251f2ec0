/*
 * Stand-in for Apple's push gateway (gateway.push.apple.com and gateway.sandbox.push.apple.com,
 * port 2195), which cannot be reached from here. Not part of the library.
 *
 * Run from the project's root: java stubs/ApnsGateway.java
 * It listens with TLS on port 2195 at 127.0.0.1 as the production gateway and at 127.0.0.2 as the
 * sandbox gateway (stubs/hosts maps the gateways' names there), requires a client certificate
 * trusted by stubs/apns.p12, reads the binary notifications of commands 0 and 1, prints each one
 * that it accepts, and answers a refused one with the 6-byte error response before it closes the
 * connection. It runs until it is ended.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class ApnsGateway {
	static final String KEYSTORE = "stubs/apns.p12";
	static final char[] PASSWORD = "apnsstub".toCharArray();
	static final int PORT = 2195;

	public static void main(String[] args) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		listen(context, "production", "127.0.0.1");
		listen(context, "sandbox", "127.0.0.2");
	}

	static void listen(SSLContext context, final String gateway, String address) throws IOException {
		final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
		server.setNeedClientAuth(true);
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(address), PORT));
		System.out.println(gateway + " gateway listening on " + address + ":" + PORT);
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(gateway, socket)).start();
				} catch (IOException e) {
					System.out.println(gateway + " gateway: accept failed: " + e);
				}
			}
		}).start();
	}

	static void serve(String gateway, Socket socket) {
		System.out.println(gateway + " gateway: connection from " + socket.getRemoteSocketAddress());
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int command;
				try {
					command = in.readUnsignedByte();
				} catch (EOFException e) {
					return;
				}
				int id = 0;
				// Apple's gateway also takes command 2 frames, which are refused here with status
				// 1.
				if (command == 1) {
					id = in.readInt();
					in.readInt(); // expiry
				} else if (command != 0) {
					refuse(gateway, s, 1, id);
					return;
				}
				byte[] token = new byte[in.readUnsignedShort()];
				in.readFully(token);
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				int status = token.length == 0 ? 2 : token.length != 32 ? 5 : payload.length == 0 ? 4 : payload.length > 2048 ? 7 : 0;
				if (status != 0) {
					refuse(gateway, s, status, id);
					return;
				}
				System.out.println(gateway + " gateway: received id=" + id + " token=" + hex(token) + " payload="
						+ new String(payload, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			System.out.println(gateway + " gateway: connection ended: " + e);
		}
	}

	static void refuse(String gateway, Socket socket, int status, int id) throws IOException {
		System.out.println(gateway + " gateway: refused id=" + id + " status=" + status);
		socket.getOutputStream().write(ByteBuffer.allocate(6).put((byte) 8).put((byte) status).putInt(id).array());
		socket.getOutputStream().flush();
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}

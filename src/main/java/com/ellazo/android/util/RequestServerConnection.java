/*
 * Acts as a client for a request server, exchanging framed NetMessages over TLS sockets. Each
 * request method opens a socket to the stored address and port and does a handshake through
 * getTlsClient. It then writes one typed request built from DataMessages and reads one reply,
 * which filterError turns into an exception when its type is 21. The TLS session sits in a static
 * field shared by every instance, so each handshake offers the last session, and sessionClose
 * clears it. getCertificate leaves its socket and TLS client in fields on success, and
 * sendConfirmMessage must follow to use and close them.
 */
package com.ellazo.android.util;

import com.ellazo.smart.common.net.NetMessage;
import com.ellazo.smart.common.net.NetMessageFactory;
import com.ellazo.smart.common.net.NetMessageGenerator;
import com.ellazo.smart.common.net.data.DataMessage;
import com.ellazo.smart.common.net.data.DataMessageFactory;
import com.ellazo.smart.common.net.data.DataMessageGenerator;
import com.ellazo.smart.common.util.ByteUtils;
import com.ellazo.smart.common.util.StringUtils;
import com.ellazo.tls.ServerValidVerifyer;
import com.ellazo.tls.TlsClient;
import com.ellazo.tls.TlsSession;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import zenvetia.core.provider.ZenveTia;

public class RequestServerConnection {
	
	static DataMessageFactory dmf = DataMessageFactory.getInstance();
	
	private String address;
	private int port;
	/**
	 * Set from the second field of a type 1 reply by getAuthCode; stays 0 until a call succeeds.
	 */
	private int counttime = 0;
	/**
	 * SHA-256 digest of the certificate bytes returned by getCertificate; null until that call
	 * succeeds.
	 */
	private byte[] digestbyte = null;
	/**
	 * Static, so every instance resumes from and replaces the same session.
	 */
	private static TlsSession session = null;
	
	/**
	 * Set by getCertificate and read by sendConfirmMessage; calling sendConfirmMessage first fails
	 * because both are still null.
	 */
	private TlsClient tls = null;
	private Socket socket = null;
	
	public RequestServerConnection(String address, int port) {
		ZenveTia.addProvider();
		this.address = address;
		this.port = port;
	}
	
	/**
	 * Synchronized on the class so reading the previous session and storing the one connect
	 * returns happen as a single step across instances.
	 */
	private synchronized static TlsClient getTlsClient(Socket socket) throws IOException {

		socket.setKeepAlive(true);
		TlsClient tls = new TlsClient(socket.getInputStream(), socket.getOutputStream());
		tls.setSession(session);
		session = tls.connect(null, new ServerValidVerifyer());
		
		return tls;
	}
	
	
	/**
	 * Replies of any other type come back unchanged; a type 21 reply must carry at least two data
	 * messages, decoded with the platform default charset.
	 */
	public NetMessage filterError(NetMessage netMessage) {
		
		// type 21 is an error response: code and message follow
		if(netMessage.getNetHeader().getType() == 21) {
			List<DataMessage> dataMessages = netMessage.getDataMessage();
			String code = new String(dataMessages.get(0).getContentBytes());
			String msg = new String(dataMessages.get(1).getContentBytes());
			
			throw new IllegalStateException(code + " ERROR: " + msg);
		}
			
		return netMessage;
	}

	
	/**
	 * Sends a type 1 request with fields in the order dn, certificate, cardtype, encryptData. The
	 * reply's first field is the auth code and its second holds the int stored in counttime.
	 */
	public String getAuthCode(String dn, byte[] certificate, String cardtype, String encryptData) throws IOException {
		
		String authCode = null;
		
		Socket socket = new Socket(address, port);
		
		try {			
			TlsClient tls = getTlsClient(socket);
			InputStream in = tls.getInputStream();
			OutputStream out = tls.getOutputStream();
			
			NetMessageGenerator netGen = new NetMessageGenerator();
			netGen.setType(1);
			netGen.addDataMessage(DataMessageGenerator.generate(dn.getBytes()));
			netGen.addDataMessage(DataMessageGenerator.generate(certificate));
			netGen.addDataMessage(DataMessageGenerator.generate(cardtype.getBytes()));
			netGen.addDataMessage(DataMessageGenerator.generate(encryptData.getBytes()));
			
			NetMessage req = netGen.generate();
			out.write(req.encode());


			NetMessage resp = NetMessageFactory.getInstance().getNetMessage(in);
			resp = filterError(resp);
			
			List<DataMessage> dataMessages = resp.getDataMessage();
			DataMessage dm1 = dataMessages.get(0);
			DataMessage dm2 = dataMessages.get(1);
			byte[] temp = dm2.getContentBytes();
			
			
			counttime = ByteUtils.bytesToInt(dm2.getContentBytes(), 0);
			
			authCode = new String(dm1.getContentBytes());

		} finally {
			
				try {
					// Close failures are ignored so they do not hide the result or an earlier
					// exception.
					socket.close();
					
				} catch (IOException e) {
					
				}
		}

		return authCode;
	}
	
	public byte[] getCertificate(String dn, byte[] certificate) throws IOException {
		
		byte[] cert = null;

		// Stored in the field, not a local, so the following sendConfirmMessage can reuse this
		// connection.
		socket = new Socket(address, port);
		// the socket stays open on success: sendConfirmMessage continues on this connection
		try {			
			tls = getTlsClient(socket);
			InputStream in = tls.getInputStream();
			OutputStream out = tls.getOutputStream();
			
			NetMessageGenerator netGen = new NetMessageGenerator();
			netGen.setType(2);
			netGen.addDataMessage(DataMessageGenerator.generate(dn.getBytes()));
			netGen.addDataMessage(DataMessageGenerator.generate(certificate));
			
			NetMessage req = netGen.generate();
			out.write(req.encode());

			NetMessage message = NetMessageFactory.getInstance().getNetMessage(in);
			message = filterError(message);
			List<DataMessage> messageList = message.getDataMessage();
			cert = messageList.get(0).getContentBytes();
			
			ZenveTia.addProvider();
			SGMessageDigest hashfunction = null;
			String hashfilter = "SHA-256";
			try {
				hashfunction = new SGMessageDigest(hashfilter);
			} catch (SGCryptoException e) {
				// Wrapped as IOException so the catch below closes the socket before rethrowing.
				throw new IOException(e);
			}
			hashfunction.update(cert);
			
			digestbyte = hashfunction.digest();
		} catch (IOException e) {
			
				try {
					socket.close();
					
				} catch (IOException e1) {
					
				}
				throw e;
		}

		return cert;
	}
	
	/**
	 * The dn argument is only compared against the reply and is not sent. The request carries the
	 * counttime bytes alone as type 4.
	 */
	public void sendConfirmMessage(String dn, byte[] counttime) throws IOException {
		
		try
		{	
			NetMessageGenerator netGen = new NetMessageGenerator();
			
			InputStream in = tls.getInputStream();
			OutputStream out = tls.getOutputStream();
			
			netGen.setType(4);
			netGen.addDataMessage(DataMessageGenerator.generate(counttime));
			
			NetMessage req = netGen.generate();
			out.write(req.encode());
	
			
			NetMessage message = NetMessageFactory.getInstance().getNetMessage(in);
			message = filterError(message);
			List<DataMessage> messageList = message.getDataMessage();
			byte[] countdnbyte = messageList.get(0).getContentBytes();
			String countdnstr = new String(countdnbyte);

			// Exact string match on the first reply field; the error shows the raw bytes in
			// printable form.
			if (!dn.equals(countdnstr))
				throw new IOException("Illegal Confirm Message: data="
						+ StringUtils.bin2printstr(countdnbyte));

		} finally {
			// Both the TLS client and the socket are closed even on success, so confirming again
			// needs a new getCertificate call.
			tls.close();
			socket.close();
		}
	}
	
	/**
	 * Sends a type 3 request and returns the first field of the reply.
	 */
	public byte[] sendCertificate(String dn, byte[] certificate, byte[] authCode, byte[] koreapass, byte[] superPass) throws IOException {
		byte[] sendMessage = null;

		Socket socket = new Socket(address, port);
		try {
			TlsClient tls = getTlsClient(socket);
			InputStream in = tls.getInputStream();
			OutputStream out = tls.getOutputStream();
			
			NetMessageGenerator netGen = new NetMessageGenerator();
			netGen.setType(3);
			netGen.addDataMessage(DataMessageGenerator.generate(dn.getBytes()));
			netGen.addDataMessage(DataMessageGenerator.generate(certificate));
			netGen.addDataMessage(DataMessageGenerator.generate(authCode));
			// superPass is added before koreapass, the reverse of the parameter order, so the
			// server sees this field order.
			netGen.addDataMessage(DataMessageGenerator.generate(superPass));
			netGen.addDataMessage(DataMessageGenerator.generate(koreapass));
			
			NetMessage req = netGen.generate();
			out.write(req.encode());


			NetMessage message = NetMessageFactory.getInstance().getNetMessage(in);
			message = filterError(message);
			
			List<DataMessage> messageList = message.getDataMessage();
			sendMessage = messageList.get(0).getContentBytes();
		} finally {
			
				
				try {
					socket.close();
					
				} catch (IOException e) {
					
				}
		}

		return sendMessage;
	}
	
	public  int getCountTime()
	{
		return counttime;
	}	
	
	public  byte[] getDiestBytes()
	{
		return digestbyte;
	}	
	
	/**
	 * Clears the shared session, so the next handshake in any instance starts without resuming.
	 */
	public void sessionClose(){
		
		session = null;

	}
}

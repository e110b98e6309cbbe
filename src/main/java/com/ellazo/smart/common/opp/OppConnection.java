/*
 * Connects a socket to a peer, performs a bind handshake that sends a signed operator certificate
 * and receives an RSA-encrypted symmetric key, then sends and receives payloads encrypted with
 * that key inside OppMessage frames. bindSession must succeed before send or receive, which throw
 * IllegalStateException otherwise. disconnect clears the ciphers and socket, so the connection
 * must be reconnected and rebound before reuse.
 */
package com.ellazo.smart.common.opp;

import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;

import java.io.IOException;
import java.net.Socket;

import zenvetia.core.provider.oid.OID;

public class OppConnection
{
	public static byte REQ_FLAG = 0x00;
	
	public static byte REP_FLAG = 0x01;
	
	private Socket socket = null;
	private SGBlockCipher encrypter = null;
	private SGBlockCipher decrypter = null;
	
	public OppConnection()
	{
		
	}

	public OppConnection(String host, int port) throws IOException
	{
		connect(host, port);
	}
	
	public void setSocket(Socket socket) throws IOException
	{
		this.socket = socket;
	}
	
	public void connect(String host, int port) throws IOException
	{
		this.socket = new Socket(host, port);
	}

	public void bindSession(SGCertificate certificate, SGPrivateKey privateKey) throws SGCryptoException, SGException, IOException
	{
		// The signature is left empty here and set after signing, because it covers the DER
		// encoding of the request input this constructor builds.
		BindReq bindReq = new BindReq(null, certificate.getEncoded());
		
		SGSigner signer = new SGSigner("SHA1withRSA");
		
		signer.init(privateKey);
		signer.update(bindReq.getBindReqInput().getDEREncoded());
		
		byte[] signature = signer.sign();
		
		bindReq.setSignature(new DERBitString(signature));
		
		byte[] data = bindReq.getDEREncoded();
		
		write(new OppMessage(OppConnection.REQ_FLAG, data).encode());
		
		OppMessage recv = OppMessage.getInstance(socket.getInputStream());
		
		BindRep bindRep = BindRep.getInstance(ASN1Object.fromByteArray(recv.getData()));
		
		SGRsaCipher rsaCipher = new SGRsaCipher();
		
		rsaCipher.init(privateKey);
		// Only the first 16 bytes of the decrypted value are used as the key, so the reply must
		// decrypt to at least 16 bytes or the copy throws.
		byte[] symmKeyBytes = rsaCipher.doFinal(bindRep.getEncSymmKey().getBytes());
		
		byte[] keyBytes = new byte[16];
		System.arraycopy(symmKeyBytes, 0, keyBytes, 0, keyBytes.length);
		
		SGSecretKey symmKey = SGSecretKeyFactory.getInstance().generate(keyBytes, "0123456789012345".getBytes());
		
		// The cipher algorithm comes from the reply's [0]-tagged symmetric AlgorithmIdentifier,
		// mapped from OID to a name and given PKCS5 padding.
		String algOID = bindRep.getSymmAlg().getObjectId().getId();
		
		String algName = OID.getAlgName(algOID);
		
		String topBlockAlg = algName + "/PKCS5";
		
		encrypter = new SGBlockCipher(topBlockAlg);
		
		// 1 = encrypt mode
		encrypter.init(1, symmKey);
		
		decrypter = new SGBlockCipher(topBlockAlg);
		
		// 2 = decrypt mode
		decrypter.init(2, symmKey);
	}
	
	public byte[] receive() throws IOException, SGCryptoException, SGException 
	{
		if( decrypter == null )
			throw new IllegalStateException("session is not binded");
		
		OppMessage recv = OppMessage.getInstance(socket.getInputStream());
		
		// Each call reads one whole frame and decrypts its entire payload in one step.
		return decrypter.doFinal(recv.getData());
	}
	
	public void send(OppData data) throws IOException, SGCryptoException, SGException
	{
		send(data.encode().getBytes());
	}
	
	public void send(byte[] data) throws IOException, SGCryptoException, SGException
	{
		if( encrypter == null )
			throw new IllegalStateException("session is not binded");

		// Outgoing data frames carry REQ_FLAG, the same flag as the bind request.
		write(new OppMessage(OppConnection.REQ_FLAG, encrypter.doFinal(data)).encode());
	}
	
	public void disconnect()
	{
		if( encrypter != null )
			encrypter.reset();
		
		if( decrypter != null )
			decrypter.reset();

		// Close failures are ignored, so disconnect always finishes clearing state and can be
		// called repeatedly.
		if( socket != null )
		{
			try 
			{
				socket.close();
			} 
			catch (IOException e) {}
		}
		
		encrypter = null;
		decrypter = null;
		socket = null;
	}
	
	private void write(byte[] data) throws IOException
	{
		write(data, 0, data.length);
	}
	
	private void write(byte[] data, int offset, int len) throws IOException
	{
		socket.getOutputStream().write(data, offset, len);
	}
	
	private int read(byte[] data, int offset, int len) throws IOException
	{
		return socket.getInputStream().read(data, offset, len);
	}

}

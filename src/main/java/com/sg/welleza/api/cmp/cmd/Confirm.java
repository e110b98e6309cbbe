/*
 * Sends a CMP certificate confirmation for an exchange that has finished. The caller sets the
 * connection, the nonces, the transaction ID and either a session key or a private key. execute
 * then packs these into a parameter map, has MessageFactory build the message and sends its DER
 * encoding. The reply bytes are not read, and listeners are told of success with a null result.
 */
package com.sg.welleza.api.cmp.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp.request.MessageFactory;
import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.util.HashMap;

/**
 * CA 로 부터 인증서를 발급등을 받은뒤 confirm 메세지를 구성하여 전송한다.
 */
public class Confirm extends Command implements CMPCommand, PKIMessageType 
{
	public static final int FROM_USER = 0;
	public static final int FROM_CA   = 1;
	
	private UserInfo userInfo = null;
	private CMPConnection conn = null;
	private byte[] sessionKey;
	private SGPrivateKey privateKey;
	private byte[] senderNonce;
	private byte[] recipNonce;
	private byte[] transactionID;

	public Confirm(UserInfo userInfo) 
	{
		this.userInfo = userInfo;
	}

	public void setConnection(CMPConnection conn)
	{
		this.conn = conn;
	}
	
	public void setUserInfo(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}
	
	public void setSessionKey(byte[] sessionKey) 
	{
		this.sessionKey = sessionKey;
	}

	public void setPrivateKey(SGPrivateKey privateKey) 
	{
		this.privateKey = privateKey;
	}

	public void setSenderNonce(byte[] senderNonce) 
	{
		this.senderNonce = senderNonce;
	}
	
	public void setRecipNonce(byte[] recipNonce) 
	{
		this.recipNonce = recipNonce;
	}

	public void setTransactionID(byte[] transactionID) 
	{
		this.transactionID = transactionID;
	}
	
	public void execute() throws CMPException 
	{
		if( this.conn == null ) 
		{
			throw new IllegalStateException("Connection is not set");
		}
		
		HashMap params = new HashMap();
		// The session key and private key go into the map only when set, so the message builder
		// finds no entry at all rather than a null value.
		if( this.sessionKey != null ) 
		{
			params.put("SessionKey", this.sessionKey);
		}
		if( this.privateKey != null ) 
		{
			params.put("PrivateKey", this.privateKey);
		}
		// The nonces and transaction ID are stored even when null. Callers pass the response's
		// recipient nonce as the sender nonce and its sender nonce as the recipient nonce.
		params.put("SenderNonce", senderNonce);
		params.put("RecipNonce",  recipNonce);
		params.put("TransactionID", transactionID);

		// 19: certConf
		PKIMessage pkiMessage = MessageFactory.create(19, this.userInfo).build(params);

		try
		{
			byte[] message = pkiMessage.getDEREncoded();
			this.conn.sendAndReceive(message);
		}
		catch( IOException ex )
		{
			throw new CMPException(ex);
		}

		eventOnSuccess(null);
	}
	
	/**
	 * No result is kept; success is reported only through listeners.
	 */
	public Object getResult()
	{
		return null;
	}
}

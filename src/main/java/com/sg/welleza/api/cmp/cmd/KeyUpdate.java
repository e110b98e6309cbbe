/*
 * Renews a user's certificates through a CMP key update exchange. execute sends the update
 * request, checks that the reply is a key update response, decodes it with the user's current
 * private keys and verifies it. It stores the new signing certificate, the key-management
 * certificate and the CA public data. Listeners get these in a map before the confirmation is
 * sent. Here the confirmation carries the user's signing private key instead of a session key.
 */
package com.sg.welleza.api.cmp.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp.request.MessageFactory;
import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.CertRepMessageParser;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;
import java.util.HashMap;

/**
 * 인증서 키를 갱신한다.
 */
public class KeyUpdate extends Command implements CMPCommand, PKIMessageType 
{
	public static final int FROM_USER = 0;
	public static final int FROM_CA   = 1;

	private UserInfo userInfo = null;
	private CMPConnection conn = null;
	private int keyGenPosition = 0;
	private boolean keyBackup = false;
	private SGCertificate issuerCert = null;
	private SGCertificate signCert = null;
	private SGCertificate kmCert = null;
	private byte[] caPubs = null;
	
	public KeyUpdate(UserInfo userInfo) 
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

	public void setKeyGenPosition(int keyGenPosition) {
		this.keyGenPosition = keyGenPosition;
	}

	public void setKeyBackup(boolean keyBackup) {
		this.keyBackup = keyBackup;
	}
	
	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}
	
	public void execute() throws CMPException 
	{
		if( this.conn == null ) 
		{
			throw new IllegalStateException("Connection is not set");
		}
		try 
		{
			HashMap params = new HashMap();
			// Parameters go in as strings: a keyGenPosition of 0 becomes "0" and a keyBackup of
			// false becomes "false".
			params.put("keyGenPosition", keyGenPosition + "");
			params.put("keyBackup", Boolean.toString(keyBackup) );
			params.put("issuerCert", this.issuerCert);
			
			// 7: kur
			PKIMessage pkiMessage = MessageFactory.create(7, this.userInfo).build(params);

			byte[] response = this.conn.sendAndReceive(pkiMessage.getDEREncoded());			
			PKIMessageParser parser = new PKIMessageParser( this.userInfo );
			parser.setIssuerCert( this.issuerCert );
			parser.setRequestMessage( pkiMessage );
			parser.parse(response);
			
			// 8: kup
			if( parser.getBody().getTagNo() != 8 ) {
				throw new IllegalStateException("Invalid Response TagNo=" + parser.getBody().getTagNo());
			}
			
			// The user must hold a signing key pair; the key-management private key is passed only
			// when that pair exists, and null is passed otherwise.
			CertRepMessageParser body;
			if( userInfo.getKmKeyPair()!=null ) {
				body = new CertRepMessageParser(userInfo.getSignKeyPair().getPrivate(), userInfo.getKmKeyPair().getPrivate());
			}
			else {
				body = new CertRepMessageParser(userInfo.getSignKeyPair().getPrivate(), null);
			}
			body.parse(parser.getBody().getBody());
			parser.verify();

			this.caPubs = body.getCaPubs();
			this.signCert = SGCertificateFactory.getInstance().generateCertificate( (byte[])body.getCertificates().get(0) );
			// Certificate 1 is read whenever the user has a key-management pair, so such a reply
			// must carry two certificates. Without the pair, kmCert is reset to null.
			if( userInfo.getKmKeyPair()!=null ) {
				this.kmCert = SGCertificateFactory.getInstance().generateCertificate( (byte[])body.getCertificates().get(1) );
			}
			else {
				this.kmCert = null;
			}
			
			HashMap result = new HashMap();
			result.put("signCert", this.signCert);
			result.put("kmCert", this.kmCert);
			result.put("caPubs", this.caPubs);
			// The result map has the keys signCert, kmCert and caPubs, and it is delivered before
			// the confirmation.
			eventOnSuccess( result );	
			
			Confirm confirm = new Confirm(userInfo);
			confirm.setConnection( this.conn );
			// The confirmation echoes this reply, with swapped nonces and the same transaction ID.
			confirm.setSenderNonce(parser.getHeader().getRecipNonce().getOctets());
			confirm.setRecipNonce(parser.getHeader().getSenderNonce().getOctets());
			confirm.setTransactionID(parser.getHeader().getTransactionID().getOctets());
			// Confirm adds this key to its parameters only when it is not null.
			confirm.setPrivateKey(userInfo.getSignPriKey());
			confirm.execute();
		}
		catch( IOException ex1 ) {
			throw new CMPException(ex1);
		}
		catch( SGCryptoException ex1 ) {
			throw new CMPException(ex1);
		}
		catch( SGException ex1 ) {
			throw new CMPException(ex1);
		}
	}
	
	/**
	 * The getters return values from the last successful update, or null before one has run.
	 */
	public SGCertificate getSignCert() 
	{
		return this.signCert;
	}
	
	public SGCertificate getKmCert() 
	{
		return this.kmCert;
	}
	
	public byte[] getCaPubs() 
	{
		return this.caPubs;
	}
}

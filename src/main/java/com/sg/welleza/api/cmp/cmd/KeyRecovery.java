/*
 * Recovers a user's keys and certificates through a CMP key recovery exchange. execute sends a
 * recovery request built from the key generation position, the backup flag and the issuer
 * certificate, then checks that the reply is a recovery response. KeyRecRepContentParser decodes
 * the reply with the user's private keys before the signature is verified. The certificates and CA
 * public data are then stored, any recovered key-management pair is handed to userInfo and
 * listeners are notified. Last, the confirmation is sent on the same connection.
 */
package com.sg.welleza.api.cmp.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp.request.MessageFactory;
import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.KeyRecRepContentParser;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.util.HashMap;

/**
 * 인증서 키 복구 수행.
 */
public class KeyRecovery extends Command implements CMPCommand, PKIMessageType 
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
	
	public KeyRecovery(UserInfo userInfo) 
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

	public void setIssuerCert(SGCertificate issuer) {
		this.issuerCert = issuer;
	}
	
	public void execute() throws CMPException 
	{
		if( this.conn == null ) 
		{
			throw new IllegalStateException("Connection is not set");
		}
		
		try {
			HashMap params = new HashMap();
			// keyGenPosition and keyBackup travel as strings, for example 1 as "1" and false as
			// "false".
			params.put("keyGenPosition", keyGenPosition + "");
			params.put("keyBackup", Boolean.toString(keyBackup) );
			params.put("issuerCert", this.issuerCert);

			// 9: krr
			PKIMessage pkiMessage = MessageFactory.create(9, this.userInfo).build(params);
			
			byte[] response = this.conn.sendAndReceive(pkiMessage.getDEREncoded());
			
			PKIMessageParser parser = new PKIMessageParser( this.userInfo );
			parser.setIssuerCert( this.issuerCert );
			parser.setRequestMessage( pkiMessage );
			parser.parse(response);
			
			// 10: krp
			if( parser.getBody().getTagNo() != 10 ) {
				throw new IllegalStateException("Invalid Response TagNo=" + parser.getBody().getTagNo());
			}

			// The user must already hold a signing key pair; only the key-management pair may be
			// absent, in which case null is passed.
			SGPrivateKey signPriKey =  userInfo.getSignKeyPair().getPrivate();
			SGPrivateKey kmPriKey = userInfo.getKmKeyPair()!=null ? userInfo.getKmKeyPair().getPrivate() : null;
			KeyRecRepContentParser body = new KeyRecRepContentParser(signPriKey, kmPriKey );
			body.parse(parser.getBody().getBody());
			parser.verify();
			
			this.caPubs = body.getCaPubs();
			// Certificate 0 becomes signCert, and certificate 1 becomes kmCert only when it is
			// present.
			this.signCert = SGCertificateFactory.getInstance().generateCertificate( (byte[])body.getCertificates().get(0) );
			if( body.getCertificates().size() > 1 ) {
				this.kmCert = SGCertificateFactory.getInstance().generateCertificate( (byte[])body.getCertificates().get(1) );
			}
			
			// A key-management key pair the CA made or recovered is the user's from now on.
			if( body.getKmKeyPair() != null ) userInfo.setKmKeyPair(body.getKmKeyPair());
			// Listeners see the results before the confirmation is sent, so a later confirmation
			// failure does not undo their notification.
			HashMap result = new HashMap();
			result.put("signCert", this.signCert);
			result.put("kmCert", this.kmCert);
			result.put("caPubs", this.caPubs);
			eventOnSuccess( result );

			Confirm confirm = new Confirm(userInfo);
			confirm.setConnection( this.conn );
			// The nonces are swapped relative to the reply and the transaction ID is reused, which
			// ties the confirmation to this exchange. The session key comes from the recovery
			// body.
			confirm.setSenderNonce(parser.getHeader().getRecipNonce().getOctets());
			confirm.setRecipNonce(parser.getHeader().getSenderNonce().getOctets());
			confirm.setTransactionID(parser.getHeader().getTransactionID().getOctets());
			confirm.setSessionKey(body.getSessionKey());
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
	 * The getters return the last successful recovery's values, or null before one has run.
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

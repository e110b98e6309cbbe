/*
 * Runs certificate initialization registration over CMP. execute sends a request built from the
 * issuer certificate, the key generation position and the key backup flag. It checks that the
 * reply is an initialization response, decodes the issued certificates with the user's private
 * keys and reports them to listeners. It then sends the confirmation through Confirm on the same
 * connection. execute_IRIP stops after the reply and returns the parsers so that excute_Confirm
 * can send the confirmation later. The issued certificates and CA public data stay readable
 * through the getters.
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
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.util.HashMap;

/**
 * 인증서 초기화 등록을 담담한다.
 */
public class Initialization extends Command implements CMPCommand, PKIMessageType 
{	
	public static final int FROM_USER = 0;
	public static final int FROM_CA   = 1;

	private UserInfo userInfo = null;
	private int keyGenPosition = 0;
	private boolean keyBackup = false;
	private SGCertificate issuerCert = null;
	private SGCertificate signCert = null;
	private SGCertificate kmCert = null;
	private byte[] caPubs = null;
	
	private CMPConnection conn = null;
	
	public Initialization(UserInfo userInfo) 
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
	
	public void setIssuerCert(SGCertificate issuer) 
	{
		this.issuerCert = issuer;
	}

	public void setKeyGenPosition(int keyGenPosition) {
		this.keyGenPosition = keyGenPosition;
	}

	public void setKeyBackup(boolean keyBackup) {
		this.keyBackup = keyBackup;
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

			params.put("issuerCert", this.issuerCert);
			// The builder receives text: a keyGenPosition of 2 goes in as "2" and a keyBackup of
			// true as "true".
			params.put("keyGenPosition", keyGenPosition + "");
			params.put("keyBackup", Boolean.toString(keyBackup) );
			
			// 0: ir
			PKIMessage pkiMessage = MessageFactory.create(0, this.userInfo).build(params);
			
			byte[] response = this.conn.sendAndReceive(pkiMessage.getDEREncoded());
			
			PKIMessageParser parser = new PKIMessageParser( this.userInfo );
			parser.setIssuerCert( this.issuerCert );
			parser.setRequestMessage( pkiMessage );
			parser.parse(response);
			
			// 1: ip
			if( parser.getBody().getTagNo() != 1 ) 
			{
				throw new IllegalStateException("Invalid Response TagNo=" + parser.getBody().getTagNo());
			}
		
			//개인키가 있는 놈은 그것으로 해야하고 
			//req에서 주어진친구와 signature는 다른 놈을 사용할수 있다;;;
			SGPrivateKey signPriKey =  userInfo.getSignKeyPair()!=null ? userInfo.getSignKeyPair().getPrivate() : null;
			SGPrivateKey kmPriKey = userInfo.getKmKeyPair()!=null ? userInfo.getKmKeyPair().getPrivate() : null;

			CertRepMessageParser body = new CertRepMessageParser(signPriKey, kmPriKey);
			
			body.parse(parser.getBody().getBody());
			// The signature check runs only after the body is parsed, so a parse failure surfaces
			// before any verification error.
			parser.verify();

			// Certificate 0 is taken as the signing certificate and certificate 1, when present,
			// as the key-management certificate. With only one certificate, kmCert stays as it
			// was, which is null on a new command.
			this.signCert = SGCertificateFactory.getInstance().generateCertificate( (byte[])body.getCertificates().get(0) );
			if( body.getCertificates().size() > 1 ) {
				this.kmCert = SGCertificateFactory.getInstance().generateCertificate( (byte[])body.getCertificates().get(1) );
			}
			
			this.caPubs = body.getCaPubs();
			// A key-management key pair the CA made or recovered is the user's from now on.
			if( body.getKmKeyPair() != null ) userInfo.setKmKeyPair(body.getKmKeyPair());

			// Listeners get a map keyed signCert, kmCert and caPubs, where kmCert may be null.
			// They are notified before the confirmation is sent, so they see the certificates even
			// if the confirmation fails.
			HashMap result = new HashMap();
			result.put("signCert", this.signCert);
			result.put("kmCert", this.kmCert);
			result.put("caPubs", this.caPubs);
			
			eventOnSuccess( result );
			
			Confirm confirm = new Confirm(this.userInfo);
			confirm.setConnection( this.conn );
			// The confirmation answers this reply: its sender nonce is the reply's recipient nonce
			// and its recipient nonce is the reply's sender nonce. It reuses the transaction ID
			// and carries the session key that the body parser recovered.
			confirm.setSenderNonce(parser.getHeader().getRecipNonce().getOctets());
			confirm.setRecipNonce(parser.getHeader().getSenderNonce().getOctets());
			confirm.setTransactionID(parser.getHeader().getTransactionID().getOctets());
			confirm.setSessionKey(body.getSessionKey());
			confirm.execute();
		}
		catch ( IOException ie1 ) { throw new CMPException( ie1 );}
		catch ( SGCryptoException ce1 ) { throw new CMPException( ce1 ); }
		catch ( SGException e1 ) { throw new CMPException( e1 ); }
	}

	//초기화등록까지만 수행하고 IRIP에 담당자가 confirm  을 날릴수 있도록 하는 부분이다.
	public Object[] execute_IRIP() throws CMPException 
	{
		if( this.conn == null ){
			throw new IllegalStateException("Connection is not set");
		}
		
		// Slot 0 receives the PKIMessageParser and slot 1 the CertRepMessageParser; excute_Confirm
		// expects exactly this layout.
		Object[] result = new Object[2];
	
		try {
			HashMap params = new HashMap();
			params.put("issuerCert", this.issuerCert);
			params.put("keyGenPosition", keyGenPosition + "");
			params.put("keyBackup", Boolean.toString(keyBackup) );
			
			// 0: ir
			PKIMessage pkiMessage = MessageFactory.create(0, this.userInfo).build(params);
			
			byte[] response = this.conn.sendAndReceive(pkiMessage.getDEREncoded());
			
			PKIMessageParser parser = new PKIMessageParser( this.userInfo );
			parser.setIssuerCert( this.issuerCert );
			parser.setRequestMessage( pkiMessage );
			parser.parse(response);
			// Here the reply is verified once before the type check and again after the body is
			// parsed.
			parser.verify();
			// 1: ip
			if( parser.getBody().getTagNo() != 1 ) {
				throw new IllegalStateException("Invalid Response TagNo=" + parser.getBody().getTagNo());
			}
		
			SGPrivateKey signPriKey = userInfo.getSignKeyPair()!=null ? userInfo.getSignKeyPair().getPrivate() : null;
			SGPrivateKey kmPriKey = userInfo.getKmKeyPair()!=null ? userInfo.getKmKeyPair().getPrivate() : null;
			CertRepMessageParser body = new CertRepMessageParser(signPriKey, kmPriKey);
			body.parse(parser.getBody().getBody());
			parser.verify();

			this.signCert = SGCertificateFactory.getInstance().generateCertificate( (byte[])body.getCertificates().get(0) );
			if( body.getCertificates().size() > 1 ) {
				this.kmCert = SGCertificateFactory.getInstance().generateCertificate( (byte[])body.getCertificates().get(1) );
			}
			
			this.caPubs = body.getCaPubs();

			HashMap resultMap = new HashMap();
			resultMap.put("signCert", this.signCert);
			resultMap.put("kmCert", this.kmCert);
			resultMap.put("caPubs", this.caPubs);
			
			// Listeners receive the same result map as in execute, but no confirmation is sent;
			// the caller decides when to call excute_Confirm.
			eventOnSuccess( resultMap );
			
			result[0] = parser;
			result[1] = body;
			
		}
		catch ( IOException ie1 ) { throw new CMPException( ie1 );}
		catch ( SGCryptoException ce1 ) { throw new CMPException( ce1 ); }
		catch ( SGException e1 ) { throw new CMPException( e1 ); }

		
		return result;
	}
	//execute_IRIP 의 결과로 confirm 만 따로 보낼때 사용하는 메소드이다.
	public void excute_Confirm(Object[] confirmParam) throws CMPException{
	
		try {
			// confirmParam must be the array returned by execute_IRIP; other element types fail
			// with ClassCastException. The confirmation uses this command's current connection, so
			// that connection must still be set.
			PKIMessageParser parser = (PKIMessageParser)confirmParam[0];
			CertRepMessageParser body = (CertRepMessageParser)confirmParam[1];
			
			Confirm confirm = new Confirm(this.userInfo);
			confirm.setConnection( this.conn );
			confirm.setSenderNonce(parser.getHeader().getRecipNonce().getOctets());
			confirm.setRecipNonce(parser.getHeader().getSenderNonce().getOctets());
			confirm.setTransactionID(parser.getHeader().getTransactionID().getOctets());
			confirm.setSessionKey(body.getSessionKey());
			confirm.execute();
		}
		catch (CMPException ex)
		{
			throw new CMPException(ex);
		}
	}
	
	/**
	 * The getters return values from the latest successful exchange, or null before one has run.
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

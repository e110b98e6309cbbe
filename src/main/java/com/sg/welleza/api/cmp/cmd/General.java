/*
 * Fetches a CA certificate through a general message exchange. execute builds the request with no
 * parameters and sends it. PKIMessageParser then parses and verifies the reply against the request
 * and against any issuer certificate set beforehand. The certificate found in the reply replaces
 * issuerCert, is passed to listeners and stays readable through getIssuerCert.
 */
package com.sg.welleza.api.cmp.cmd;

import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp.request.MessageFactory;
import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;

/**
 * 일반 메세지(genm)를 보내 CA 인증서를 받아온다.
 */
public class General extends Command implements CMPCommand, PKIMessageType 
{
	public static final int FROM_USER = 0;
	public static final int FROM_CA   = 1;
	
	private UserInfo userInfo = null;
	private CMPConnection conn = null;
	private SGCertificate issuerCert = null;
	
	public General(UserInfo userInfo) 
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
	
	public void setIssuerCert(SGCertificate issuer) {
		this.issuerCert = issuer;
	}
	
	public void execute() throws CMPException 
	{
		if( this.conn == null ) 
		{
			throw new IllegalStateException("Connection is not set");
		}
		
		// 21: genm
		PKIMessage pkiMessage = MessageFactory.create(21, this.userInfo).build(null);

		try
		{
			byte[] response = this.conn.sendAndReceive(pkiMessage.getDEREncoded());
			PKIMessageParser parser = new PKIMessageParser( this.userInfo );
			parser.setIssuerCert( this.issuerCert );
			parser.setRequestMessage( pkiMessage );
			parser.parse(response);
			parser.verify();
			
			// 22: genp
			if( parser.getBody().getTagNo() != 22 ) {
				throw new IllegalStateException("Illegal Response Code: TagNo = " + parser.getBody().getTagNo() );
			}
			GenRepContent genRep = GenRepContent.getInstance( parser.getBody().getBody() );
			InfoTypeAndValue[] content = genRep.toInfoTypeAndValueArray();
			// Only the first info entry is read; its value is DER-encoded and decoded as a
			// certificate, so the reply must carry at least one entry.
			this.issuerCert = SGCertificateFactory.getInstance().generateCertificate( content[0].getInfoValue().getDEREncoded() );
			eventOnSuccess( this.issuerCert );
		}
		catch( IOException ex )
		{
			throw new CMPException(ex);
		}
		catch( SGCryptoException ex )
		{
			throw new CMPException(ex);
		}
		catch( SGException ex )
		{
			throw new CMPException(ex);
		}
	}
	
	/**
	 * Returns the certificate set before execute until an exchange succeeds, and from then on the
	 * one the CA sent.
	 */
	public SGCertificate getIssuerCert() 
	{
		return this.issuerCert;
	}
}

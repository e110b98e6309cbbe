/*
 * Sends a CMP revocation request (rr) for the user over a connection the caller supplies, and
 * reports the reply to listeners. setConnection must be called before execute; the issuer
 * certificate and reason are optional. execute builds the request through MessageFactory and sends
 * its DER encoding. It parses the reply, requires an rp body, calls the parser's verify and checks
 * each returned status. It then passes the user's certificates and the status codes to
 * eventOnSuccess, rethrowing IOException and SGException as CMPException.
 */
package com.sg.welleza.api.cmp.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevRepContent;
import com.sg.welleza.api.cmp.request.MessageFactory;
import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.util.HashMap;

/**
 * 인증서 폐기 또는 효력정지를 요청한다. The reason is a ReasonFlags bit (2: certificate hold); without one
 * the request builder's default applies.
 */
public class Revocation extends Command implements CMPCommand, PKIMessageType
{
	private UserInfo userInfo = null;
	private CMPConnection conn = null;
	private SGCertificate issuerCert = null;
	private Integer reason = null;

	public Revocation(UserInfo userInfo)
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

	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}

	public void setReason(int reason) {
		this.reason = Integer.valueOf(reason);
	}

	/**
	 * Runs rr, then rp. Listeners get a Map: "signCert", "kmCert" (the certificates named) and "status"
	 * (the PKIStatus of each, an int[]).
	 */
	public void execute() throws CMPException
	{
		// The connection check comes first, so nothing is built or sent without a connection.
		if( this.conn == null )
		{
			throw new IllegalStateException("Connection is not set");
		}
		try
		{
			HashMap params = new HashMap();
			if( this.reason != null ) params.put("ReasonFlag", this.reason);

			// 11: rr
			PKIMessage pkiMessage = MessageFactory.create(RR, this.userInfo).build(params);

			byte[] response = this.conn.sendAndReceive(pkiMessage.getDEREncoded());
			PKIMessageParser parser = new PKIMessageParser( this.userInfo );
			parser.setIssuerCert( this.issuerCert );
			parser.setRequestMessage( pkiMessage );
			parser.parse(response);

			// 12: rp
			if( parser.getBody().getTagNo() != RP ) {
				throw new IllegalStateException("Invalid Response TagNo=" + parser.getBody().getTagNo());
			}
			parser.verify();

			PKIStatusInfo[] statuses = RevRepContent.getInstance(parser.getBody().getBody()).getStatus();
			// status holds one entry for each PKIStatusInfo in the reply, in reply order.
			int[] status = new int[statuses.length];
			for (int i = 0; i < statuses.length; i++) {
				status[i] = statuses[i].getStatus().intValue();
				// PKIStatus 0 (accepted) and 1 (grantedWithMods) pass. Any other value, such as 2
				// (rejection), throws at once, so no event fires even if earlier entries passed.
				if (status[i] != 0 && status[i] != 1) {
					// Only the first string of the optional status text goes into the message; an
					// empty string is used when there is no text.
					String text = statuses[i].getStatusString() != null ? statuses[i].getStatusString().getStringAt(0).getString() : "";
					throw new CMPException("Revocation refused: status " + status[i] + " " + text);
				}
			}

			HashMap result = new HashMap();
			result.put("signCert", userInfo.getSignCert());
			result.put("kmCert", userInfo.getKmCert());
			result.put("status", status);
			eventOnSuccess( result );
		}
		catch( IOException ex1 ) {
			throw new CMPException(ex1);
		}
		catch( SGException ex1 ) {
			throw new CMPException(ex1);
		}
	}
}

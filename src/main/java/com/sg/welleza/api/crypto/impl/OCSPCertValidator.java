/*
 * Checks one certificate's revocation status over OCSP and throws CertValidatorException unless
 * the response confirms it good. The constructor takes its settings from CryptoConfig, and init
 * may override them from an OCSPValidateParameter. validate then builds a request carrying a fresh
 * random nonce, signed when a signing key is set, posts it over HTTP and parses the basic
 * response. It then verifies the response signature and signer chain, the responder, the nonce,
 * the time window and the status, in that order. The nonce, the checked certificate and the list
 * of failures are kept in fields, so each validate call overwrites what the previous one left.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.crypto.config.OcspValidation;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.ocsp.Signature;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.CertValidatorSPI;
import com.sg.welleza.api.crypto.OCSPValidateParameter;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGCertPath;
import com.sg.welleza.api.crypto.SGCertValidator;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRandom;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.crypto.ValidateParameter;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.common.util.SSLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

public class OCSPCertValidator implements CertValidatorSPI {

	/**
	 * Length in bytes of the random nonce that getTBSRequest puts in each request.
	 */
	static final int NONCE_LENGTH = 16;
	/**
	 * Minutes of clock slack allowed when a single response has no nextUpdate; see
	 * timeCheck(String, int).
	 */
	public static final int INTERVAL_MINUTE = 10; // 인증서 유효검증 허용시간차 : 10분
	/**
	 * Hours added to every thisUpdate and nextUpdate time before it is compared with the local
	 * clock.
	 */
	public static final int ADDHOUR = 9;
	/**
	 * Milliseconds, used by doPost as both connect and read timeout; 4000 stays in force when
	 * neither config nor init sets a value.
	 */
	private int timeout = 4000;

	/**
	 * Validates the responder's certificate chain after the response signature has been checked.
	 */
	private SGCertValidator certValidator = new SGCertValidator((short) 0);
	private String connectionUrl = null;
	private SGCertificate signingCert = null;
	private SGPrivateKey signingKey = null;
	private String loginId = null;
	private String loginPass = null;
	/**
	 * Overwritten by every getRequest call with the SHA-1 of the issuer's encoded name.
	 */
	private byte[] issuerNameHash = null;
	/**
	 * Set by getTBSRequest for every request and compared by verifyNonce with the nonce echoed in
	 * the response.
	 */
	private byte[] requestNonce = null; // request nonce
	private OCSPValidateParameter validateParam;
	private SGCertificate checkedCert = null; // the certificate being validated; its issuer may sign the response
	/**
	 * Holds one RevokedCertInfo per failing single response; verifyCertStatus clears it, and
	 * validate reports its first entry.
	 */
	private java.util.Vector revokedInfos = new java.util.Vector();

	public OCSPCertValidator() {
		// With no config or no OCSP section, the field defaults stay: 4000 ms timeout, no URL and
		// no authentication, which leaves init or the certificate to supply the URL.
		if( CryptoConfig.getInstance() == null || CryptoConfig.getInstance().getOcspValidation() == null ) {
			return;
		}
		OcspValidation ocspValidation = CryptoConfig.getInstance().getOcspValidation();
		this.timeout = ocspValidation.getConnectionTimeout();
		this.connectionUrl = ocspValidation.getConnectionUrl();
		// "sign" loads both certificate and key under the configured id, and "password" stores id
		// and password; any other type leaves all four authentication fields null, so requests go
		// unsigned and without an Authorization header.
		if ( ocspValidation.getAuthenticationType().equals("sign")) { //서명 인증을 사용하는 경우
			try{
				this.signingCert = SGCertificateFactory.getInstance().generateCertificate(ocspValidation.getSignCertificateId(), 0);
				this.signingKey = SGKeyFactory.getInstance().generatePrivate(ocspValidation.getSignCertificateId(), 0);
			}catch (SGCryptoException sce){
				// The failure is turned into an unchecked exception, with the original kept as
				// cause, so constructing the validator fails rather than running without its key.
				IllegalStateException ise = new IllegalStateException(sce.toString());
				ise.initCause(sce);
				throw ise;
			}
		} else if ( ocspValidation.getAuthenticationType().equals("password")) { //비밀번호 인증을 사용하는 경우
			this.loginId = ocspValidation.getId();
			this.loginPass = ocspValidation.getPassword();
		}

	}
	/**
	 * init with OCSPValidateParameter
	 *
	 * @param param OCSPValidateParameter
	 * @throws CertValidatorException if type of parm is not OCSPValidateParameter
	 */
	public void init(ValidateParameter param)
	throws CertValidatorException
	{
		// A null parameter is accepted and leaves the constructor's configured settings untouched.
		if (param == null) return; // the configured settings
		if(!(param instanceof OCSPValidateParameter))
		{
			throw new CertValidatorException("Illegal ValidateParameter because it is not OCSPValidateParameter.");
		}

		this.validateParam = (OCSPValidateParameter)param;


		// URL and timeout are overridden only when given: a null URL or a timeout of zero or less
		// keeps the configured value.
		if(validateParam.getURL() != null)
		{
			this.connectionUrl = validateParam.getURL();
		}
		if(validateParam.getTimeout() > 0)
		{
			this.timeout = validateParam.getTimeout();
		}

		// 1: signature login, 2: id/password login
		if (validateParam.getLoginType() == 1)
		{
			// Signature login clears any id and password, so doPost will not add Basic
			// authentication as well.
			this.signingCert =  validateParam.getOcspCertificate();
			this.signingKey = validateParam.getOscpPrivateKey();
			this.loginId = null;
			this.loginPass = null;
			return;
		}
		else if (validateParam.getLoginType() == 2)
		{
			// Clearing the signing pair both stops getOCSPRequest from signing and meets doPost's
			// condition for sending the Authorization header.
			this.signingCert =  null;
			this.signingKey = null;
			this.loginId = validateParam.getId();
			this.loginPass = validateParam.getPassword();
		}
	}



	/**
	 * certificate list를 이용해 유효성을 검증한다.
	 *
	 * @param certList SGCertificate type의 Java의 List
	 * @throws CertValidatorException 인증서 유효성 검증 실패시
	 * @see com.sg.welleza.api.crypto.SGCertValidator
	 */
	public void validate(List certList)
		throws CertValidatorException
	{
		// A null list passes without any check; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		if(certList == null){
			return;
		}
		// Only the first certificate is checked; any others in the list are ignored.
		this.validate(( SGCertificate)certList.get(0));
		return;
	}




	/**
	 * SGCertificate 를 OCSP 프로토콜을 이용해 유효성을 검증한다.
	 *
	 * @param cert 검증할 SGCertificate
	 * @throws CertValidatorException 인증서 유효성 검증 실패시
	 * @see com.sg.welleza.api.crypto.SGCertValidator
	 */
	public void validate(SGCertificate cert)
		throws CertValidatorException
	{
		// generate TBSRequest from certificate list
		OCSPRequest ocspReq = null;
		// Must be stored before verifySignature runs, because a response without certificates
		// falls back to this certificate's issuers.
		this.checkedCert = cert;
		try {
			// Building the request also generates the nonce that verifyNonce later compares
			// against.
			ocspReq = this.getOCSPRequest(new SGCertificate[]{cert});
		}
		catch (Exception e) {
			throw new CertValidatorException(e);
		}

		// encode OCSPRequest
		byte[] encodedOCSPRequest = null;
		try{
			encodedOCSPRequest = ocspReq.getEncoded();
		}
		catch (IOException re) {
			throw new CertValidatorException(re);
		}

		// download OCSP-Response
		byte[] responsedata = null;
		try{
			// CertValidatorException is rethrown as is so its message survives; any other failure
			// is wrapped.
			responsedata = this.downloadResponse(cert, encodedOCSPRequest);
		} catch (CertValidatorException ce) {
			throw ce;
		} catch (Exception e) {
			throw new CertValidatorException(e);
		}

		BasicOCSPResponse brsp = null;
		try {  // parse responsedata

			OCSPResponse rsp = OCSPResponse.getInstance(ASN1Object.fromByteArray(responsedata));

			// A non-zero status is rejected first, and its code is mapped to text by
			// getResponceStatusMessage.
			if (rsp.getResponseStatus().getValue().intValue() != 0) {
				throw new CertValidatorException("Failed in certificate verification. [Response Message: " + this.getResponceStatusMessage(rsp.getResponseStatus().getValue().intValue()) + "]");
			}

			if (!rsp.getResponseBytes().getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
				throw new CertValidatorException("Failed in certificate verification because the unknown response type has been responsed. [type: " +rsp.getResponseBytes().getResponseType().getId()+ "]");
			}

			// The response bytes hold a DER-encoded BasicOCSPResponse inside an octet string, so
			// they are decoded a second time.
			brsp = BasicOCSPResponse.getInstance(ASN1Object.fromByteArray(rsp.getResponseBytes().getResponse().getOctets()));
		}
		catch(IOException e) {
			throw new CertValidatorException("Failed in decode the response data.", e);
		}

		try  // validate response
		{
			// verify response signature
			SGCertificate[] signerCert = this.verifySignature(brsp);
			if (signerCert == null) {
				throw new CertValidatorException("A digital signature of response message is wrong.");
			}
			try {
				// The signer's chain is validated before anything the response claims is trusted.
				certValidator.validate(signerCert);
			} catch (CertValidatorException cve) {
				throw new CertValidatorException("Failed in certificate verification of OCSP server.", cve);
			}

			// verify responder certification; the issuing CA, which signs without certificates, needs no OCSP signing usage
			if (brsp.getCerts() != null && !this.isCorrectResponder(signerCert[0])) {
				throw new CertValidatorException("generated message from respondents without authority.");
			}

			// verify response nonce ( request, response가 일치하는 지 확인 처리 )
			if (!this.verifyNonce(brsp)) {
				throw new CertValidatorException("Random number of request and response does not agreement.");
			}

			// verify User(SGCertificate)'s certification status
			if (!this.verifyCertStatus(ocspReq, brsp)) {
				// Only the first recorded failure becomes the message; a false result always
				// leaves at least one entry in revokedInfos.
				throw new CertValidatorException(((RevokedCertInfo)this.revokedInfos.get(0)).toString());
			}
		}
		catch(CertValidatorException e) {
			throw e;
		}
		catch(Exception e) {
			throw new CertValidatorException(e);
		}
	}

	/***************************************************************************
	 *
	 * Private methods
	 *
	 **************************************************************************/


	private Request getRequest(SGCertificate cert) throws SGCryptoException {
		// The cast fails with ClassCastException for any SGCertificate that is not an
		// NPKICertificate.
		NPKICertificate kcert = (NPKICertificate)cert;
		SGMessageDigest hasher = new SGMessageDigest("SHA1");
		hasher.update(((NPKICertificate)cert).getX509Certificate().getIssuerX500Principal().getEncoded());
		issuerNameHash = hasher.digest();

		AlgorithmIdentifier algId = new AlgorithmIdentifier("1.3.14.3.2.26");    // SHA-1

		DEROctetString issuerKeyHash = new DEROctetString(issuerNameHash);
		DEROctetString subjectPublicKeyOctet = new DEROctetString(kcert.getExtension().getAuthorityKeyIdentifier());
		DERInteger cn = new DERInteger(new BigInteger(cert.getSerialNumber()));
		// The CertID's name-hash field gets the SHA-1 of the issuer's encoded name, its key-hash
		// field gets the certificate's authority key identifier, and the serial comes from the
		// certificate; the responder must build the same CertID for verifyCertStatus to find a
		// match.
		CertID certID = new CertID(algId, issuerKeyHash, subjectPublicKeyOctet, cn);

		return new Request(certID, null);
	}

	private TBSRequest getTBSRequest(SGCertificate[] cert, SGCertificate signCertificate ) throws SGCryptoException {

		// Requestor Name
		GeneralName requestorName = null;
		if (signCertificate != null) {
		    	// A requestor name is included only when a signing certificate is set, and it is
		    	// taken from that certificate's subject DN.
		    	requestorName = new GeneralName(new X509Name(true, signCertificate.getSubjectDN()));
		}

		// Request
		ASN1EncodableVector acv = new ASN1EncodableVector();
		for (int i = 0; i < cert.length; i++) {
			acv.add(this.getRequest(cert[i]));
		}
		DERSequence requestlist = new DERSequence(acv);

		// set extensions
		Vector extoids = new Vector();
		Vector extValues = new Vector();
		extoids.addElement(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// A new nonce is drawn for every request, replacing the one from the previous call.
		this.requestNonce = SGRandom.generateRandom(NONCE_LENGTH);
		// The nonce is wrapped in an octet string, which is wrapped again as the extension value;
		// verifyNonce unwraps the same two layers.
		extValues.addElement(new X509Extension(false, new DEROctetString(new DEROctetString(requestNonce))));
		X509Extensions tbsExtension = new X509Extensions(extoids, extValues);

		return new TBSRequest(requestorName, requestlist, tbsExtension);
	}

	private OCSPRequest getOCSPRequest(SGCertificate[] cert) throws SGCryptoException, IOException {

		TBSRequest tbsReq = this.getTBSRequest(cert, this.signingCert);

		// Generate signature
		if ((signingKey != null) && (signingCert != null)) {
			AlgorithmIdentifier sigAlgID = null;
			SGSigner signer = null;
			// The signing algorithm follows the checked certificate's own signature algorithm:
			// "SHA256withRSA", in any case, selects SHA-256 with RSA, and every other name falls
			// back to SHA-1 with RSA.
			if (cert[0].getSigAlgName().equalsIgnoreCase("SHA256withRSA")){
				sigAlgID = new AlgorithmIdentifier("1.2.840.113549.1.1.11");
				signer = new SGSigner("SHA256withRSA");
			} else {
				sigAlgID = new AlgorithmIdentifier("1.2.840.113549.1.1.5");
				signer = new SGSigner("SHA1withRSA");
			}

			signer.init(signingKey, signingCert);
			// The signature covers exactly the DER encoding of the TBSRequest that is sent.
			signer.update(tbsReq.getEncoded());
			DERBitString sign = new DERBitString(signer.sign());

			// set certificate chain
			ASN1EncodableVector acv = new ASN1EncodableVector();
			// Only the signing certificate is attached, without its issuers.
			acv.add(ASN1Object.fromByteArray(signingCert.getEncoded()));
			DERSequence vec = new DERSequence(acv);

			Signature signature = new Signature(sigAlgID, sign, vec);
			return new OCSPRequest(tbsReq, signature);
		}
		else {
			return new OCSPRequest(tbsReq, null);
		}

	}


	/**
	 * Uses the URL of the validate parameter or of the configuration if set.
	 * Otherwise uses the certificate's authority information access,
	 * or else the URL the validate parameter gives for the certificate's issuer.
	 *
	 * @param usercert checked certificate
	 * @param request encoded OCSP request
	 * @return OCSP response message
	 * @throws IOException while connection error
	 * @throws CertValidatorException if no OCSP URL is found or the request fails
	 */
	private byte[] downloadResponse(SGCertificate usercert, byte[] request) throws IOException, CertValidatorException {
		String defaultUrl;
		// A URL from init or config takes precedence, and no missing-URL error is raised on that
		// path.
		String url = this.connectionUrl;
		if(url != null)
			defaultUrl = url;
		else{
			// Without one, the certificate's authority information access value is used as the
			// URL, and the parameter's per-issuer URL is the last resort.
			String authInfoAccess = usercert.getExtension().getAuthorityInfoAccess();
			if( authInfoAccess != null )
				defaultUrl = authInfoAccess;
			else
				defaultUrl = this.validateParam == null ? null : this.validateParam.getURL(usercert.getIssuerDN());
			if(defaultUrl  == null)
				throw new CertValidatorException("The URL for OCSP isn't found!");
		}
		byte[] responseBytes = null;

		if(defaultUrl.indexOf("://") == -1){
			defaultUrl = "http://" + defaultUrl;
		}

		responseBytes = this.doPost(defaultUrl, request);

		return responseBytes;
	}

	private byte[] doGet(String url, byte[] req) throws CertValidatorException{
		HttpURLConnection httpConnection = null;
		String requrl = url + "?" + URLEncoder.encode(SGBase64.encode(req));

		try
		{
			httpConnection = (HttpURLConnection)(new URL(requrl)).openConnection();
			httpConnection.setRequestMethod("GET");
			httpConnection.setDoInput(true);

			if( httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK )
			{
				InputStream in = httpConnection.getInputStream();
				return readResponse(in, httpConnection.getContentLength());
			}
			else
			{
				throw new CertValidatorException("POST Error : " + httpConnection.getResponseMessage());
			}
		}
		catch(ConnectException e)
		{
			throw new CertValidatorException(url + " connection timeout.", e);
		}
		catch(Exception e)
		{
			throw new CertValidatorException("While got Response, an error occurred.", e);
		}
		finally
		{
			if( httpConnection != null )
			{
				try
				{
					httpConnection.disconnect();
				}
				catch(Exception ign)
				{
				}
			}
		}
	}

	byte[] doPost(String url, byte[] req)
			throws CertValidatorException
			{
		HttpURLConnection httpConnection = null;
		byte[] responseBytes;

		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try
		{
			httpConnection = (HttpURLConnection)(new URL(url)).openConnection();
			if(httpConnection instanceof HttpsURLConnection) {
				// HTTPS connections get their trust manager from SSLUtils before connecting.
				SSLUtils.setTrustManager((HttpsURLConnection)httpConnection);
			}

			httpConnection.setConnectTimeout(timeout);
			httpConnection.setReadTimeout(timeout);
			httpConnection.setUseCaches(false);
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);

			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("content-type", "application/ocsp-request");
			// Basic authentication is sent only when no signing certificate or key is set and both
			// id and password are present.
			if (this.signingCert == null && this.signingKey == null && this.loginId != null && this.loginPass != null) {
				httpConnection.setRequestProperty("Authorization",
						"Basic " + SGBase64.encode(this.loginId + ":" + this.loginPass));
			}
			httpConnection.connect();

			httpConnection.setInstanceFollowRedirects(true);

			out = new BufferedOutputStream(httpConnection.getOutputStream(),1024);
			out.write(req);
			out.flush();

			// check response
			if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new CertValidatorException("Illegal response has returned. [code: " + httpConnection.getResponseCode() + ", msg:" + httpConnection.getResponseMessage() + "]");
			}
			String contentType = httpConnection.getHeaderField("Content-Type");
			// The header must equal "application/ocsp-response" exactly, so a value with added
			// parameters or in different case is rejected.
			if (contentType == null || !contentType.equals("application/ocsp-response")) {
				throw new CertValidatorException("Illegal content-type of the response. [content-type: " + contentType +"]");
			}

			//read Response
			in = new BufferedInputStream(httpConnection.getInputStream(), 1024);
			responseBytes = readResponse(in, httpConnection.getContentLength());

		}
		catch(ConnectException rce)
		{
			// ConnectException is tested before SocketException because it is a subclass of it;
			// the two catches give different messages.
			throw new CertValidatorException(url + " connection timeout.", rce);
		}
		catch(SocketException se){
			throw new CertValidatorException("While got OCSP Response, an network error occurred.", se);
		}
		catch(Exception e){
			throw new CertValidatorException("While got OCSP Response, an error occurred.", e);
		}
		finally
		{
			// Both streams are closed with close errors ignored; the connection itself is not
			// disconnected here.
			if( out != null )
			{
				try
				{
					out.close();
				}
				catch(IOException ign)
				{
				}
			}
			if( in != null )
			{
				try
				{
					in.close();
				}
				catch(IOException ign)
				{
				}
			}
		}

		return responseBytes;
			}

	private static byte[] readResponse(InputStream in, int contentLength) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int total = 0;
		// With a known length the loop reads exactly that many bytes, or stops early at end of
		// stream; with -1 it reads until end of stream. For a length of 2500 the reads ask for
		// 1024, 1024 and then 452 bytes.
		while (contentLength < 0 || total < contentLength) {
			int len = chunk.length;
			if (contentLength >= 0 && contentLength - total < len) {
				len = contentLength - total;
			}
			int n = in.read(chunk, 0, len);
			if (n == -1) break;
			buffer.write(chunk, 0, n);
			total += n;
		}
		return buffer.toByteArray();
	}

	private boolean verifyNonce(BasicOCSPResponse brsp) {
		try {
			// A response with no extensions at all throws here, and that exception is swallowed so
			// the method returns false.
			X509Extension ext = (X509Extension)brsp.getTbsResponseData().getResponseExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			if (ext == null) {
				// A response without a nonce passes only when no nonce was sent, but getTBSRequest
				// always sets one.
				return requestNonce == null;
			}
			// The extension value is decoded as an inner octet string, matching the double
			// wrapping in getTBSRequest.
			DEROctetString fromCARative = (DEROctetString) DEROctetString.getInstance(ASN1Object.fromByteArray(ext.getValue().getOctets()));
			byte[] nonceResponse = fromCARative.getOctets();
			return equals(requestNonce, nonceResponse);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 *
	 * @param req OCSPRequest generated by SGCertificates
	 * @param brsp OCSPResponse got from VA's OCSP Responder
	 * @return <code>true</code>if all the SGCertificates in the chain is valid, or <code>false</code> otherwise.
	 * @throws CertValidatorException if the response has an illegal certificate status code
	 */
	protected boolean verifyCertStatus(OCSPRequest req, BasicOCSPResponse brsp) throws CertValidatorException {
		this.revokedInfos.clear();
		// Each requested CertID must appear among the single responses, or the whole check throws.
		Enumeration reqEnum = req.getTbsRequest().getRequestList().getObjects();

		while (reqEnum.hasMoreElements()) {
			Request request = (Request)reqEnum.nextElement();
			CertID userCertId = request.getReqCert();
			Enumeration respEnum = brsp.getTbsResponseData().getResponses().getObjects();
			boolean matched = false;

			while (respEnum.hasMoreElements()) {
				SingleResponse sr = SingleResponse.getInstance(respEnum.nextElement());

				// The CertIDs are compared as ASN.1 structures, so the hash algorithm, both hashes
				// and the serial must all match.
				if (sr.getCertID().equals(userCertId)) {
					matched = true;

					// A response outside its time window is recorded as a failure, and the scan
					// moves on to the next single response.
					if (!this.isTimeCorrect(sr)) {
						this.revokedInfos.add(new RevokedCertInfo(""+userCertId.getSerialNumber().getValue(), "Response Time Check Failure", sr.getThisUpdate().getTime()));
						continue;
					}

					// Status tag 0 is good and ends the scan for this CertID; tag 1 is revoked,
					// with its reason and time recorded; tag 2 is unknown; any other tag throws.
					if (sr.getCertStatus().getTagNo() == 0) { // good
						break;
					}
					else if (sr.getCertStatus().getTagNo() == 1) { // revoked
						RevokedInfo ri = RevokedInfo.getInstance(sr.getCertStatus().getStatus());
						this.revokedInfos.add(new RevokedCertInfo(""+userCertId.getSerialNumber().getValue(), ri.getRevocationReason() == null ? "" : ri.getRevocationReason().toString(), ri.getRevocationTime().getTime()));
						continue;
					}
					else if (sr.getCertStatus().getTagNo() == 2) {
						this.revokedInfos.add(new RevokedCertInfo(""+userCertId.getSerialNumber().getValue(), "UNKNOWN Reason", ""));
						continue;
					}
					else {
						throw new CertValidatorException("It's illegal certstatus code in the OCSP response. Code: "+sr.getCertStatus().getTagNo());
					}
				}
			}
			if (!matched) {
				throw new CertValidatorException("No certificate status for the requested certificate in the OCSP response.");
			}
		}

		// True only when no single response recorded a failure; a good entry found after a failing
		// entry for the same CertID does not remove that failure.
		return (this.revokedInfos.size() == 0);
	}

	/**
	 * Compares lengths and then bytes; a null on either side throws NullPointerException.
	 */
	protected static boolean equals(byte[] nonceRequest, byte[] nonceResponse){
		if( nonceRequest.length != nonceResponse.length )
			return false;
		for( int i = 0; i < nonceRequest.length; i++ )
		{
			if( nonceRequest[i] != nonceResponse[i] ) return false;
		}
		return true;
	}

	/**
	 * The issuers of cert (SGCertPath), as the certificate list of a response that the issuing CA
	 * signed without one.
	 */
	static ASN1Sequence issuerCerts(SGCertificate cert) throws Exception {
		List chain = new SGCertPath().getCetficiateChain(cert);
		ASN1EncodableVector issuers = new ASN1EncodableVector();
		// Starting at index 1 leaves the first entry of the chain out, so only the certificates
		// after it are used as possible signers.
		for (int i = 1; i < chain.size(); i++) issuers.add(ASN1Object.fromByteArray(((SGCertificate) chain.get(i)).getEncoded()));
		return new DERSequence(issuers);
	}

	protected SGCertificate[] verifySignature(BasicOCSPResponse brsp) throws Exception {
		byte[] tbsRspData = brsp.getTbsResponseData().getEncoded();
		ASN1Sequence seq = brsp.getCerts();
		// With no certificates in the response, the checked certificate's chain supplies them, and
		// its first remaining entry is taken as the signer.
		if (seq == null) seq = issuerCerts(checkedCert); // signed by the issuing CA, whose chain the response leaves out
		seq.getObjects();
		SGCertificate[] signerChain = new SGCertificate[seq.size()];

		for (int i = 0; i < seq.size(); i++) {
			// Each entry is re-encoded and parsed into an SGCertificate, in the order the response
			// lists them.
			signerChain[i] = SGCertificateFactory.getInstance().generateCertificate(seq.getObjectAt(i).getDERObject().getEncoded());
		}

		byte[] sig = brsp.getSignature().getBytes();
		// The verifier's algorithm name comes from the OID mapping of the response's signature
		// algorithm.
		String sigAlgName = OID.getAlgName(brsp.getSignatureAlgorithm().getObjectId().getId());
		SGSignVerifier verifier = new SGSignVerifier(sigAlgName);
		// Index 0 is taken as the signer; an empty list throws ArrayIndexOutOfBoundsException
		// here, which validate wraps.
		verifier.init(signerChain[0]);
		// The signature is checked over the DER encoding of the response data as received.
		verifier.update(tbsRspData);

		if (verifier.verify(sig)) {
			return signerChain;
		}
		else {     	// Signature verification failed.
			throw new CertValidatorException("Signature verification was failed!");
		}
	}

	protected boolean isCorrectResponder(SGCertificate signerCert) throws CertValidatorException {
		String signerEKU = null;

		try{
			signerEKU = signerCert.getExtension().getExtKeyUsage();
		}
		catch(Exception e){
			throw new CertValidatorException("no extKeyUsage field in the certificate", e);
		}

		// Only an extended key usage value equal to the OCSP signing purpose id passes.
		if( !signerEKU.equals(KeyPurposeId.id_kp_OCSPSigning.getId()) ){
			return false;
		}
		return true;
	}

	protected boolean isTimeCorrect(SingleResponse sr) {
		String thisUpdate = sr.getThisUpdate().getTime();
		String nextUpdate = null;
		if (sr.getNextUpdate() != null) {
			nextUpdate = sr.getNextUpdate().getTime();
		}

		// Without nextUpdate the response must be recent, within INTERVAL_MINUTE minutes; with
		// one, the check is against the window from thisUpdate to nextUpdate.
		if (nextUpdate == null) {
			if (!this.timeCheck(thisUpdate, INTERVAL_MINUTE)){
				return false;
			}
		} else {
			if (!this.timeCheck(thisUpdate, nextUpdate)) {
				return false;
			}
		}

		return true;
	}


	protected boolean timeCheck(String thisUpdate, int timeGap) {
		// Expects digits in the form yyyyMMddHHmmss; any length other than 14 uses only the first
		// 12 digits and sets seconds to 0.
		thisUpdate = thisUpdate.replaceAll("Z", "").replaceAll("z", "");
		Calendar thisUpdateCal = Calendar.getInstance();

		if (thisUpdate.length() == 14) {
			thisUpdateCal.set(Integer.parseInt(thisUpdate.substring(0, 4)),
					Integer.parseInt(thisUpdate.substring(4, 6))-1,
					Integer.parseInt(thisUpdate.substring(6, 8)),
					Integer.parseInt(thisUpdate.substring(8, 10)),
					Integer.parseInt(thisUpdate.substring(10, 12)),
					Integer.parseInt(thisUpdate.substring(12, 14)));
		}
		else {
			thisUpdateCal.set(Integer.parseInt(thisUpdate.substring(0, 4)),
					Integer.parseInt(thisUpdate.substring(4, 6))-1,
					Integer.parseInt(thisUpdate.substring(6, 8)),
					Integer.parseInt(thisUpdate.substring(8, 10)),
					Integer.parseInt(thisUpdate.substring(10, 12)),
					0);
		}
		// Example: thisUpdate 03:00:00 becomes 12:00:00. With the clock at 12:08 the compared time
		// is 11:58, which is not after 12:00, so the check passes; at 12:11 the compared time is
		// 12:01, and it fails.
		thisUpdateCal.add(Calendar.HOUR, ADDHOUR);
		Calendar currentCal = Calendar.getInstance();
		currentCal.add(Calendar.MINUTE, -timeGap);
		// diff the two dates and check if it's longer than specified interval
		return !currentCal.after(thisUpdateCal);
	}

	private java.util.Calendar convertCalendar(String s){
		// Parses a fixed 14-digit yyyyMMddHHmmss string into a Calendar in the default time zone;
		// a shorter string throws StringIndexOutOfBoundsException.
		s = s.replaceAll("Z", "").replaceAll("z", "");
		int year = Integer.parseInt(s.substring(0, 4));
		int month = Integer.parseInt(s.substring(4, 6))-1;
		int day = Integer.parseInt(s.substring(6, 8));
		int hour = Integer.parseInt(s.substring(8, 10));
		int min = Integer.parseInt(s.substring(10, 12));
		int sec = Integer.parseInt(s.substring(12, 14));

		Calendar calendar =  Calendar.getInstance();
		calendar.set(year, month, day, hour, min, sec);
		return calendar;
	}

	/**
	 *  status_s : Start time Of Revocation Information
	 *  status_e : End Time Of Revocation Information
	 */
	private boolean timeCheck(String status_s, String status_e){
		status_s = status_s.replaceAll("Z", "").replaceAll("z", "");
		status_e = status_e.replaceAll("Z", "").replaceAll("z", "");

		Calendar startCal = convertCalendar(status_s);
		Calendar endCal = convertCalendar(status_e);

		// shift both times by ADDHOUR before comparing with local time
		startCal.add(Calendar.HOUR, ADDHOUR);
		endCal.add(Calendar.HOUR, ADDHOUR);

		Calendar currentCal = Calendar.getInstance();

		// Fails on a reversed window or when now is past nextUpdate; a thisUpdate later than the
		// current time is not rejected.
		if (startCal.after(endCal)){
			return false;
		}
		if (currentCal.after(endCal)){
			return false;
		}
		return true;
	}


	/**
	 * Maps the OCSP response status to text; 4 and any code not listed fall to the generic
	 * message.
	 */
	private static String getResponceStatusMessage(int sCode){
		switch(sCode){
		  case 0:   return "Response has valid confirmations";
		  case 1:   return "Illegal confirmation request";
		  case 2:   return "Internal error in issuer";
		  case 3:   return "Try again later";
		  case 5:   return "Must sign the request";
		  case 6:   return "Request unauthorized";
		}

		return "The unknown status code has been responsed!";
	}


	/**
	 * One failing single response: the serial as a decimal string, a reason, and a time string
	 * that is empty for unknown status.
	 */
	class RevokedCertInfo {
		String serialNumber = null;
		String revokedReason = null;
		String revokedTime = null;

		RevokedCertInfo(String serialNumber, String revokedReason, String revokedTime) {
			this.serialNumber = serialNumber;
			this.revokedReason = revokedReason;
			this.revokedTime = revokedTime;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public String getRevokedReason() {
			return revokedReason;
		}

		public String getRevokedTime() {
			return revokedTime;
		}

		public String toString() {
			// An empty or null time leaves the "at" part out, which is the form used for unknown
			// status.
			if (this.revokedTime != null && this.revokedTime.length() > 0) {
				return "Certificate(SN="+this.serialNumber+") is revoked at "+this.revokedTime+". "+this.revokedReason;
			}
			else {
				return "Certificate(SN="+this.serialNumber+") is revoked. "+this.revokedReason;
			}
		}
	}

	public static class TimedConnection {
		public TimedConnection(HttpURLConnection conn, int timeout) throws ConnectException
		{
			boolean connected = false;
			ConnectionThread ct = new ConnectionThread(conn);
			ct.start();

			while( !connected )
			{
				if( ct.isConnected() ) connected = true;
				else
					try{ Thread.sleep(100);}catch(InterruptedException ign){}
			}

		}

		class ConnectionThread extends Thread
		{
			private HttpURLConnection _conn = null;
			private boolean _is_connected = false;

			public ConnectionThread(HttpURLConnection conn)
			{
				_conn = conn;
			}

			public void run()
			{
				try
				{
					_conn.connect();
					_is_connected = true;
				} catch (IOException e)
				{
				}
			}

			public boolean isConnected()
			{
				return _is_connected;
			}

		}
	}

}

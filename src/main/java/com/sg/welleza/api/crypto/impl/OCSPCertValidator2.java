/*
 * Checks one certificate's revocation status over OCSP. validate builds a DER request through
 * getRequest, getTBSRequest and getOCSPRequest, with a fresh random nonce and a signature when the
 * parameter supplies a key. It then picks a responder URL in downloadResponse, POSTs the request
 * through doPost and parses the basic response. The reply must pass signature verification against
 * its first certificate or the checked certificate's issuer chain, then a chain check, an extended
 * key usage check when the response carries certificates, and a nonce match. Last comes a
 * per-certificate status and freshness check that records failures in revokedInfos. requestNonce,
 * checkedCert and revokedInfos are instance fields written in one step and read in a later one, so
 * an instance serves one validation at a time and needs init before validate.
 */
package com.sg.welleza.api.crypto.impl;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.CertStatus;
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
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.CertValidatorSPI;
import com.sg.welleza.api.crypto.OCSPValidateParameter;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRandom;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.crypto.ValidateParameter;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * OCSP를 이용하여 인증서 폐지를 체크한다.<br>
 */
public class OCSPCertValidator2 implements CertValidatorSPI
{
	/**
	 * Hours added to every parsed thisUpdate and nextUpdate before they are compared with the
	 * local clock in both timeCheck overloads.
	 */
	public static final int ADDHOUR = 9;
	/**
	 * Freshness window in minutes, used by isTimeCorrect only when a single response has no
	 * nextUpdate.
	 */
	public static final int INTERVAL_MINUTE = 10;

	/**
	 * The non-test URLs in this group are chosen in downloadResponse by exact issuer DN match, and
	 * only when neither the parameter nor the certificate supplies a URL.
	 */
	public static final String KICA_SERVER_URL = "http://ocsp.zenvetia.com:9020/OCSPServer";
	public static final String SIGNKOREA_SERVER_URL = "http://ocsp.signkorea.com";
	public static final String YESSIGN_SERVER_URL = "http://ocsp.yessign.org:4612";
	public static final String NCASIGN_SERVER_URL = "http://ocsp.nca.or.kr:14203/OCSPServer";
	public static final String CROSSCERT_SERVER_URL = "http://ocsp1.crosscert.com:14203/OCSPServer";
	public static final String TRADESIGN_SERVER_URL = "http://ocsp.tradesign.net:80/OCSPServer";

	public static final String KICA_SERVER_URL_Mobile = "http://ocsp3.zenvetia.com:9040/OCSPServer";
	public static final String KICA_GATWAY_SERVER_URL = "http://ocsp.zenvetia.com:4505/OCSPServer";

	public static final String KICA_SERVER_URL_TEST = "http://ocsp.zenvetia.com:9020/OCSPServer";
	public static final String SIGNKOREA_SERVER_URL_TEST = "http://203.0.113.1/cgi-bin/vacgi.cgi";
	public static final String YESSIGN_SERVER_URL_TEST = "http://203.0.113.2:4612/";
	public static final String NCASIGN_SERVER_URL_TEST = "http://ocsp.nca.or.kr:14203/OCSPServer";
	public static final String CROSSCERT_SERVER_URL_TEST = "http://ocsp1.crosscert.com:14203/OCSPServer";

	/**
	 * Compared with String.equals against getIssuerDN(), so case, spacing and RDN order must match
	 * exactly; one entry keeps a space after cn=, and the match includes it.
	 */
	public static final String KICA_ISSUER_DN = "cn=zenveTia CA2,ou=AccreditedCA,o=KICA,c=KR";
	public static final String KICA_ISSUER_DN_Mobile = "cn=zenveTia MobileCA,ou=AccreditedCA,o=KICA,c=KR";
	public static final String SIGNKOREA_ISSUER_DN = "cn=SignKorea CA,ou=AccreditedCA,o=SignKorea,c=KR";
	public static final String YESSIGN_ISSUER_DN = "cn=yessignCA,ou=AccreditedCA,o=yessign,c=kr";
	public static final String NCASIGN_ISSUER_DN = "cn=NCASignCA,ou=AccreditedCA,o=NCASign,c=KR";
	public static final String CROSSCERT_ISSUER_DN = "cn=CrossCert Certificate Authority,ou=AccreditedCA,o=CrossCert,c=KR";
	public static final String TRADESIGN_ISSUER_DN = "cn= TradeSignCA,ou=AccreditedCA,o=TradeSign,c=KR";

	public static final String KICA_ISSUER_DN_TEST = "cn=zenveTia CA,ou=licensedCA,o=KICA,c=KR";
	public static final String SIGNKOREA_ISSUER_DN_TEST = "cn=SignKorea Test CA,ou=LicensedCA,o=SignKorea,c=KR";
	public static final String YESSIGN_ISSUER_DN_TEST = "cn=yessignCA-OCSP,ou=LicensedCA,o=yessign,c=kr";
	public static final String NCASIGN_ISSUER_DN_TEST = "cn=OCSP TESTCA1,ou=licensedCA,o=NCASign,c=KR";
	public static final String CROSSCERT_ISSUER_DN_TEST = "cn=OCSPServer,ou=licensedCA,o=CrossCert,c=KR";

	/**
	 * Byte length of the random nonce placed in each request's nonce extension.
	 */
	static final int	NONCE_LENGTH	= 16;

	protected Set				SingleResponses;
	protected String			certCrlDirName	= "ZenveTia" + File.separator;
	protected String			statusInfo;

	// 공인인증기관서버 OCSP 사용을 위해
	protected boolean isOcspserver = false;
	protected String Ocspserver_url = "";
	/**
	 * When true, downloadResponse uses the test gateway URL instead of the issuer DN table, but
	 * only after both the parameter URL and the authority info access come back null.
	 */
	boolean istest = false; //test서버 호출을 위해 사용
	String TEST_KICA_GATWAY_SERVER_URL = "http://ftca.zenvetia.com:4505";


	private OCSPValidateParameter validateParam;
	private SGCertificate checkedCert = null; // the certificate being validated; its issuer may sign the response

	/**
	 * Stores the parameter that later supplies the optional responder URL, signer certificate and
	 * signer key, so one of the init overloads must run before validate.
	 */
	public void init(OCSPValidateParameter param) throws CertValidatorException {
		this.validateParam = param;
	}

	/**
	 * Any other ValidateParameter subtype is rejected before the field changes, so a previously
	 * stored parameter stays in place.
	 */
	public void init(ValidateParameter param) throws CertValidatorException {
		if(!(param instanceof OCSPValidateParameter)) {
			throw new CertValidatorException("Illegal ValidateParameter because it is not OCSPValidateParameter.");
		}
		this.validateParam = (OCSPValidateParameter)param;
	}

	/**
	 * Milliseconds applied as both the connect and the read timeout in doPost; doGet does not use
	 * it.
	 */
	private int timeout = 4000;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * The URL is stored as given; downloadResponse adds the http scheme later only when the text
	 * lacks it.
	 */
	public void setTestOcsp(boolean istest, String TEST_KICA_GATWAY_SERVER_URL ) {
		this.istest = istest;
		this.TEST_KICA_GATWAY_SERVER_URL = TEST_KICA_GATWAY_SERVER_URL;
	}

	public void setKicaGatewayOcspServer( boolean isOcspserver ) {
		this.isOcspserver = isOcspserver;
		this.Ocspserver_url = "";
	}

	/**
	 * getRequest
	 *
	 * @param cert
	 * @throws SGCryptoException
	 */
	org.bouncycastle.asn1.ocsp.Request getRequest(SGCertificate cert) throws SGCryptoException {
		// AuthorityKeyIdentifier 부분을 사용하기 위해 NPKICertificate 로 형변환

		NPKICertificate npkiCert = (NPKICertificate) cert;
		// Builds the CertID from a SHA-1 hash of the certificate's DER issuer name. The authority
		// key identifier bytes are used directly as the issuer key hash, so the responder matches
		// only if its key hash equals that identifier. The cast above throws ClassCastException
		// for any SGCertificate that is not an NPKICertificate.
		SGMessageDigest md       = new SGMessageDigest("SHA1");
		md.update( cert.getX509Certificate().getIssuerX500Principal().getEncoded() );
		issuerNameHash           = md.digest();
		// SHA-1 OID matching the digest above; the responder's CertID must use the same algorithm
		// to compare equal in verifyCertStatus.
		AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier("1.3.14.3.2.26");
		DEROctetString issuerNameHashOctetString = new DEROctetString(issuerNameHash);
		DEROctetString issuerKeyHashOctetstring  = new DEROctetString(npkiCert.getExtension().getAuthorityKeyIdentifier());
		// BigInteger(String) parses base ten, so getSerialNumber must return decimal digits; a hex
		// string with letters throws NumberFormatException, which validate wraps.
		DERInteger serialNumber = new DERInteger(new BigInteger(cert.getSerialNumber()));
		// No per-request extensions; the nonce goes into the request-wide extensions built in
		// getTBSRequest.
		return new org.bouncycastle.asn1.ocsp.Request(new CertID(hashAlgorithm, issuerNameHashOctetString, issuerKeyHashOctetstring, serialNumber), null);
	}

	private byte[] issuerNameHash     = null;
	private byte[] requestNonce       = null;
	/**
	 * getTBSRequest
	 *
	 * @param certs
	 * @param signerCert
	 * @throws SGCryptoException
	 */
	org.bouncycastle.asn1.ocsp.TBSRequest getTBSRequest(SGCertificate[] certs, SGCertificate signerCert) throws SGCryptoException {
		// requestorName stays null, so it is omitted, when no signer certificate is given.
		GeneralName          name  = null;
		DERSequence          requestList = null;
		org.bouncycastle.asn1.x509.X509Extensions requestExtensions = null;
		if(signerCert != null) {
			// The DN string is parsed with the reverse flag set, so the encoded RDN sequence
			// starts from the last element of the string.
			name = new GeneralName(new X509Name(true, signerCert.getSubjectDN()));
		}

        ASN1EncodableVector requests = new ASN1EncodableVector();

        // One Request per certificate, in array order; an empty array yields an empty request
        // list.
        for (int i = 0; i != certs.length; i++)
        {
            requests.add(getRequest(certs[i]));
        }

        requestList = new DERSequence(requests);
        Vector extQualifiedTypes = new Vector();
        Vector extValues         = new Vector();
        // Every call draws a fresh 16-byte nonce into requestNonce and replaces any earlier one.
        // isValidNonce compares the response against this field, so building another request
        // before the response is checked makes that check fail.
        extQualifiedTypes.addElement(org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        //랜덤값 설정
        requestNonce = SGRandom.generateRandom(NONCE_LENGTH);
        // extnValue holds the DER encoding of an OCTET STRING that wraps the nonce, hence the two
        // layers; isValidNonce unwraps the same two layers. The extension is marked non-critical.
        extValues.addElement(new org.bouncycastle.asn1.x509.X509Extension(false, new DEROctetString(new DEROctetString(requestNonce))));
        requestExtensions = new org.bouncycastle.asn1.x509.X509Extensions(extQualifiedTypes, extValues);
		return new org.bouncycastle.asn1.ocsp.TBSRequest(name, requestList, requestExtensions);
	}

	/**
	 * getOCSPRequest
	 *
	 * @param certs
	 * @param signerCert
	 * @param key
	 * @throws SGCryptoException
	 * @throws IOException
	 */
	org.bouncycastle.asn1.ocsp.OCSPRequest getOCSPRequest( SGCertificate[] certs, SGCertificate signerCert, SGPrivateKey key ) throws SGCryptoException, IOException {
		// The TBS request is built first so the bytes signed below are exactly those embedded in
		// the final request; this call also refreshes requestNonce.
		org.bouncycastle.asn1.ocsp.TBSRequest tbsRequest = getTBSRequest(certs, signerCert);
		org.bouncycastle.asn1.ocsp.OCSPRequest ocspRequest = null;
		if( key != null ) {
			SGSigner ocspSigner;
			Signature signature;
			// The algorithm follows the signature algorithm name of certs[0], the certificate
			// being checked, and not the signer key. SHA256withRSA selects the
			// sha256WithRSAEncryption OID with an SHA2withRSA signer; every other name selects
			// sha1WithRSAEncryption with SHA1withRSA.
			if(certs[0].getSigAlgName().equalsIgnoreCase("SHA256withRSA")) {
				AlgorithmIdentifier algorithmIdentifier = null;
				algorithmIdentifier = new AlgorithmIdentifier("1.2.840.113549.1.1.11");
				DERBitString derBitString = null;
				ocspSigner = new SGSigner("SHA2withRSA");
				// With a key present signerCert must be non-null, since it is passed here and its
				// encoding is embedded in the signature's certificate list below.
				ocspSigner.init(key, signerCert);
		        ocspSigner.update(tbsRequest.getEncoded());
		        derBitString = new DERBitString(ocspSigner.sign());
		        ASN1EncodableVector encodableVector = new ASN1EncodableVector();
				// The signer certificate is attached as the single entry of the optional certs
				// field so the responder can check the signature with it.
				encodableVector.add(ASN1Object.fromByteArray(signerCert.getEncoded()));
				DERSequence derSequence = new DERSequence(encodableVector);
				signature = new Signature(algorithmIdentifier, derBitString, derSequence);
			}
			else {
				AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier("1.2.840.113549.1.1.5");
				DERBitString derBitString = null;
				ocspSigner = new SGSigner("SHA1withRSA");
				ocspSigner.init(key, signerCert);
		        ocspSigner.update(tbsRequest.getEncoded());
		        derBitString = new DERBitString(ocspSigner.sign());
		        ASN1EncodableVector encodableVector = new ASN1EncodableVector();
				encodableVector.add(ASN1Object.fromByteArray(signerCert.getEncoded()));
				DERSequence derSequence = new DERSequence(encodableVector);
				signature = new Signature(algorithmIdentifier, derBitString, derSequence);
			}

        	ocspRequest = new OCSPRequest(tbsRequest, signature);
		}
		else {
			// Unsigned request when no key is configured; the optional signature field is left
			// out.
			ocspRequest = new org.bouncycastle.asn1.ocsp.OCSPRequest(tbsRequest, null);
		}
		return ocspRequest;
	}

	/**
	 * Only the first element is checked. A null list returns without any check, and an empty list
	 * throws IndexOutOfBoundsException from get(0).
	 */
	public void validate(List certList) throws CertValidatorException {

		if(certList == null) return;
		SGCertificate cert = (SGCertificate)certList.get(0);
		validate(cert);
	}

	public void validate(SGCertificate cert) throws CertValidatorException {

		OCSPRequest ocspRequest = null;
		// Stored so verifySignature can fall back to this certificate's issuer chain when the
		// response carries no certificates.
		this.checkedCert = cert;
		try {
			// Any failure while building or signing the request, including a wrong certificate
			// type or serial format, is rewrapped as CertValidatorException.
			ocspRequest = getOCSPRequest(new SGCertificate[] { cert },
					                     validateParam.getOcspCertificate(),
					                     validateParam.getOscpPrivateKey());
		} catch (Exception e) {
			throw new CertValidatorException(e);
		}

		byte[] requestData = null;
		try {
			requestData = ocspRequest.getEncoded();
		} catch (IOException e) {
			throw new CertValidatorException(e);
		}

		byte[] respData = null;
		try {
			// A CertValidatorException from downloadResponse passes through unchanged so its
			// message is kept; other exceptions are wrapped.
			respData = downloadResponse(cert, requestData);

		} catch(CertValidatorException e) {
			throw e;

		} catch (Exception e) {
			throw new CertValidatorException(e);
		}

		BasicOCSPResponse basicOCSPResp = null;
		try {
			// A non-successful response status carries no responseBytes, so getResponseBytes()
			// returns null, and the resulting NullPointerException is reported as Invalid OCSP
			// Response Data.
			OCSPResponse ocspResp = OCSPResponse.getInstance(ASN1Object.fromByteArray(respData));

			// Only the basic response type is accepted. The exception thrown here is caught by the
			// catch below and rewrapped, so callers see the generic message with this one as the
			// cause.
			if (!ocspResp.getResponseBytes().getResponseType().equals(org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
				throw new CertValidatorException("Invalid OCSP Response, ResponseType: "+ocspResp.getResponseBytes().getResponseType().getId());
			}

			ASN1OctetString os = ocspResp.getResponseBytes().getResponse();
			basicOCSPResp = BasicOCSPResponse.getInstance(ASN1Object.fromByteArray(os.getOctets()));

		} catch (Exception e){
			throw new CertValidatorException("Invalid OCSP Response Data.", e);
		}

		try {
			// The checks run in this order and the first failure throws: response signature,
			// responder chain, responder extended key usage, nonce echo, then per-certificate
			// status. Status is read last, so revocation data comes only from a response that
			// passed the earlier checks.
			SGCertificate[] certs = verifySignature(basicOCSPResp);
			if (certs == null) throw new CertValidatorException("A digital signature of response message is wrong.");

			// The whole array returned by verifySignature goes to the chain validator, whether it
			// came from the response or from the checked certificate's issuer.
			CertChainValidator certPathValidator = new CertChainValidator();
			if (!certPathValidator.validator(certs)) throw new CertValidatorException("Failed in certificate verification of OCSP server.");

			// the issuing CA, which signs without certificates, needs no OCSP signing usage
			if(basicOCSPResp.getCerts() != null && !isCorrectResponder(certs[0])) throw new CertValidatorException("generated message from respondents without authority.");

			if(!isValidNonce(basicOCSPResp)) throw new CertValidatorException("Random number of request and response does not agreement.");

			// Only the first recorded entry becomes the message, e.g. Certificate(SN=12345) is
			// revoked at <time>. <reason>; any further entries stay in revokedInfos until the next
			// call clears it.
			if(!verifyCertStatus(ocspRequest, basicOCSPResp)) {
				throw new CertValidatorException(revokedInfos.get(0).toString());
			}
		}
    	catch(CertValidatorException e) {
    		throw e;
    	}
    	catch (Exception e) {
			throw new CertValidatorException(e);
		}
	}

	/**
	 * OCSP 서버에 접속, 결과를 돌려준다.
	 * @param paramCert
	 * @param reqBytes
	 * @throws IOException
	 * @throws CertValidatorException
	 */
	protected byte[] downloadResponse(SGCertificate paramCert, byte[] reqBytes) throws IOException, CertValidatorException {

		// Responder URL precedence is the parameter URL, then the certificate's authority info
		// access value, then the test gateway when istest is set, then the issuer DN table; no
		// match throws.
		String optionServerURL = validateParam.getURL();

		if (optionServerURL == null) {
			optionServerURL = paramCert.getExtension().getAuthorityInfoAccess(); // Extensions에서 URL 추출
			if (optionServerURL == null) {
				// 발급자 DN으로 OCSP 서버 URL 선택
				String ca_dn = paramCert.getIssuerDN();
				if(istest) {
					 optionServerURL = TEST_KICA_GATWAY_SERVER_URL;
				}
				else if (ca_dn.equals(KICA_ISSUER_DN)) {
					optionServerURL = KICA_SERVER_URL;
				} else if (ca_dn.equals(SIGNKOREA_ISSUER_DN)) {
					optionServerURL = SIGNKOREA_SERVER_URL;
				} else if (ca_dn.equals(YESSIGN_ISSUER_DN)) {
					optionServerURL = YESSIGN_SERVER_URL;
				} else if (ca_dn.equals(NCASIGN_ISSUER_DN)) {
					optionServerURL = NCASIGN_SERVER_URL;
				} else if (ca_dn.equals(CROSSCERT_ISSUER_DN)) {
					optionServerURL = CROSSCERT_SERVER_URL;
				}else if (ca_dn.equals(TRADESIGN_ISSUER_DN)) {
					optionServerURL = TRADESIGN_SERVER_URL;
				}else if (ca_dn.equals(KICA_ISSUER_DN_Mobile)) {
					optionServerURL = KICA_SERVER_URL_Mobile;
				}
				 else {
					 throw new CertValidatorException("OCSP Server info not found");
				 }

			}
		}

        if (optionServerURL.indexOf("http://") == -1) {
            optionServerURL = "http://"+optionServerURL;
        }

		// The DER request bytes are sent as the body of a POST.
		return doPost(optionServerURL, reqBytes);

	}

    /**
     * Sends the request as a GET with the Base64 text URL-encoded as the query string after '?',
     * using the default connection timeouts instead of the timeout field.
     */
    byte[] doGet(
    		String url,
            byte[]  request) throws CertValidatorException {

            HttpURLConnection con = null;
            try {
                URL              location = new URL(url+"?"+URLEncoder.encode(SGBase64.encode(request)));
                con                       = (HttpURLConnection)location.openConnection();

                con.setRequestMethod("GET");
                con.setDoInput(true);

                if (con.getResponseCode() != 200) {
                	throw new CertValidatorException("POST Error : "+con.getResponseMessage());
                } else {
                    InputStream in  = con.getInputStream();

                    int contentLength = con.getContentLength();
                    // The result array is sized from the Content-Length header and filled with one
                    // byte per read() call.
                    byte[] ret = new byte[contentLength];
                    int read  = 0;
                    int i     = 0;
                    while((read = in.read())!=-1){
                        ret[i] = (byte)read;
                        i++;
                    }
                    return ret;
                }
            }
            catch(ConnectException conex) {
            	// Only ConnectException, for example a refused connection, gets the URL in its
            	// message; every other failure goes to the general message below.
            	throw new CertValidatorException(url+" connection timeout.", conex);
            }
            catch (Exception ex) {
            	throw new CertValidatorException("While got Response, an error occurred.", ex);
            }
            finally {
                // disconnect runs on every path, and any exception it throws is swallowed so it
                // cannot replace the result or the original exception.
                if (con != null) {
                    try {
                        con.disconnect();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

    /**
     * POSTs the DER request with content type application/ocsp-request and returns the raw
     * response body; both connecting and reading are bounded by the timeout field.
     */
    byte[] doPost(
    		String url,
            byte[]  request) throws CertValidatorException {

            HttpURLConnection con = null;
            try {
                URL              location = new URL(url);
                con                       = (HttpURLConnection)location.openConnection();
                con.setConnectTimeout(timeout);
                con.setReadTimeout(timeout);

                con.setDoOutput(true);
                con.setDoInput(true);

                con.setRequestMethod("POST");
                con.setRequestProperty("content-type","application/ocsp-request");

                // The body must be written before getResponseCode(), which sends the request and
                // reads the status line.
                OutputStream out = con.getOutputStream();
                out.write(request);
                out.flush();

                if (con.getResponseCode() != 200) {
                	throw new CertValidatorException("POST Error : "+con.getResponseMessage());
                } else {
                    InputStream in  = con.getInputStream();

                    int contentLength = con.getContentLength();
                    // Same Content-Length-sized buffer and byte-at-a-time copy as doGet.
                    byte[] ret = new byte[contentLength];
                    int read  = 0;
                    int i     = 0;
                    while((read = in.read())!=-1){
                        ret[i] = (byte)read;
                        i++;
                    }
                    return ret;
                }
            }
            catch(ConnectException conex) {
            	// A connect or read timeout raises SocketTimeoutException, which is not a
            	// ConnectException, so it falls to the branch below and not to this message.
            	throw new CertValidatorException(url+" connection timeout.", conex);
            }
            catch (Exception ex) {
            	// This also catches the CertValidatorException thrown for a non-200 status above,
            	// so that message arrives as the cause under this one.
            	throw new CertValidatorException("While got OCSP Response, an error occurred.", ex);
            }
            finally {
                if (con != null) {
                    try {
                        con.disconnect();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

	/**
	 * Waits for conn.connect() on a helper thread, polling every 100 ms. The constructor returns
	 * once the thread reports success and throws ConnectException once the accumulated wait
	 * exceeds timeout. With timeout 250 the waits reach 100, 200 and 300 ms, and the throw comes
	 * at 300.
	 */
	public static class TimedConnection {
		public TimedConnection(HttpURLConnection conn, int timeout) throws ConnectException {
			ConnectionThread t = new ConnectionThread(conn);
			t.start();
			boolean connected = false;
			int wait_time = 0;
			while (!connected) {
				if (wait_time > timeout) {
					// The helper thread is not stopped here and may still finish connecting later.
					throw new ConnectException("Connection timed out");
				}
				if (t.isConnected()) {
					connected = true;
				} else {
					try {
						// An interrupt only shortens this sleep; the full 100 ms is still counted
						// and the interrupt flag is not restored.
						Thread.sleep(100);
					} catch (InterruptedException ie) { }
					wait_time = wait_time + 100;
				}
			}
		}
		class ConnectionThread extends Thread {
			private HttpURLConnection _conn;
			private boolean _is_connected = false;
			public ConnectionThread(HttpURLConnection conn) {
				_conn = conn;
			}
			public void run() {
				try {
					// An IOException from connect leaves the flag false, so the waiting
					// constructor keeps polling until its timeout throws.
					_conn.connect();
					_is_connected = true;
				} catch (java.io.IOException ie) { }
			}
			public boolean isConnected() {
				return _is_connected;
			}
		}
	}

	/**
	 * isValidNonce
	 */
	protected boolean isValidNonce(BasicOCSPResponse respBasic) {

		// Returns true only when the response's nonce extension holds the same bytes as
		// requestNonce, or when neither side has a nonce; any parse error leaves false. validate
		// always builds its request through getTBSRequest, which sets requestNonce, so on that
		// path a response without the extension fails.
		boolean isValid = false;
		// Return extensions of the response as an X509Extensions object 추출
		X509Extensions reponseExtensions = respBasic.getTbsResponseData().getResponseExtensions();
		// A response with no extensions at all counts as a mismatch, before the branch below is
		// reached.
		if(reponseExtensions == null) return false;

		X509Extension extension = null;
		byte[]  extOctesString  = null;

		try {
			// Return the extension for the given oid 에 해당하는 Extension을 획득
			extension = reponseExtensions.getExtension(org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_nonce);

		   	// 응답에 Nonce가 없으면 요청 Nonce도 없어야 OK
	    	if (extension == null) {
		    	if(requestNonce == null) {
		    		isValid = true;
		    	}
		   	} else {
			    // Get the Octets data from the extension
			    ASN1OctetString asn1octets = extension.getValue();
			    // Convert the Octets into byte[]
			    extOctesString             = asn1octets.getOctets();

				// Unwraps the inner OCTET STRING that getTBSRequest wrote; a parse failure here is
				// caught below and leaves the result false.
				ASN1OctetString requestNonceStr = DEROctetString.getInstance(ASN1Object.fromByteArray(extOctesString));
			    if (java.util.Arrays.equals(requestNonce, requestNonceStr.getOctets()) ) {
			    	isValid = true;
			    }
		   }
       }
       catch(Exception ignore) {}
       return isValid;
	}

	// 폐지확인 대상 인증서 정보 및 폐지정보 저장 리트스
	private Vector revokedInfos = new Vector();
	/**
	 * One failed status entry, holding the decimal serial, reason text and time string recorded by
	 * verifyCertStatus; toString builds the message validate throws.
	 */
	class RevokedCertInfo {
		String serialNumber;
		String revokedReason;
		String revokedTime;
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
			// An empty time, as recorded for unknown status, drops the time clause:
			// Certificate(SN=7) is revoked. UNKNOWN Reason.
			if(revokedTime != null && revokedTime.length() > 0) {
				return "Certificate(SN="+serialNumber+") is revoked at "+revokedTime+". "+revokedReason;
			}
			else {
				return "Certificate(SN="+serialNumber+") is revoked. "+revokedReason;
			}
		}
	}
	/**
	 * OCSP 응답에서 요청한 인증서의 상태를 확인한다.
	 * 폐지, 알 수 없음, 응답시간 오류는 revokedInfos에 저장된다.
	 *
	 * @param request
	 * @param reponse
	 * @return boolean
	 */
	protected boolean verifyCertStatus(OCSPRequest request, BasicOCSPResponse reponse) throws CertValidatorException {
		// Cleared on each call so the entries reflect only this request and response.
		revokedInfos.clear();

		@SuppressWarnings("unchecked")
		Enumeration<Request> requests = request.getTbsRequest().getRequestList().getObjects();

		while(requests.hasMoreElements())
		{
			CertID certID = requests.nextElement().getReqCert();

			@SuppressWarnings("unchecked")
			Enumeration<ASN1Object> responses = reponse.getTbsResponseData().getResponses().getObjects();
			boolean matched = false;

			while (responses.hasMoreElements())
			{
				// Each single response is compared with the requested CertID by ASN.1 equality, so
				// the hash algorithm, both hashes and the serial must all match what getRequest
				// built.
				SingleResponse singleResponse = SingleResponse.getInstance(responses.nextElement());
				RevokedInfo revokedinfo = null;
				if(singleResponse.getCertID().equals(certID))
				{
					matched = true;
					// A stale response is recorded as a failure and the scan moves on without
					// reading its status; matched is already true, so no missing-status exception
					// follows.
					if(!isTimeCorrect(singleResponse)) {
						revokedInfos.add(new RevokedCertInfo(certID.getSerialNumber().getValue()+"", " Response Time Check Failure", singleResponse.getThisUpdate().getTime()));
						continue;
					}

					CertStatus certStatus = singleResponse.getCertStatus();

					// CertStatus choice tags are 0 good, 1 revoked and 2 unknown. A good entry
					// stops the scan for this CertID, so later duplicates are not read, but a
					// revoked or unknown entry seen earlier stays recorded.
					if (certStatus.getTagNo() == 0) {
						break;  // good
					} else if (certStatus.getTagNo() == 1) {
						revokedinfo = RevokedInfo.getInstance(certStatus.getStatus());
						// A missing revocation reason becomes an empty string; otherwise the
						// reason object's toString is used as is.
						revokedInfos.add(new RevokedCertInfo(certID.getSerialNumber().getValue()+"", revokedinfo.getRevocationReason() == null ? "" : revokedinfo.getRevocationReason().toString(), revokedinfo.getRevocationTime().getTime()));

					} else if (certStatus.getTagNo() == 2) {
						// OCSP 서비스에도 등록되지 않은 인증서
						revokedInfos.add(new RevokedCertInfo(certID.getSerialNumber().getValue()+"", "UNKNOWN Reason", ""));
					} else{
						// OCSP Response에 ErrorCode가 포함되어 있을 경우
						throw new CertValidatorException("Illegal CertStatus Code in the OCSP Response. Code="+certStatus.getTagNo());
					}
				} // end of if - check equality
			} // end of while - check for response parsing
			// Each requested certificate must appear at least once among the single responses.
			if (!matched) {
				throw new CertValidatorException("No certificate status for the requested certificate in the OCSP response.");
			}
		} // end of while - check for requst parsing

		// True only when no stale, revoked or unknown entry was recorded for any requested
		// certificate.
		return (revokedInfos.size() == 0);
	}

	/**
	 * 인증서에 ExtendedKeyUsage 필드가 있는지 확인한다.
	 *
	 * @param responderCert
	 * @return boolean
	 */
	protected boolean isCorrectResponder(SGCertificate responderCert) throws CertValidatorException {

		// Returns true whenever getExtKeyUsage() completes; the returned usages are not examined,
		// and any exception from that call is treated as a missing field.
		boolean isCorrectResponder = true;
		try {
			responderCert.getExtension().getExtKeyUsage();
		} catch (Exception ex) {
			// responderCert에 ExtendedKeyUsage Field가 없으면 정상적인 Responder가 아니다.
			throw new CertValidatorException("no extKeyUsage field in the certificate", ex);
		} // end of try-catch - extendedKeyUsage field check for response signer (RA)
		return isCorrectResponder;
	}

	/**
	 * Response 시간을 확인한다.
	 * @param singleResponse
	 */
	protected boolean isTimeCorrect(SingleResponse singleResponse)
	{
		// Freshness compares thisUpdate with nextUpdate when the responder gave one; otherwise
		// thisUpdate must fall within the INTERVAL_MINUTE window.
		String thisUpdate = singleResponse.getThisUpdate().getTime();
		String nextUpdate = null;
		if(singleResponse.getNextUpdate() != null) nextUpdate = singleResponse.getNextUpdate().getTime();

		if(nextUpdate == null) {
			return timeCheck(thisUpdate, INTERVAL_MINUTE);
		}
		else {
			return timeCheck(thisUpdate, nextUpdate);
		}
	}

	/**
	 * Parses a GeneralizedTime string with its Z removed: 14 characters are read as
	 * yyyyMMddHHmmss, and any other length as yyyyMMddHHmm with seconds set to 0. A
	 * NumberFormatException from parsing is not caught here.
	 */
	protected boolean timeCheck(String thisUpdate, int interval)
	{
		thisUpdate = thisUpdate.replaceAll("Z","");
		thisUpdate = thisUpdate.replaceAll("z","");

    	Calendar to_cal = Calendar.getInstance();

		if(thisUpdate.length() == 14) {
			to_cal.set(Integer.parseInt(thisUpdate.substring(0,4)),
					   Integer.parseInt(thisUpdate.substring(4,6)) - 1,
					   Integer.parseInt(thisUpdate.substring(6,8)),
					   Integer.parseInt(thisUpdate.substring(8,10)),
					   Integer.parseInt(thisUpdate.substring(10,12)),
					   Integer.parseInt(thisUpdate.substring(12,14)));
		}
		else {
			to_cal.set(Integer.parseInt(thisUpdate.substring(0,4)),
					   Integer.parseInt(thisUpdate.substring(4,6)) - 1,
					   Integer.parseInt(thisUpdate.substring(6,8)),
					   Integer.parseInt(thisUpdate.substring(8,10)),
					   Integer.parseInt(thisUpdate.substring(10,12)),
					   0);
		}

    	Calendar ca = Calendar.getInstance();
		// 응답 시간(UTC)에 ADDHOUR(9시간)를 더해 로컬 시간과 비교한다.
		to_cal.add(Calendar.HOUR, ADDHOUR);

		ca.add(Calendar.MINUTE, -interval);
		// False when the shifted thisUpdate is older than now minus interval. With interval 10,
		// thisUpdate 01:00:00Z becomes 10:00; at a local time of 10:15 the cut-off is 10:05, which
		// is after 10:00, so false; at 10:08 the cut-off is 09:58, so true. A thisUpdate in the
		// future always passes.
		if(ca.after(to_cal)) {
			return false;
		}

    	return true;
	}

	/**
	 * Both times are parsed as in the other overload and both are shifted by ADDHOUR; the shift
	 * cancels in their mutual comparison and matters only against the local clock.
	 */
	protected boolean timeCheck(String thisUpdate, String nextUpdate)
	{
		thisUpdate = thisUpdate.replaceAll("Z","");
		thisUpdate = thisUpdate.replaceAll("z","");
		nextUpdate = nextUpdate.replaceAll("Z","");
		nextUpdate = nextUpdate.replaceAll("z","");

    	Calendar to_Aft_cal = Calendar.getInstance();
    	Calendar to_bef_cal = Calendar.getInstance();

		if(thisUpdate.length() == 14) {
			to_bef_cal.set(Integer.parseInt(thisUpdate.substring(0,4)),
					   Integer.parseInt(thisUpdate.substring(4,6)) - 1,
					   Integer.parseInt(thisUpdate.substring(6,8)),
					   Integer.parseInt(thisUpdate.substring(8,10)),
					   Integer.parseInt(thisUpdate.substring(10,12)),
					   Integer.parseInt(thisUpdate.substring(12,14)));
		}
		else {
			to_bef_cal.set(Integer.parseInt(thisUpdate.substring(0,4)),
					   Integer.parseInt(thisUpdate.substring(4,6)) - 1,
					   Integer.parseInt(thisUpdate.substring(6,8)),
					   Integer.parseInt(thisUpdate.substring(8,10)),
					   Integer.parseInt(thisUpdate.substring(10,12)),
					   0);
		}

		if(nextUpdate.length() == 14) {
			to_Aft_cal.set(Integer.parseInt(nextUpdate.substring(0,4)),
					   Integer.parseInt(nextUpdate.substring(4,6)) - 1,
					   Integer.parseInt(nextUpdate.substring(6,8)),
					   Integer.parseInt(nextUpdate.substring(8,10)),
					   Integer.parseInt(nextUpdate.substring(10,12)),
					   Integer.parseInt(nextUpdate.substring(12,14)));
		}
		else {
			to_Aft_cal.set(Integer.parseInt(nextUpdate.substring(0,4)),
					   Integer.parseInt(nextUpdate.substring(4,6)) - 1,
					   Integer.parseInt(nextUpdate.substring(6,8)),
					   Integer.parseInt(nextUpdate.substring(8,10)),
					   Integer.parseInt(nextUpdate.substring(10,12)),
					   0);
		}


    	Calendar ca = Calendar.getInstance();
		// 응답 시간(UTC)에 ADDHOUR(9시간)를 더해 로컬 시간과 비교한다.
		to_bef_cal.add(Calendar.HOUR, ADDHOUR);
		to_Aft_cal.add(Calendar.HOUR, ADDHOUR);

		// Rejects a response whose thisUpdate lies after its nextUpdate.
		if(to_bef_cal.after(to_Aft_cal)) {
			return false;
		}

    	// Rejects once the local clock passes the shifted nextUpdate; for nextUpdate 03:00:00Z
    	// that is 12:00 local time. thisUpdate is not compared with the clock here.
    	if(ca.after(to_Aft_cal)) {
    		return false;
    	}

    	return true;
	}

    /**
     * 전자서명값과 공개키를 이용하여 generated message가 위ㆍ변조 되었는지를 검증한다.
     * @param reponse
     * @return 검증에 성공하면 응답에 포함된 인증서들(없으면 발급자 인증서들), 실패하면 null
     */
    protected SGCertificate[] verifySignature(BasicOCSPResponse reponse) throws Exception
    {
		// Verifies the signature over the DER of tbsResponseData, using the algorithm name that
		// OID.getAlgName maps from the response's signature algorithm OID. The fallback below
		// reads checkedCert, so validate sets that field before calling here.
		SGCertificate[] responseCerts = null;
		byte[] covEncoded = reponse.getTbsResponseData().getEncoded();
		ASN1Sequence certs   = reponse.getCerts();
		if (certs == null) certs = OCSPCertValidator.issuerCerts(checkedCert); // signed by the issuing CA, whose chain the response leaves out
		certs.getObjects();

		// Every certificate is decoded, not only the signer, because validate passes the whole
		// array to the chain validator; an empty sequence makes responseCerts[0] below throw.
		responseCerts = new SGCertificate[certs.size()];
		for(int k=0;k<certs.size();k++){
			responseCerts[k] = SGCertificateFactory.getInstance().generateCertificate(certs.getObjectAt(k).getDERObject().getEncoded());
		}
		byte[] responseSignature = reponse.getSignature().getBytes();

        boolean signResult = false;
        SGSignVerifier sv = new SGSignVerifier(OID.getAlgName(reponse.getSignatureAlgorithm().getObjectId().getId()));
        // The signer is taken to be responseCerts[0]; a response that lists its signer at another
        // position fails verification and yields null.
        sv.init(responseCerts[0]);
    	sv.update(covEncoded);
    	signResult = sv.verify(responseSignature);

    	// A bad signature is signalled by null, not by an exception; validate turns it into its
    	// own error message.
    	if(signResult) return responseCerts;
    	else return null;
    }
}

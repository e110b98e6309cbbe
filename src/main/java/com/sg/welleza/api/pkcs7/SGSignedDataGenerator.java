package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds CMS SignedData. Types 0 and 2 embed the content and types 1 and 3 leave it out; types 0
 * and 1 digest the content once for all signers, while types 2 and 3 give each signer its own
 * SGSigner.
 */
public class SGSignedDataGenerator extends SignedDataCommon
									implements DataGenerator {

	// 0, 2: 원문 첨부 / 1, 3: 원문 분리, 0, 1: Digester 사용 / 2, 3: SGSigner 사용
	private int type = 0;
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();

	private List signerCerts = new ArrayList();

	private SGMessageDigest digester = null;
	private List signers = null;

	private byte[] encodedBytes = null;
	private byte[] timeStampTokenBytes = null;

	private String digestAlgorithm;
	
	public SGSignedDataGenerator(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	} 
	
	/**
	 * Type과 축적된 데이터를 초기화한다.
	 */
	public void reset() {
		// Clears signers, the signer certificates and the cached encodedBytes.
		this.type = 0;
		this.contents.reset();
		this.signerCerts.clear();
		this.signers = null;
		this.encodedBytes = null;
	}

	public SGSignedDataGenerator() {
		// SHA1 is the default digest algorithm name when none is given.
		this("SHA1");
	}
	
	public void addSignerCertificate(SGCertificateSet signerCertificateSet) throws SGCryptoException {
		signerCerts.add(signerCertificateSet);

		// Signers are created here if init(2) or init(3) ran before this call; certificates
		// added before init get their signers when init runs.
		if (this.type == 2 || this.type == 3) {
			// SGSigner로 직접 서명하는 경우 서명자별 SGSigner를 생성한다.
			if (signers == null) {
				signers = new ArrayList();
			}

			SGSigner signer = new SGSigner(digestAlgorithm + "with" + signerCertificateSet.getSignCertificate().getKeyAlgorithm());

			signer.init(signerCertificateSet.getSignPrivateKey(), signerCertificateSet.getSignCertificate());

			signers.add(signer);
		}
	}

	/**
	 * 서명자 인증서와 개인키를 추가한다.
	 * @param signerCert
	 * @param signerKey
	 * @throws SGCryptoException
	 */
	public void addSignerCertificate(SGCertificate signerCert, SGPrivateKey signerKey) throws SGCryptoException {
		if (signerCert == null || signerKey == null) {
			throw new SGCryptoException("Certificate is NULL");
		}
		SGCertificateSet signerCertificateSet = new SGCertificateSet();
		signerCertificateSet.setSignCertificate(signerCert);
		signerCertificateSet.setSignPrivateKey(signerKey);

		addSignerCertificate(signerCertificateSet);
	}

	/**
	 * 서명자 공개키와 개인키를 추가한다.
	 * @param signerCert
	 * @param signerKey
	 * @throws SGCryptoException
	 */
	public void addSignerCertificate(PublicKey signerCert, SGPrivateKey signerKey) throws SGCryptoException {
		if (signerCert == null || signerKey == null) {
			throw new SGCryptoException("Certificate is NULL");
		}

		// Wraps a bare public key as a RAW certificate; doEncode leaves RAW certificates out of
		// the certificate set.
		addSignerCertificate(SGCertificateFactory.getInstance("RAW").generateCertificate(signerCert.getEncoded()), signerKey);
	}

	/**
	 * 초기화를 수행한다.
	 * @param type 0, 2 - 원문첨부 서명
	 *             1, 3 - 원문분리 서명
	 * @throws SGPkcs7Exception
	 */
	public void init(int type) throws SGPkcs7Exception {
		this.type = type;

		// Types 2 and 3 get no digester, so doEncode passes a null digest and relies on the signer
		// values instead.
		if (this.type == 0 || this.type == 1) {
			try {
				// 다이제스터를 초기화한다.
				digester = new SGMessageDigest(digestAlgorithm);
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
			}
		}

		if (this.type == 2 || this.type == 3) {
			// 이미 추가된 서명자 인증서를 순서대로 다시 추가해 각각의 SGSigner를 생성한다.
			List added = signerCerts;
			signerCerts = new ArrayList();
			signers = new ArrayList();
			try {
				for (int i=0; i<added.size(); i++) {
					addSignerCertificate((SGCertificateSet) added.get(i));
				}
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception(e);
			}
		}
	}

	public void init() throws SGPkcs7Exception {
		init(0);
	}

	/**
	 * 서명 데이터 갱신.
	 * @see com.sg.welleza.api.pkcs7.DataGenerator#update(byte[])
	 * @return 전달된 데이터
	 */
	@Override
	public byte[] update(byte[] plainText) throws SGPkcs7Exception {
		return update(plainText, 0, plainText.length);
	}


	/**
	 * 서명 데이터 갱신.
	 * @see com.sg.welleza.api.pkcs7.DataGenerator#update(byte[], int, int)
	 * @return 전달된 데이터
	 */
	@Override
	public byte[] update(byte[] plainText, int offset, int length) throws SGPkcs7Exception {
		// Only attached types buffer the content, which doEncode places in the encapsulated
		// content.
		if (this.type == 0 || this.type == 2) {
			// 첨부 데이터는 내부에서 관리한다.
			contents.write(plainText, offset, length);
		}

		if (this.type == 2 || this.type == 3) {
			// SGSigner에 데이터를 전달한다.
			try {
				// Each SGSigner sees the same bytes in the same order as the others, so every
				// signer signs identical content.
				for (int i=0; i<this.signers.size(); i++) {
					((SGSigner) signers.get(i)).update(plainText, offset, length);
				}
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception(e);
			}
		} else {
			// 내부에서 Digester에 데이터를 전달한다.
			digester.update(copyBytes(plainText, offset, length));
		}

		// 전달된 데이터를 반환한다.
		byte[] encryptionData = new byte[length];
		System.arraycopy(plainText, offset, encryptionData, 0, length);

		return encryptionData;
	}

	/**
	 * 서명 데이터 갱신.
	 * @see com.sg.welleza.api.pkcs7.DataGenerator#doFinal(byte[])
	 * @return 전달된 데이터
	 */
	@Override
	public byte[] doFinal(byte[] plainText) throws SGPkcs7Exception {
		return update(plainText);
	}

	/**
	 * 서명 데이터 갱신.
	 * @see com.sg.welleza.api.pkcs7.DataGenerator#doFinal(byte[], int, int)
	 * @return 전달된 데이터
	 */
	@Override
	public byte[] doFinal(byte[] plainText, int offset, int length) throws SGPkcs7Exception {
		return update(plainText, offset, length);
	}

	/**
	 * doEncode 결과를 반환한다.
	 * @return DER 인코딩된 PKCS7 SignedData
	 * @throws SGPkcs7Exception
	 */
	@Override
	public byte[] getEncoded() throws SGPkcs7Exception {
		// Encoded once and cached; later update calls no longer change the result.
		if (this.encodedBytes == null) {
			this.encodedBytes = doEncode();
		}

		return this.encodedBytes;
	}


	/**
	 * 메시지 서명 생성
	 */
	byte[] doEncode() throws SGPkcs7Exception {
		// digest() is taken once and shared by every signer in types 0 and 1.
		byte[] digest = digester == null ? null : digester.digest();
		byte[] attachedContent = contents.toByteArray();

		try {
			ASN1EncodableVector encodableVector = new ASN1EncodableVector();

			ASN1EncodableVector signerVector = new ASN1EncodableVector();

			//  서명자 인증서 데이터 추가
			for (int i=0; i<signerCerts.size(); i++) {
				SGCertificateSet signerCert = (SGCertificateSet) signerCerts.get(i);
				if( ! signerCert.getSignCertificate().getType().equalsIgnoreCase("RAW") )
				{
					encodableVector.add(ASN1Object.fromByteArray(signerCert.getSignCertificate().getEncoded()));
				}

				byte[] signedValue = null;

				try {
					if (this.type == 2 || this.type == 3) {
						// SGSigner를 사용한 경우 서명값을 생성한다.
						signedValue = ((SGSigner) signers.get(i)).sign();
					}

					// The same timestamp token is attached to every signer.
					if( timeStampTokenBytes != null ) {
						signerVector.add(getSignerInfo(null, signerCert.getSignCertificate(), signerCert.getSignPrivateKey(), digestAlgorithm, digest, signedValue, timeStampTokenBytes)
								); 
					} else {
						signerVector.add(getSignerInfo(null, signerCert.getSignCertificate(), signerCert.getSignPrivateKey(), digestAlgorithm, digest, signedValue)
								);

					}

				} catch (SGCryptoException e) {
					throw new SGPkcs7Exception(e);
				} catch (SGException e) {
					throw new SGPkcs7Exception(e);
				}

			}

			DERSet algorithms = new DERSet();

			// Only one digest algorithm is listed, since all signers use digestAlgorithm.
			algorithms = addObject(algorithms, new AlgorithmIdentifier(new DERObjectIdentifier(OID.getAlgOid(digestAlgorithm)), new DERNull()));

			ContentInfo contentInfo = null;

			// Detached types give a data ContentInfo with no content.
			if (this.type != 0 && this.type != 2) {
				contentInfo = new ContentInfo(CMSObjectIdentifiers.data, null);
			} else {
				contentInfo = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(attachedContent));
			}

			SignedData signedData = 
				new SignedData
					(
						algorithms,
						contentInfo,
						new DERSet(encodableVector),
						null,
						new DERSet(signerVector)
					);

			ContentInfo cinfo = new ContentInfo(CMSObjectIdentifiers.signedData, signedData);

			return cinfo.getDEREncoded();
		} catch (IOException e) {
			throw new SGPkcs7Exception(e.getMessage());
		}
	}

	/**
	 * 인코딩된 데이터를 문자열로 구한다.
	 * @return PEM 형식 문자열
	 * @throws SGPkcs7Exception
	 */
	public String getEncodedString() throws SGPkcs7Exception {
		return P7Utillities.toPEM(getEncoded());
	}

	/**
	 * TimeStampToken 설정
	 */	
	public void setTimeStampToken(byte[] timeStampToken)
	{
		this.timeStampTokenBytes = timeStampToken;
	}

	@Override
	public byte[] doFinal() throws SGPkcs7Exception {
		// Produces no output; the signature comes from getEncoded.
		return new byte[0];
	}

}

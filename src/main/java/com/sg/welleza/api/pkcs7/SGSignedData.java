package com.sg.welleza.api.pkcs7;

import com.ellazo.log.LogManager;
import com.ellazo.log.Logger;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * Parses and verifies CMS SignedData (type 0 keeps the content inside the message, type 1 receives
 * it separately) and can add further signers to a decoded message before re-encoding it.
 */
public class SGSignedData extends SignedDataCommon
							implements DataParser {

	private static Logger log = LogManager.getInstance().getLogger(SGSignedData.class);

	// 0: 원문 첨부 서명, 1: 원문 분리 서명
	protected int type = 0;

	private SignedData signedData = null;
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();

	private SGMessageDigest[] digesters = null;
	private HashMap digestMap = null;
	private HashMap verifierMap = null;
	private SGSignVerifier[] signVerifiers = null;

	/**
	 * Type을 설정하여 분리서명 여부를 설정
	 * 분리서명일 경우 서명대상 Data를 외부에서 전달받아야 한다.
	 * @param type
	 */
	public void init(int type) {
		init(type, null);
	}
	
	/**
	 * Type을 설정
	 * @param type
	 */
	public void init(int type, SGCertificate[] signerCerts) {
		this.type = type;
		this.customSignerCerts = signerCerts;
	}

	/**
	 * 분리서명의 경우 외부에서 받은 Data를 이용한 초기화
	 * 전달된 decodedData를 분석하여, SignerInfo와 SignerDigest정보를 확보
	 * @param decodedData
	 */
	@Override
	public void setDetachedData(byte[] decodedData) throws SGPkcs7Exception {
		if (this.type != 1) {
			throw new IllegalStateException("Not detached type!");
		}

		// Data 디코딩과 동시에 SignedData 생성.
		doDecode(decodedData);
		// Signature 검증을 위한 Digester등을 생성한다.
		initDigesters();
	}
	
	/**
	 * Same as setDetachedData but forces type 1 first, so it never throws for a wrong type.
	 */
	public void initDetached(byte[] decodedData) throws SGPkcs7Exception {
		this.type = 1;
		
		// Data 디코딩과 동시에 SignedData 생성.
		doDecode(decodedData);
		// Signature 검증을 위한 Digester등을 생성한다.
		initDigesters();
	}

	/**
	 * signedMessage에 대해 디코딩 처리.
	 * @param signedMessage
	 * @throws SGPkcs7Exception
	 */
	public void doDecode(byte[] signedMessage) throws SGPkcs7Exception {
		// Replaces signedData on every call; contentData is taken from the encapsulated content,
		// and is cleared when a detached message has no content.
		ContentInfo cinfo = getContentInfo(signedMessage);
		

		signedData = SignedData.getInstance(cinfo.getContent());

		if(signedData.getEncapContentInfo().getContent() == null) {
			// 원문을 PKCS#7에 첨부하지 않은 경우
			contentData = null;
		} else {
			if (signedData.getEncapContentInfo().getContent() instanceof ASN1OctetString) {
				contentData = DEROctetString.getInstance(
						signedData.getEncapContentInfo().getContent()).getOctets();
			} else {
				// 원문이 OCTET STRING이 아닌 경우 DER 인코딩을 원문으로 사용한다.
				try {
					contentData = signedData.getEncapContentInfo().getContent().getDERObject().getEncoded();
				} catch (IOException e) {
					throw new SGPkcs7Exception("Failed to parse the content data in the signed data.", e);
				}
			}
		}
	}

	/**
	 * 원문 첨부 서명일 경우 초기화 한다.
	 */
	public void initAttached() {
		this.type = 0;
	}

	/**
	 * SignedData 데이터 갱신.
	 * @see com.sg.welleza.api.pkcs7.DataParser#update(byte[])
	 */
	@Override
	public byte[] update(byte[] signedMessage) throws SGPkcs7Exception {
		return update(signedMessage, 0, signedMessage.length);
	}

	/**
	 * SignedData 데이터 갱신.
	 * @see com.sg.welleza.api.pkcs7.DataParser#update(byte[], int, int)
	 */
	@Override
	public byte[] update(byte[] signedMessage, int offset, int length) throws SGPkcs7Exception {
		// In attached mode nothing is verified here and an empty array is returned; the whole
		// encoded message must be buffered until verify() decodes it.
		if (this.type == 0) {
			//  첨부서명은 update 단계에서는 축적만 한다.
			contents.write(signedMessage, offset, length);
			// Callers in attached mode get the content only from verify() or doFinal(), never from
			// update.
			return new byte[0];
		} else {
			//  Digester & Verifier에 데이터를 전달한다.
			if (digesters != null) {
				// Detached mode feeds every chunk to each digester and verifier, so initDigesters
				// must have run (via setDetachedData or initDetached) before any update.
				for (int index=0; index<digesters.length; index++) {
					digesters[index].update(signedMessage, offset, length);
				}
			}
			if (signVerifiers != null) {
				try {
					for (int index=0; index<signVerifiers.length; index++) {
						signVerifiers[index].update(signedMessage, offset, length);
					}
				} catch (SGCryptoException e) {
					throw new SGPkcs7Exception(e);
				} catch (SGException e) {
					throw new SGPkcs7Exception(e);
				}
			}

			// 전달된 데이터를 반환한다.
			byte[] decryptedData = new byte[length];
			// Detached mode echoes the input slice back unchanged, e.g. offset 2 and length 3 on a
			// 10-byte array returns those 3 bytes.
			System.arraycopy(signedMessage, offset, decryptedData, 0, length);

			return decryptedData;
		}
	}

	@Override
	public byte[] doFinal() throws SGPkcs7Exception {
		return verify();
	}

	/**
	 * SignedData 데이터 갱신.
	 * @see com.sg.welleza.api.pkcs7.DataParser#doFinal(byte[])
	 */
	@Override
	public byte[] doFinal(byte[] signedMessage) throws SGPkcs7Exception {
		// doFinal with data only updates; verification happens in the no-argument doFinal().
		return update(signedMessage);
	}

	/**
	 * SignedData 데이터 갱신.
	 * @see com.sg.welleza.api.pkcs7.DataParser#doFinal(byte[], int, int)
	 */
	@Override
	public byte[] doFinal(byte[] signedMessage, int offset, int length) throws SGPkcs7Exception {
		return update(signedMessage, offset, length);
	}

	/**
	 * 서명 검증, 검증에 성공할 경우 Content 데이터를 반환한다.
	 * 그렇지 않은 경우 예외를 발생시킨다.
	 */
	public byte[] verify() throws SGPkcs7Exception {
		if (this.type == 0) {
			//  첨부서명은 축적된 데이터를 디코딩한 뒤 원문으로 검증한다.

			doDecode(contents.toByteArray());

			// Clearing the buffer after decoding lets the same instance accumulate a new message;
			// initDigesters must follow doDecode because it reads the new signedData.
			contents.reset();
			initDigesters();

			// Attached verification needs the content inside the message; a detached message
			// decoded in type 0 ends here.
			if(contentData == null) {
				throw new IllegalArgumentException("Illegal SignedData: Content is null!!");
			}

			if (digesters != null) {
				for (int index=0; index<digesters.length; index++) {
					digesters[index].update(contentData);
				}
			}

			if (signVerifiers != null) {
				try {
					for (int index=0; index<signVerifiers.length; index++) {
						signVerifiers[index].update(contentData);
					}
				} catch (SGCryptoException e) {
					throw new SGPkcs7Exception(e);
				} catch (SGException e) {
					throw new SGPkcs7Exception(e);
				}
			}
		}

		// Runs for both modes; in detached mode the digesters and verifiers already hold the
		// external data from update.
		verifySign(null, digestMap, verifierMap, signedData.getCertificates(), signedData.getSignerInfos());

		if( this.type == 0 ) 
		{
			return contentData;
		}
		else
		{
			// Detached verification returns no content because the caller already has it.
			return new byte[0];			
		}
	}

	/**
	 * 서명자 추가
	 * @param signerCert 서명을 수행할 서명자의 인증서
	 * @param signerKey 서명을 수행할 서명자의 개인키 정보
	 */
	public void addSigner(SGCertificate signerCert, SGPrivateKey signerKey, String digestAlg) throws SGPkcs7Exception {
		try {
			String digestAlgorithm = digestAlg;
			ASN1Set algorithms = signedData.getDigestAlgorithms();

			ASN1Set certificates = signedData.getCertificates();

			ASN1Set signerInfos = signedData.getSignerInfos();

			Enumeration signInfoEnum = signedData.getSignerInfos().getObjects();

			SignerInfo outInfo = null;
			byte[] digest = null;

			SignerInfo signerInfo = null;

			// Uses the messageDigest attribute of the first signer that has authenticated
			// attributes; signers without attributes are passed over.
			while (signInfoEnum.hasMoreElements()) {
				signerInfo = SignerInfo.getInstance(signInfoEnum.nextElement());

				if (signerInfo.getAuthenticatedAttributes() != null) {
					Enumeration enu = signerInfo.getAuthenticatedAttributes().getObjects();
					while (enu.hasMoreElements()) {
						Attribute attr = Attribute.getInstance(enu.nextElement());
						if (attr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
							digest = DEROctetString.getInstance(attr.getAttrValues().getObjectAt(0)).getOctets();
						}
					}
					// Stops after the first signer with attributes even if it had no messageDigest
					// attribute.
					break;
				}
			}

			// No reusable digest means the new signer signs the raw content directly, which needs
			// attached content.
			if (digest == null) {
				if (contentData == null) {
					throw new IllegalStateException("Detached Message is not support!");
				} else {
					// The digest algorithm already listed in the message overrides the requested
					// one so the algorithm set stays consistent.
					if (algorithms.size() > 0) {
						digestAlgorithm = OID.getAlgName(AlgorithmIdentifier.getInstance(algorithms.getObjectAt(0)).getObjectId().getId());
					}

					SGSigner signer = new SGSigner(digestAlgorithm + "with" + signerCert.getKeyAlgorithm());
					signer.init(signerKey, signerCert);

					signer.update(contentData);

					outInfo = getSignerInfo(null, signerCert, signerKey, digestAlgorithm, null, signer.sign());

					signerInfos = addObject(signerInfos, outInfo);
				}
			} else {
				// A requested algorithm that differs from the existing signer's forces the content
				// to be digested again with that algorithm.
				if (digestAlg != null) {
					if (!OID.getAlgOid(digestAlg).equals(signerInfo.getDigestAlgorithm().getObjectId().getId())) {
						if (contentData == null) {
							throw new IllegalStateException("Detached Message is not support!");
						} else {
							SGMessageDigest md = new SGMessageDigest(digestAlg);
							md.update(contentData);

							digest = md.digest();
						}
					}
				} else {
					// With no requested algorithm, the new signer reuses the found signer's
					// algorithm and digest.
					digestAlg = OID.getAlgName(signerInfo.getDigestAlgorithm().getObjectId().getId());
				}

				outInfo = getSignerInfo(null, signerCert, signerKey, digestAlg, digest, null);

				signerInfos = addObject(signerInfos, outInfo);
			}

			// The signer's certificate is appended to the certificate set so verifiers can find it
			// by issuer and serial.
			certificates = addObject(certificates, ASN1Object.fromByteArray(signerCert.getEncoded()));

			// Rebuilt with no CRLs, so any CRL field of the decoded message is not carried into
			// the result.
			signedData = new SignedData(algorithms,
					signedData.getEncapContentInfo(),
					certificates,
					null,
					signerInfos);
		} catch (Exception e) {
			// Every failure, including the IllegalStateException above, is reported under the same
			// message key.
			Object[] msgArgs = { "SGSignedData" };
			throw new SGPkcs7Exception("sg.pkcs7.verificationFail", msgArgs, e);
		}
	}

	public void addSigner(SGCertificate signerCert, SGPrivateKey signerKey) throws SGPkcs7Exception {
		addSigner(signerCert, signerKey, null);
	}

	/**
	 * 서명 정보가 추가된 인코딩 데이터 반환
	 * @return 서명정보가 추가된 SignedData형 ContentInfo 데이터
	 */
	@Override
	public byte[] getEncoded() {
		// Only available after a message has been decoded, since signedData is set only by
		// doDecode or addSigner.
		if (signedData == null) {
			throw new IllegalStateException("is not verified SignedData.");
		}

		ContentInfo cinfo = new ContentInfo(CMSObjectIdentifiers.signedData, signedData);

		return cinfo.getDEREncoded();
	}

	/**
	 * 서명 데이터의 PEM 형식 문자열을 반환한다.
	 */
	@Override
	public String toString() {
		return P7Utillities.toPEM(getEncoded());
	}

	/**
	 * 갱신된 데이터를 리셋한다.
	 */
	public void reset() {
		// verifierMap and signVerifiers are left as they are; they are rebuilt on the next
		// initDigesters.
		contents.reset();
		signedData = null;
		digesters = null;
		digestMap = null;
	}

	/*
	 * 처리 담당 데이터를 초기화한다.
	 */
	private void initDigesters() throws SGPkcs7Exception {
		// Signers with authenticated attributes share one digester per algorithm name, so two SHA
		// signers share one digest; signers without attributes each get their own verifier keyed
		// by their signer identifier.
		verifierMap = new HashMap();
		digestMap = new HashMap();
		Enumeration signInfoEnum = signedData.getSignerInfos().getObjects();
		SignerInfo signerInfo = null;

		SGCertificate signerCert = null;

		SGMessageDigest md = null;
		SGSignVerifier sv = null;

		try {
			while (signInfoEnum.hasMoreElements()) {
				signerInfo = SignerInfo.getInstance(signInfoEnum.nextElement());
				if (signerInfo.getAuthenticatedAttributes() == null) {
					// 인증 속성이 없는 경우 서명 검증기로 원문을 직접 검증한다.
					signerCert = findCertificate(signedData.getCertificates(), signerInfo);

					if (signerCert == null) {
						// The serial number in the message is converted with intValue, so a serial
						// wider than 32 bits shows truncated.
						throw new SGPkcs7Exception("cannot find certificate with (issuer = "
								+ IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId()).getName().toString()
								+ ", sn = " +
								IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId()).getSerialNumber().getValue().intValue());
					}

					sv = new SGSignVerifier(OID.getAlgName(signerInfo.getDigestAlgorithm().getObjectId().getId()) + "with" +
							signerCert.getKeyAlgorithm());

					try {
						sv.init(signerCert);
					} catch (SGException e) {
						throw new SGPkcs7Exception(e);
					}

					verifierMap.put(signerInfo.getSID(), sv);
				} else {
					md = new SGMessageDigest(OID.getAlgName(signerInfo.getDigestAlgorithm().getObjectId().getId()));
					digestMap.put(OID.getAlgName(signerInfo.getDigestAlgorithm().getObjectId().getId()), md);
				}
			}
		} catch (SGCryptoException e) {
			throw new SGPkcs7Exception("sg.pkcs7.verifyFail", e);
		}

		// Arrays are snapshots of the maps so update loops do not iterate the maps.
		this.digesters = new SGMessageDigest[digestMap.size()];
		digestMap.values().toArray(digesters);

		this.signVerifiers = new SGSignVerifier[verifierMap.size()];
		verifierMap.values().toArray(signVerifiers);
	}

	public SignedData getSignedData() {
		return signedData;
	}

	public byte[] getContent() {
		return contentData;
	}

	/**
	 * SignatureInfo(Signer's certificate, signTime) 리스트를 구하기 위한 메소드
	 * @return Signer's certificate, signTime listed SGSignatureInfo List object
	 */
	public List getSignatureInfos() throws SGPkcs7Exception {
		Enumeration signInfoEnum = signedData.getSignerInfos().getObjects();
		SignerInfo signerInfo = null;

		SGCertificate signerCert = null;
		SGSignatureInfo signatureInfo = null;

		List infos = new ArrayList();

		while (signInfoEnum.hasMoreElements()) {
			signerInfo = SignerInfo.getInstance(signInfoEnum.nextElement());

			// A tagged SID is a subject key identifier, which findCertificate cannot match here.
			if (signerInfo.getSID().isTagged()) {
				throw new SGPkcs7Exception("not supported signed message because SignerIdentifier is not IssuerAndSerialNumber!");
			}

			try {
				signerCert = findCertificate(signedData.getCertificates(), signerInfo);
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception("Failed to find the certificate to have signed.", e);
			}

			signatureInfo = null;

			if (signerInfo.getAuthenticatedAttributes() != null) {
				Enumeration enu = signerInfo.getAuthenticatedAttributes().getObjects();

				while (enu.hasMoreElements()) {
					AttributeTypeAndValue attr = AttributeTypeAndValue.getInstance(enu.nextElement());

					if (attr.getType().equals(PKCSObjectIdentifiers.pkcs_9_at_signingTime)) {
						signatureInfo =
							new SGSignatureInfo(signerCert, DERUTCTime.getInstance(DERSet.getInstance(attr.getValue()).getObjectAt(0)).getTime());
					}
				}
			}

			// time stamp attribute 확인.
			if (signerInfo.getUnauthenticatedAttributes() != null && signatureInfo != null) {
				Enumeration enu = signerInfo.getUnauthenticatedAttributes().getObjects();

				while (enu.hasMoreElements()) {
					AttributeTypeAndValue attr = AttributeTypeAndValue.getInstance(enu.nextElement());

					if (attr.getType().equals(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)) {
						signatureInfo.setUnAuthenticatedAttr(DEROctetString.getInstance(DERSet.getInstance(attr.getValue()).getObjectAt(0)).getOctets());
					}
				}
			}

			// Signers without a signingTime still appear in the list, with a null time.
			if (signatureInfo == null) {
				signatureInfo = new SGSignatureInfo(signerCert, null);
			}

			infos.add(signatureInfo);
		}

		return infos;

	}

	/**
	 * SignatureInfo(Signer's certificate, signTime) 리스트를 구하기 위한 메소드
	 * @param signedMessage signedMessage
	 * @return Signer's certificate, signTime listed SGSignatureInfo List object
	 */
	public static List getSignatureInfos(byte[] signedMessage) throws SGPkcs7Exception {
		// Runs a full attached verification first, so invalid or detached messages throw instead
		// of returning a list.
		SGSignedData signedData = new SGSignedData();
		signedData.initAttached();
		signedData.update(signedMessage);
		signedData.verify();

		return signedData.getSignatureInfos();
	}

}

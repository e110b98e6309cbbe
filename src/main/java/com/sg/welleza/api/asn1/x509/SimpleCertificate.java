/*
 * Reads a DER-encoded X.509 certificate from a file and extracts three values: the validity end
 * date, the subject DN and the certificate policy OIDs. The constructors load the bytes and call
 * parse, which checks the outer sequence and hands the to-be-signed part to parseTBSCertificate.
 * That method finds fields by position, looks up the policies extension with findX509Extension and
 * decodes it with parseCertificatePolicies. The results land in fields that the getters return.
 */
package com.sg.welleza.api.asn1.x509;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class SimpleCertificate {

	/**
	 * OID of the certificate policies extension, compared with the first element of each extension
	 * entry.
	 */
	static DERObjectIdentifier id_certificatePolicy = new DERObjectIdentifier("2.5.29.32");

	private Date endDate; //유효기간 마지막날
	private String subjectDN; //개체자 DN

	private String[] policyIdentifiers; //인증서 정책 OID (한개의 인증서에 여러개의 인증서정책OID 가 설정될 수 있으므로 배열로 규정)

	private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

	public SimpleCertificate (String certFile) throws IOException {
		byte[] cert = SGFile.readBytes(certFile);
		ASN1Sequence sn = ASN1Sequence.getInstance(ASN1Object.fromByteArray(cert));
		parse(sn);
	}

	/**
	 * Parses the same way, but reads the file through the caller's ByteBuffer, which main reuses
	 * across its iterations.
	 */
	public SimpleCertificate (String certFile, ByteBuffer bb) throws IOException {
		byte[] cert = SGFile.readBytes(certFile, bb);
		ASN1Sequence sn = ASN1Sequence.getInstance(ASN1Object.fromByteArray(cert));
		parse(sn);
	}

	public void parse(ASN1Sequence sn) {
		// A certificate is tbsCertificate, signatureAlgorithm and signatureValue; only the first
		// is parsed.
		if (sn.size() != 3) throw new IllegalArgumentException("sequence wrong size for a certificate");
		parseTBSCertificate((ASN1Sequence)sn.getObjectAt(0));
	}	

	public void parseTBSCertificate(ASN1Sequence sn) {
		// -1 when the optional version field is absent
		int useroffset = -1;
		// A tagged first element is the explicit version, which shifts every later field up by
		// one, so useroffset becomes 0.
		if (sn.getObjectAt(0) instanceof DERTaggedObject) {
			useroffset++;
		}
		// Index 4+useroffset is validity: 4 with a version present, 3 without; its second element
		// is notAfter.
		endDate = Time.getInstance(((ASN1Sequence)sn.getObjectAt(1+useroffset+3)).getObjectAt(1)).getDate(); //유효기간

		// Subject directly follows validity; toString(true, ...) renders its RDNs in reversed
		// order.
		subjectDN = X509Name.getInstance(sn.getObjectAt(1+useroffset+4)).toString(true, X509Name.DefaultSymbols); //DN

		X509Extension extension = null;
		// Visits only the elements after subjectPublicKeyInfo (index 6+useroffset), from last to
		// first. With a version and size 8, i starts at 1 and reads index 7; with size 7 the loop
		// never runs.
		for (int i=sn.size() - (1+useroffset+5) - 1 ; i>0 ; i--) {
			// Each trailing element is cast to a tagged object, which fits the optional [1], [2]
			// and [3] fields.
			DERTaggedObject asn1obj = (DERTaggedObject)sn.getObjectAt(1+useroffset+5+i);
			if (asn1obj.getTagNo() == 3) {
				ASN1Sequence extenSeq = (ASN1Sequence) asn1obj.getObject();
				// Yields null when the extensions list has no certificate policies entry.
				extension = findX509Extension(id_certificatePolicy, extenSeq); //인증서 정책 OID 를 가져오기 위함
			}
		}
		// If no extension was found or its value fails to decode, policyIdentifiers stays null.
		try {
			if (extension != null) {
				parseCertificatePolicies(ASN1Object.fromByteArray(extension.getValue().getOctets()));
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Returns the first entry whose OID matches, or null if none matches; a matching entry with
	 * neither 2 nor 3 elements throws.
	 */
	public X509Extension findX509Extension(DERObjectIdentifier oid, ASN1Sequence asn1Sequence) {
		Enumeration enums = asn1Sequence.getObjects();
		while(enums.hasMoreElements()) {
			ASN1Sequence sequence = ASN1Sequence.getInstance(enums.nextElement());
			if (oid.equals(sequence.getObjectAt(0))) {
				if (sequence.size() == 3) { //OIDsequence.size 가 3이면 critical 값 포함, 2이면 critical false 라고 보고 파싱 진행해야 함.
					return new X509Extension(
							DERBoolean.getInstance(sequence.getObjectAt(1)),
							ASN1OctetString.getInstance(sequence.getObjectAt(2)));
				}
				else if (sequence.size() == 2) {
					return new X509Extension(false, ASN1OctetString.getInstance(sequence.getObjectAt(1)));
				}
				else {
					throw new IllegalArgumentException("Bad sequence size: " + sequence.size());
				}
			}
		}
		return null;
	}

	public void parseCertificatePolicies(ASN1Object asn1obj) {
		if (asn1obj instanceof ASN1Sequence) {
			ASN1Sequence asn1seq = (ASN1Sequence)asn1obj;
			// One slot per PolicyInformation; qualifiers are dropped and only the OID text is
			// kept. A value that is not a sequence leaves the field unchanged.
			policyIdentifiers = new String[asn1seq.size()];
			for (int i=0 ; i<asn1seq.size() ; i++) {
				PolicyInformation policyInfo = PolicyInformation.getInstance(asn1seq.getObjectAt(i));
				policyIdentifiers[i] = policyInfo.getPolicyIdentifier().getId();
			}
			return;
		}
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getEndDateString() {
		// Formats notAfter as yyyyMMddHHmmss in the JVM default time zone, using one static
		// formatter shared by all instances.
		return df.format(endDate);
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public String[] getPolicyIdentifiers() {
		return policyIdentifiers;
	}

	public String getOID() { return ""; }

	/**
	 * Timing harness: parses the same file 5000 times with each read path and prints the elapsed
	 * milliseconds for each path.
	 */
	public static void main(String[] args) throws IOException, SGCryptoException, CertificateException {
		long start = System.currentTimeMillis();
		SimpleCertificate cert;
		for (int i=0 ; i<5000 ; i++) {
			cert = new SimpleCertificate("cert/signCert.der");
			cert.getSubjectDN();
			cert.getEndDateString();
		}
		System.out.println(System.currentTimeMillis() - start);

		start = System.currentTimeMillis();
		ByteBuffer bb = ByteBuffer.allocate(8192);
		for (int i=0 ; i<5000 ; i++) {
			cert = new SimpleCertificate("cert/signCert.der", bb);
			cert.getSubjectDN();
			cert.getEndDateString();
		}
		System.out.println(System.currentTimeMillis() - start);

		start = System.currentTimeMillis();
		System.out.println(System.currentTimeMillis() - start);
	}
}

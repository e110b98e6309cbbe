package zenvetia.core.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvetia.core.crypto.pkcs7.ContentInfo;
import zenvetia.core.crypto.pkcs7.IssuerAndSerialNumber;
import zenvetia.core.crypto.pkcs7.SignedData;
import zenvetia.core.crypto.pkcs7.SignerInfo;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.crypto.x509.SampleCA;

/**
 * Jars signed by the JDK's JarSigner with SHA-256 and RSASSA-PSS or RSA, checked by JarVerifier
 * through a class loaded from them.
 */
public class JarVerifierTest
{
	/** The class put in the jar; it refers to nothing but java.lang.Object. */
	public static class Marker
	{
	}

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File unsignedJar() throws Exception
	{
		File jar = dir.newFile();
		String name = Marker.class.getName().replace('.', '/') + ".class";
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
			InputStream in = Marker.class.getResourceAsStream("/" + name))
		{
			out.putNextEntry(new ZipEntry(name));
			out.write(in.readAllBytes());
		}
		return jar;
	}

	private String verify(File jar) throws Exception
	{
		try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null))
		{
			Class c = loader.loadClass(Marker.class.getName());
			PrintStream old = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try
			{
				new JarVerifier().verifyJar(c);
			}
			finally
			{
				System.setOut(old);
			}
			return printed.toString().trim();
		}
	}

	/** The jar of Marker signed by the JDK's JarSigner with the user's key and the given chain. */
	private File sign(SampleCA ca, String algorithm, String name, X509Certificate... chain) throws Exception
	{
		File signed = dir.newFile(name);
		JarSigner signer = new JarSigner.Builder(ca.userKeys.getPrivate(),
				CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)))
			.digestAlgorithm("SHA-256")
			.signatureAlgorithm(algorithm)
			.signerName("SIGNER")
			.build();
		try (ZipFile in = new ZipFile(unsignedJar()); FileOutputStream out = new FileOutputStream(signed))
		{
			signer.sign(in, out);
		}
		return signed;
	}

	@Test
	public void pssSignedJarVerifiesAndAChangedSignatureBlockDoesNot() throws Exception
	{
		SampleCA ca = new SampleCA();
		// the JDK picks SHA-256, MGF1-SHA-256, 32-byte salt for this key size
		File signed = sign(ca, "RSASSA-PSS", "signed.jar", ca.user);
		assertEquals("jar verified.", verify(signed));
		assertThrows(SecurityException.class, () -> verify(copy(signed, "changed.jar", "META-INF/SIGNER.RSA", null, null)));
		assertThrows(SecurityException.class, () -> verify(copy(signed, "unlisted.jar", null, null, JarFile.MANIFEST_NAME)));
	}

	@Test
	public void rsaSignedJarVerifiesWithOrWithoutSignedAttributes() throws Exception
	{
		SampleCA ca = new SampleCA();
		File signed = sign(ca, "SHA256withRSA", "rsa.jar", ca.user);
		assertEquals("jar verified.", verify(signed));

		// the block of a jarsigner before JDK 16: rsaEncryption over the signature file itself
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(ca.userKeys.getPrivate());
		try (ZipFile in = new ZipFile(signed))
		{
			s.update(in.getInputStream(in.getEntry("META-INF/SIGNER.SF")).readAllBytes());
		}
		AlgorithmId sha256 = new AlgorithmId("2.16.840.1.101.3.4.2.1");
		SignerInfo signer = new SignerInfo(new IssuerAndSerialNumber(ca.user), sha256, null, "RSA", s.sign());
		byte[] block = new ContentInfo("1.2.840.113549.1.7.2", new SignedData(Collections.singleton(sha256),
			new ContentInfo("1.2.840.113549.1.7.1", null), Collections.singleton(ca.user), null, Collections.singleton(signer))).encode();
		assertEquals("jar verified.", verify(copy(signed, "unattributed.jar", "META-INF/SIGNER.RSA", block, null)));
	}

	@Test
	public void jarWithItsCaCertificateInTheBlockVerifies() throws Exception
	{
		SampleCA ca;
		File signed;
		Object first;
		int n = 0;
		do // until the block's certificate set gives the CA certificate first
		{
			ca = new SampleCA();
			signed = sign(ca, "SHA256withRSA", "chain" + n++ + ".jar", ca.user, ca.ca);
			try (ZipFile in = new ZipFile(signed))
			{
				byte[] block = in.getInputStream(in.getEntry("META-INF/SIGNER.RSA")).readAllBytes();
				first = new SignedData(new ContentInfo(block).getContent().encode()).getCertificates().iterator().next();
			}
		}
		while (first.equals(ca.user));
		assertEquals("jar verified.", verify(signed));
	}

	/**
	 * A copy of the signed jar in which the entry change is replaced by the bytes with or, without
	 * them, has one byte flipped (in the signature block entry, a byte of the signature value) and
	 * the entry drop is left out.
	 */
	private File copy(File signed, String name, String change, byte[] with, String drop) throws Exception
	{
		File copy = dir.newFile(name);
		try (ZipFile in = new ZipFile(signed); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy)))
		{
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = e.nextElement();
				byte[] data = in.getInputStream(entry).readAllBytes();
				if (entry.getName().equals(drop))
					continue;
				if (entry.getName().equals(change) && with != null)
					data = with;
				else if (entry.getName().equals(change))
					data[data.length - 10] ^= 1; // inside the signature value, the block's last field
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
			}
		}
		return copy;
	}
}

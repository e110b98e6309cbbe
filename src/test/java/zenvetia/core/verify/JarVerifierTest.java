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
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvetia.core.crypto.x509.SampleCA;

/**
 * A jar signed by the JDK's JarSigner with RSASSA-PSS and SHA-256, checked by JarVerifier through
 * a class loaded from it.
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
		File jar = dir.newFile("plain.jar");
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

	@Test
	public void pssSignedJarVerifiesAndAChangedSignatureBlockDoesNot() throws Exception
	{
		SampleCA ca = new SampleCA();
		File signed = dir.newFile("signed.jar");
		JarSigner signer = new JarSigner.Builder(ca.userKeys.getPrivate(),
				CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(ca.user)))
			.digestAlgorithm("SHA-256")
			.signatureAlgorithm("RSASSA-PSS") // the JDK picks SHA-256, MGF1-SHA-256, 32-byte salt for this key size
			.signerName("SIGNER")
			.build();
		try (ZipFile in = new ZipFile(unsignedJar()); FileOutputStream out = new FileOutputStream(signed))
		{
			signer.sign(in, out);
		}
		assertEquals("jar verified.", verify(signed));
		assertThrows(SecurityException.class, () -> verify(copy(signed, "changed.jar", "META-INF/SIGNER.RSA", null)));
		assertThrows(SecurityException.class, () -> verify(copy(signed, "unlisted.jar", null, JarFile.MANIFEST_NAME)));
	}

	/**
	 * A copy of the signed jar in which the entry change has one byte flipped (in the signature
	 * block entry, a byte of the signature value) and the entry drop is left out.
	 */
	private File copy(File signed, String name, String change, String drop) throws Exception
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
				if (entry.getName().equals(change))
					data[data.length - 10] ^= 1; // inside the signature value, the block's last field
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
			}
		}
		return copy;
	}
}

/*
 * Encrypts or signs an input file as a stream and writes the result with a PKCS#7 length header in
 * front. encode opens both files and writes a placeholder at the start of the output. It then
 * passes each chunk read from the input through the generator's update and appends the bytes
 * returned. After doFinal's output is appended, it seeks back to offset 0 and overwrites the
 * placeholder with a 4-byte length and the encoded PKCS#7 structure. The readBuffer, writeBuffer,
 * empty, copyValue and readValue members come from FileCommon.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.common.util.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;

public class SGP7FileEncoder extends FileCommon {
	
	/**
	 * Called in a fixed order by encode: update for every chunk, then doFinal once, then
	 * getEncoded. In main it is given its recipient and signer before it is passed in.
	 */
	private DataGenerator m_generator;
	
	public SGP7FileEncoder(DataGenerator generator) {
		m_generator = generator;
	}

	/**
	 * Returns the final output file size, or 0 if any step throws. In that case the partly written
	 * output file is left on disk.
	 */
	public long encode(final String inFileName, final String outFileName) throws PrivilegedActionException {
		return (Long)AccessController.doPrivileged(new PrivilegedAction() {
			// Held as fields of the action so the finally block can close whichever resources were
			// opened before a failure.
			RandomAccessFile file = null;
			FileChannel outFileChannel = null;
			FileInputStream fis = null;
			FileChannel inFileChannel = null;
			
			public Object run() {
				long fileSize;
				try {
					file = new RandomAccessFile(outFileName, "rw");
					// Truncates an existing output file, so no bytes from an earlier run remain
					// past the new content.
					file.setLength(0);
					outFileChannel = file.getChannel();
					
					fis = new FileInputStream(inFileName);
					inFileChannel = fis.getChannel();
					
					// Reserves the start of the file for the header and PKCS#7 data written at the
					// end. That block overwrites from offset 0, so the placeholder must be at
					// least 4 plus the encoded length, or it would overwrite streamed output. Any
					// surplus placeholder bytes stay, so a reader must rely on the 4-byte length.
					outFileChannel.write(copyValue(empty, writeBuffer));
					
					int readDataSize;
					// Each read is copied into this 10000-byte array, so a single read from
					// readBuffer must not deliver more than that.
					byte[] readData = new byte[10000];
					byte[] encryptData;
					int readSize = 0;
					int writeSize = 0;
					long time = System.currentTimeMillis();
					// Stops when read returns 0 or -1 at end of input. readBuffer is cleared at
					// the end of each pass so the next read fills it from the start.
					while ((readDataSize = inFileChannel.read(readBuffer)) > 0) {
						readValue(readBuffer, readData, 0, readDataSize);
						// The returned length can differ from readDataSize, which is why writeSize
						// adds encryptData.length rather than the input size.
						encryptData = m_generator.update(readData, 0, readDataSize);
				
						outFileChannel.write(copyValue(encryptData, writeBuffer));
				
						writeSize += encryptData.length;
						readSize += readDataSize;
						
						readBuffer.clear();
					}
					
					// Emits whatever output the generator still holds; it must come after the last
					// update.
					byte[] result = m_generator.doFinal();
					outFileChannel.write(copyValue(result, writeBuffer));
					writeSize += result.length;
					
					System.out.println("time: " + (System.currentTimeMillis() - time) + " ms");
					System.out.println("readSize = " + readSize);
					System.out.println("writeSize = " + writeSize);
					
					// Taken only after doFinal, once all content has passed through the generator.
					byte[] pkcs7Data = m_generator.getEncoded();
					
					byte[] headerData = new byte[4];
					System.out.println("pkcs7Data.length = " + pkcs7Data.length);
					// The header stores only the PKCS#7 length; the streamed content length
					// follows from the file size.
					ByteUtils.intToBytes(pkcs7Data.length, headerData);
					
					// write the PKCS#7 length header and data at the start of the output file
					outFileChannel.position(0);;
					outFileChannel.write(copyValue(headerData, writeBuffer));
					outFileChannel.write(copyValue(pkcs7Data, writeBuffer));
					
					
					fileSize = outFileChannel.size();
				} catch (Exception e) {
					e.printStackTrace();
					// Every failure ends here, so callers cannot tell an error from other causes
					// of a zero size.
					return new Long(0);
				} finally {
					// Each channel is closed before the stream or file it came from; close errors
					// are ignored so the rest still run.
					if (inFileChannel != null)
						try { inFileChannel.close(); } catch (IOException e) {}
					if (outFileChannel != null)
						try { outFileChannel.close(); } catch (IOException e) {}
					if (fis != null)
						try { fis.close(); } catch (IOException e) {}
					if (file != null)
						try { file.close(); } catch (IOException e) {}
				}
		
				return new Long(fileSize);
			}
		});
	}
	
	/**
	 * Sample run that loads sign and km certificates with their private keys. It sets the km
	 * certificate as recipient and the certificate set as signer, then encodes a fixed input file.
	 */
	public static void main(String[] args) throws Exception {
		SGAPI.init();
		
		SGCertificateSet certSet = new SGCertificateSet();
		certSet.setSignCertificate(SGCertificateFactory.getInstance().generateCertificate(new File("myCert/signCert.der")));	
		certSet.setSignPrivateKey(SGKeyFactory.getInstance().generatePrivate(SGFile.readBytes("myCert/signPri.key"), "<key-password>"));

		certSet.setKmCertificate(SGCertificateFactory.getInstance().generateCertificate(new File("myCert/kmCert.der")));
		certSet.setKmPrivateKey(SGKeyFactory.getInstance().generatePrivate(SGFile.readBytes("myCert/kmPri.key"), "<key-password>"));

		SGSignedAndEnvelopedDataGenerator dataGen = new SGSignedAndEnvelopedDataGenerator("AES256/CBC/PKCS5", "SHA-256");

		dataGen.init(1);
		dataGen.addRecipient(certSet.getKmCertificate());
		dataGen.addSignerCertificate(certSet);
		
		String inFileName = "c:\\BerReader.exe";
		String OutFileName = "p7.out";
		
		// Not strictly needed, since encode truncates the output itself.
		new File(OutFileName).delete();
		
		SGP7FileEncoder encoder = new SGP7FileEncoder(dataGen);
		
		long encodedSize = encoder.encode(inFileName, OutFileName);
		System.out.println("Encoded fileSize = " + encodedSize);
	}
}

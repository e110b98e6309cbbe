package zenvetia.core.crypto.x509;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Accepts MIME-encoded data and presents the data as unencoded binary.
	Decoding is only done through the read(byte[]) method.
*/
public class Base64InputStream extends FilterInputStream {

	private byte[] headerBytes = null;
	private byte[] footerBytes = null;

	/** Constructs a Base64InputStream over the given stream, header and footer.
		@param input the input stream to be decoded.
		@param header the pattern that will be listened for,
		which identifies when the Base64 info begins.*/
	public Base64InputStream(InputStream input, String header, String footer) {

		super(input);
		// no initializations required
		if(header==null) return;

		try {
			this.headerBytes = header.getBytes();

			// skip to the header's first byte, then past the header
			while ( input.available() > 0){
				// Everything before the first byte equal to the header's first byte is thrown
				// away.
				if (input.read()==this.headerBytes[0]) break;
		    }

			byte[] temp = new byte[this.headerBytes.length];
			// The header's first byte has already been read, so this read consumes one byte past
			// the header as well.
			input.read(temp);
			this.footerBytes = footer.getBytes();
		} catch (Exception c) {
			System.out.println (c.toString());
		}
	}

	@Override
	public  int available() throws IOException {
		// Estimates decoded bytes as four fifths of the encoded bytes still available.
		return (in.available() << 2) / 5;
	}

	/** Main method of the stream. Data is decoded in blocks of three bytes,
		so the array length should be a multiple of three. The amount read
		is returned.*/
	@Override
	public  int read(byte[] b) throws IOException {
		byte nextIn[] = new byte[4];
		int pos = 0;
		// Output grows three bytes at a time, so any remainder of b.length below 3 bytes is left
		// unused.
		while (pos + 3 <= b.length) {
			for (int x=0; x<4; ){
				int tmp = in.read();
				if (tmp == -1) {
					if (x>0) throw new IOException("Unexpected end of data encountered");
					else return pos;
				}
				// Any byte equal to the footer's first byte ends decoding, and the footer is
				// skipped from that point.
				if (this.footerBytes!=null && tmp == footerBytes[0]) {
					in.skip(footerBytes.length);
					return pos;
				}
				// Line breaks and other bytes outside '+'..'z' are skipped; '=' padding also falls
				// in this range and the bytes it stands for are dropped after decoding.
				if (tmp >= '+' && tmp <= 'z'){
					nextIn[x++] = (byte) tmp;
				}
			}
			int n = 3;
			if (nextIn[3] == '=') n--;
			if (nextIn[2] == '=') n--;
			System.arraycopy(fromBase64(nextIn), 0, b, pos,n);
			pos += n;
		}
		return pos;
	}

	/* Turn four characters into three bytes */
	private final static byte[] fromBase64 (byte[] source){
		byte[] result =  new byte[3];
		int[] tempArray =  new int[4];
		for (int i = 0 ; i < 4 ; i++) {
			char c = (char) source[i];
			int returnVal = ((int) c ) ;

			// Maps 'a'-'z' to 26..51, 'A'-'Z' to 0..25, '0'-'9' to 52..61, '+' to 62 and '/' to
			// 63.
			if (returnVal > 96 ){
				returnVal = (returnVal - 97 + 26);
				tempArray[i] = returnVal;
			}
			else if (returnVal > 64){
				returnVal = ( returnVal - 64 -1  ) ;
				tempArray[i] = returnVal;
			}
			else if (returnVal > 47){
				returnVal = (returnVal - 47 - 1 + 52) ;
				tempArray[i] = returnVal;
			}
			else if (returnVal == 43){
				returnVal = 62 ;
				tempArray[i] = returnVal;
			}
			else if (returnVal == 47){
				returnVal = 63 ;
				tempArray[i] = returnVal;
			}
		}
		// Four 6-bit values become three bytes; for example "TWFu" gives 19,22,5,46, which decode
		// to 77,97,110.
		result[0] = (byte) (((( tempArray[0] & 0xFF ) << 2 ) |
							 (( tempArray[1] & 0xFF ) >> 4 )  ) );
		result[1] = (byte) (((( tempArray[1] & 0xFF ) << 4 ) |
							 (( tempArray[2] & 0xFF ) >> 2 )  ) );
		result[2] = (byte) (((( tempArray[2] & 0xFF ) << 6 ) |
							 (( tempArray[3] & 0xFF ))        ) );
		return result;
	}
} // end Base64InputStream

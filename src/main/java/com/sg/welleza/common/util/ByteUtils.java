package com.sg.welleza.common.util;

public class ByteUtils {

	/** 
	 * 오프 셋한 바이트 배열을 long 형으로 변환한다. 
	 * @param b byte[]
	 * @param offset int
	 * @return long 
	 */
	public static long bytesToLong(byte[] b, int offset) {

		// Reads eight bytes big-endian from offset, first byte most significant; needs offset+8 <=
		// b.length or an ArrayIndexOutOfBoundsException is thrown.
		long result = 0;

		for (int i=0; i<=7; i++) {
			result <<= 8;
			// Masking with 0xFF stops sign extension, so byte -1 adds 0xFF rather than setting
			// every high bit.
			result |= (b[i+offset]&0xFF);
		}
			
		return result;
	}
		
	/** <pre>
	 * 긴 형을 8바이트로 오프서트하여 바이트배열에 붙여넣는다.
	 * </pre>
	 * @param bytes	최대 8바이트 설정가능. long형의 MSB부터 바이트 단위로 붙여넣는다.
	 * @param offset bytes 오프서트
	 * @param val 붙혀넣을 long
	 */
	public static void longToBytes(byte[] bytes, int offset, long val) {
		// MSB (long)바이트 배열
		for (int i=0; i<8; i++) {
			// Shift is (7-i)*8, so bytes[offset] gets the top byte; longToBytes then bytesToLong
			// gives back the same value.
			bytes[i+offset] = (byte)(val >> ((7-i)<<3));
		}
	}
	
	/** <pre>
	 * offset한 byte형 배열의 값을 int로 변환해서 넘긴다.
	 * </pre>
	 * @param data byte[]
	 * @param offset
	 * @param size
	 * @return int
	 */
	public static final int bytesToInt(byte[] data, int offset, int size){
		int ret = 0;
		// Any size above 4 pushes the earlier bytes out of the int, so only the last four bytes
		// read count.
		for (int i=0; i<size; i++) {
			ret = ret << 8;
			ret |= data[i+offset] & 0xFF;            
		}
		return ret;
	}  

	/** <pre> 
	 * 정수형 지정되어 array 길이를 설정한다.
	 * 정수를 byte배열로 변환한다. 
	 * @param i int
	 * @return byte[]
	 * </pre>
	 */
	public static final byte[] intToBytes(int i) {

		int intSize = 0;

		String str = Integer.toHexString(i);

		// Length is the minimum bytes with no leading zero byte: 0x1234 has hex "1234", giving 2
		// bytes; 0x123 has "123", also 2. Negative values always take 4.
		intSize = (str.length() + 1) / 2;

		byte[] b = new byte[intSize];
		
		for (int k=0; k<intSize; k++) {
			b[k] = (byte)(i >>> ((intSize - 1 - k) * 8));
		}
		
		return b;
	}
	
	public static void intToBytes(int i, byte[] b) {
		intToBytes(i, b, 0);
	}
	
	/** <pre>
	 * int형을  4바이트 변환하여 (offset 가능) 주어진 bytes배열에 넣는다.
	 * byte배열의 크기는 최소 4바이트 이상이어야 한다.
	 * @param i
	 * @param b
	 * @param offset
	 * </pre>
	 */
	public static void intToBytes(int i, byte[] b, int offset) {
		// Length is checked before any write, so a short buffer is never partly filled.
		if (b.length < (offset+4)) {
			throw new IllegalArgumentException(
					"output buffer must be bigger than 4 bytes.");
		}
		b[3+offset] = (byte)(i);
		b[2+offset] = (byte)(i>>8);
		b[1+offset] = (byte)(i>>16);
		b[0+offset] = (byte)(i>>>24);
	}
	
	/** <pre>
	 * int 형을 4바이트로 변환하여 오프 셋한 바이트 배열에 넣는다. 
	 * @param b
	 * @param offset
	 * @param i
	 * </pre>
	 */
	public static final void intToBytes(byte[] b, int offset, int i) {
		// Same big-endian order as the three-argument form with int first, but without the length
		// check.
		for(int k=0; k < Integer.SIZE/Byte.SIZE; k++)
			b[k+offset] = (byte)(i >> ((3-k) << 3));
	}
	
	public static boolean equals(byte[] a1, byte[] a2) {
	    // Null for either array throws NullPointerException rather than returning false.
	    if (a1.length != a2.length) {
	        return false;
	    }
	    
	    for (int i=0; i<a1.length; i++) {
	        if (a1[i] != a2[i]) {
	            return false;
	        }
	    }
	    return true;
	}

	/** <pre>
	 * 오프 셋한 바이트 배열을 int 형으로 변환한다. 
	 * @param b byte[]
	 * @param offset int
	 * @return int 
	 * </pre>
	 */
	public static int bytesToInt(byte[] b, int offset) {

		int result = 0;

		for (int i=0; i<=3; i++) {
			result <<= 8;
			result |= (b[i+offset]&0xFF);
		}

		return result;
	}
	
	
	public static int bytesToInt(byte[] buffer)
	{
		int res = 0;
		for (int i = 0; i < buffer.length; i++)
		{
			res = res << 8;
			// Adding works like OR here because each step leaves the low 8 bits zero; an empty
			// array gives 0.
			res = res + (int) (buffer[i] & 0xFF);
		}
		return res;
	}
/*
 * 바이트 배열을 임의의 길이로 짜른 후, 앞, 뒷부분을 반환한다.
 * tempByte를 0에서 (전체길이-length) 까지 앞부분을 newByte에서 저장
 * tempByte를 (전체길이-length)에서 length 까지 뒷부분을 newByte에서 저장
 * @param tempByte	데이터
 * @param length	자르고자하는 길이
 * @param pos	앞,뒷 부분
 * @return newByte
 * */ 
	public  static  byte[]  resultByte(byte[] tempByte,  int  length,  String  pos)  
	{
		byte[]  newByte  =  null;	
		if(pos.equals("start"))
		{
			// The length must be strictly greater than the cut, so cutting the whole array returns
			// null, not an empty array.
			if(tempByte!=null && tempByte.length-length>0)
			{
				newByte  =  new  byte[tempByte.length-length];
				System.arraycopy(tempByte,  0,  newByte,  0,  tempByte.length-length);
			}
		}
		else if(pos.equals("end"))
		{
			if(tempByte!=null && tempByte.length-length>0)
			{
				newByte  =  new  byte[length];
				// Copies the last length bytes, the ones the "start" branch drops.
				System.arraycopy(tempByte,  tempByte.length-length,  newByte,  0,  length);
			}
		}
		return  newByte;
	}
}

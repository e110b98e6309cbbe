/*
 * Holds a header's type, option bits and content length and packs them into five bytes: byte 0
 * carries the type in its upper nibble and the options in its lower nibble, and bytes 1 to 4 carry
 * the length via ByteUtils. For types 0 to 15 and option positions 0 to 3, decode recovers what
 * encode wrote; decode also keeps the raw bytes for getBuffer.
 */
package com.ellazo.smart.common.net.data;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.ellazo.smart.common.util.ByteUtils;
import com.ellazo.smart.common.util.StringUtils;

public class DataHeaderImpl implements DataHeader
{
	public static final Logger log = LogManager.getInstance().getLogger(DataHeaderImpl.class);	
	
	private int length = 0;
	private int type = 0;
	private byte options = 0;
	/**
	 * Set only by decode; headers built with setters and encode leave it null.
	 */
	private byte[] headerBytes = null;
	
	public DataHeaderImpl()
	{
		
	}

	public DataHeaderImpl(byte[] headBytes)
	{
		decode(headBytes);
	}
	
	@Override
	public void setLength(int _length)
	{
		this.length = _length;
	}

	
	@Override
	public int getLength()
	{
		return this.length;
	}
	
	@Override
	public int getType()
	{
		return this.type;
	}

	@Override
	public boolean isOption(int option)
	{
		if(option > 3)
		{
			throw new IllegalArgumentException("Invalid option position!!");
		}
		
		// Maps a position to its mask: 0 gives 1, 2 gives 4, 3 gives 8.
		int bit = option == 0 ? 1 : ((int)Math.pow(2, option));
		
		int result = this.options & bit;
		
		
		if(result > 0)
			return true;
			
		return false;
	}
	
	@Override
	public boolean isCompress()
	{
		return isOption(FLAG_COMPRESS);
	}

	@Override
	public boolean isEncrypt()
	{
		return isOption(FLAG_ENCRYPT);
	}
	
	@Override
	public void setOption(int option, boolean flag)
	{
		if(option > 3)
		{
			throw new IllegalArgumentException("Invalid option position!!");
		}

		
		if(flag)
		{
			int bit = option == 0 ? 1 : ((int)Math.pow(2, option));
			
			this.options |= bit;
		}
		else
		{
			int rev = option == 0 ? 1 : ((int)Math.pow(2, option));
			
			// Clears only that bit; for example, clearing position 3 from options 0x0C leaves
			// 0x04.
			this.options = (byte) ((~rev) & this.options);
			
		}
	}
	
	@Override
	public void setCompress(boolean flag)
	{
		setOption(FLAG_COMPRESS, flag);
	}

	@Override
	public void setEncrypt(boolean flag)
	{
		setOption(FLAG_ENCRYPT, flag);
	}
	
	@Override
	public void setType( int _type )
	{
		// Stored narrowed to a byte, and encode keeps only the low four bits, so type 14 survives
		// a round trip but 17 decodes as 1.
		this.type = (byte)_type;
	}
	
	@Override
	public byte[] encode()
	{
		byte[] buff = new byte[HEADER_LENGTH];
		
		byte type_byte = (byte) this.type;
		byte opt_byte = (byte) this.options;

		// Example: type 1 with the encrypt bit (8) set gives 0x18.
		byte new_opt = (byte) ( (type_byte << 4) | (opt_byte & 0x0F) );
				
		buff[0] = new_opt;
		
		int ii = 1;
		
		ByteUtils.intToBytes( this.length, buff, ii );
		
		if( log.isDebugEnabled() )
		{
			log.debug("Encoded DataHeader: " + StringUtils.bin2printstr(buff) );
		}
		
		return buff;
	}
		
	@Override
	public void decode(byte[] headBytes)
	{
		this.headerBytes = headBytes;
		
		if( log.isDebugEnabled() )
		{
			log.debug("Decoded DataHeader: " + StringUtils.bin2printstr(headBytes) );
		}
		
		if( headBytes.length != HEADER_LENGTH )
			throw new IllegalArgumentException("Illegal header bytes:  length=" + headBytes.length);
		
		byte type_byte = (byte) headBytes[0];
		
		// upper nibble holds the type, unsigned
		this.type = ( type_byte & 0xF0 ) >> 4;
		
		byte opt_byte = (byte)headBytes[0];
		
		// Masking to the low nibble mirrors encode, which never writes option bits above position
		// 3.
		this.options = (byte) ( opt_byte & 0x0F );

		this.length = ByteUtils.bytesToInt( headBytes, 1, 4 );
	}
	
	/**
	 * Prints the packed header for type 1 with encrypt set, then for type 14 with it cleared.
	 */
	public static void main(String[] args)
	{
		DataHeaderImpl nh = new DataHeaderImpl();
		
		nh.setType(1);
		nh.setLength(0xFFFF);
		nh.setEncrypt(true);
		
		if(nh.isEncrypt())
			System.out.println("true");
		
		byte[] b = nh.encode();
		
		System.out.println(StringUtils.bin2printstr(b));
		
		nh.setEncrypt(false);
		
		nh.setType(14);
		
		byte[] b2 = nh.encode();
		
		System.out.println(StringUtils.bin2printstr(b2));
		
	}

	public byte[] getBuffer()
	{
		return this.headerBytes;
	}

}

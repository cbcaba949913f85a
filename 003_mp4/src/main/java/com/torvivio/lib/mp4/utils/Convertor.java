package com.torvivio.lib.mp4.utils;

public class Convertor {
	
	/**
	 * Convert byte array to int(4byte size)
	 * @param byte[src]
	 * @return int
	 */
	public static final int ByteArrayToInt(byte[] src) {
		// Big-endian: src[0] is the most significant byte, and src needs at least four bytes. The
		// 0xff mask stops sign extension, so {0x00,0x00,0x01,0x80} gives 384.
		return ((0xff & src[0]) << 24) | 
				((0xff & src[1]) << 16) | 
				((0xff & src[2]) <<  8) | 
				((0xff & src[3])); 
	}
	
	/**
	 * Convert byte array to int(4byte size) from specified offset
	 * @param byte[src]
	 * @return int
	 */
	public static final int ByteArrayToInt(byte[] src, int offset) {
		// Same big-endian read, over src[offset] to src[offset+3].
		return ((0xff & src[offset  ]) << 24) | 
				((0xff & src[offset+1]) << 16) | 
				((0xff & src[offset+2]) <<  8) | 
				((0xff & src[offset+3])); 
	}
	
	public static final long ByteArrayToUInt(byte[] src) {
		long ui32 = (long) ByteArrayToInt(src);
		// Masking removes the sign extension from the cast, so bytes FF FF FF FF give 4294967295
		// instead of -1.
		return ui32 & 0xFFFFFFFFL;
	}
	
	/**
	 * Convert byte array to int(32bit size) as long from specified offset
	 * @param byte[src]
	 * @return long
	 */
	public static final long ByteArryToUInt(byte[] src, int offset) {
		return (long)ByteArrayToInt(src, offset) & 0xFFFFFFFFL;
	}
	
	/**
	 * Convert long to byte array(4byte).
	 * @param long number
	 * @return byte[]
	 */
	public static final byte[] LongTo4ByteArray(long number) {
		// Bits above 32 are dropped, so 0x100000001L becomes {0,0,0,1}.
		return IntToByteArray((int) (number & 0xFFFFFFFFL));
	}
	
	/**
	 * Convert int to byte array(4byte).
	 * @param int number
	 * @return byte[]
	 */
	public static final byte[] IntToByteArray(int number) {
		// Bytes are stored big-endian. Each byte cast keeps the low 8 bits of its shift.
		byte[] bytes = new byte[4];
		
		// shift operation
        bytes[0] = (byte) (number >> 24);
        bytes[1] = (byte) (number >> 16);
        bytes[2] = (byte) (number >> 8);
        bytes[3] = (byte) (number);

		return bytes;
	}
	
	 public static byte[] shortToByteArray(short value) {
         byte[] bytes = new byte[2];
         bytes[0] = (byte) (value >> 8);
         bytes[1] = (byte) (value);      
         return bytes;
	 }
	 
	 /**
		 * Convert string to byte array.
		 * @param String text
		 * @return byte[]
		 */
		public static final byte[] StringToByteArray(String text) {
			// Uses the platform default charset.
			return text.getBytes();
		}
		
		/**
		 * Convert String to int(4byte size)
		 * @param String[src]
		 * @return int
		 */
		public static int StringToInt(String src) {
			byte[] bytes = src.getBytes();
			return (bytes[0] << 24) | 
					(bytes[1] << 16) | 
					(bytes[2] <<  8) | 
					(bytes[3]); 
		}

}

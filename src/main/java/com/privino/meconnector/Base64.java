/*
 * Encodes bytes as Base64 text and decodes it back, using lookup tables filled once in the static
 * block from the 64-character alphabet.
 */
package com.privino.meconnector;

public class Base64
{
	private Base64()
	{
		// no-op
	}

	static String charSet="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	static byte[] encodeData=new byte[64];
	static byte[] decodeData=new byte[128];
	
	static
	{
		for (int i = 0; i < 128; i++)
		{
			// Every character outside the alphabet, including '=' and newline, maps to -1, and
			// decode stops at the first such character.
			decodeData[i]=-1;
		}
		
		for (int i = 0; i < 64; i++)
		{
			int c = charSet.charAt(i);
			encodeData[i]=(byte)c;
			decodeData[c]=(byte)i;
		}
	}

	public static String encode(byte[] raw)
	{
		if (raw == null)
			return null;
		return encode(raw, 0, raw.length);
	}

	public static String encode(byte[] rawP, int ioffset, int iblockSize)
	{
		// Four characters per started group of three bytes, plus one newline per 72 input bytes:
		// 100 bytes give 34*4 + 1 = 137.
		byte[] p = new byte[(iblockSize+2)/3*4 + iblockSize/72];
		int index = 0, pindex = 0, trip = 0, trip_count = 0, compare= ioffset+iblockSize;
		for (int rindex = ioffset; rindex < compare; rindex++)
		{
			int n;
			n = rawP[rindex];
			// Each byte completes the pending sextet and starts the next, and the masks keep
			// sign-extended negative bytes within 0..63; "Man" (77, 97, 110) gives indexes 19, 22,
			// 5, 46, i.e. "TWFu".
			switch(++trip_count)
			{
			case 1:
				p[pindex++]=encodeData[(n>>2)&0x3f];
				break;
			case 2:
				p[pindex++]=encodeData[((trip<<4)&0x30)|((n>>4)&0xf)];
				break;
			case 3:
				p[pindex++]=encodeData[((trip<<2)&0x3c)|((n>>6)&0x3)];
				p[pindex++]=encodeData[n&0x3f];
				trip_count=0;
				break;
			}
			trip = n;
			if (++index >= 72)
			{
				p[pindex++] = (byte)'\n';
				index = 0;
			}
		}
		switch(trip_count)
		{
		case 1:
			p[pindex++]=encodeData[(trip<<4)&0x30];
			p[pindex++]=(byte)'=';
			p[pindex++]=(byte)'=';
			break;
		case 2:
			p[pindex++]=encodeData[(trip<<2)&0x3c];
			p[pindex++]=(byte)'=';
			break;		
		}
		return new String(p);
	}

	public static byte[] decode(String iraw)
	{
		byte[] raw;
		if (iraw == null)
			return null;
		// Length rounds up to whole quartets, minus one byte per trailing '='; "TWE=" gives 3 - 1
		// = 2 bytes, and the third character's write into a third byte overflows, so the catch
		// ends decoding with both real bytes filled.
		int to = (iraw.length() + 3)/4*3;
		if (iraw.endsWith("="))
			to--;
		if (iraw.endsWith("=="))
			to--;
		raw = new byte[to];
		try
		{
			for (int i = 0, lindex = 0; i < iraw.length(); i++)
			{
				int ic = iraw.charAt(i);
				if (ic < 0 || ic >= 128)
					break;
				int n = decodeData[ic];
				if (n == -1)
					break;
				switch(i % 4)
				{
				case 0:
					lindex++;
					raw[lindex-1]=(byte)(n << 2);
					break;
				case 1:
					raw[lindex-1]|=(byte)((n >> 4) & 3);
					lindex++;
					raw[lindex-1]=(byte)(n << 4);
					break;
				case 2:
					raw[lindex-1]|=(byte)((n >> 2) & 15);
					lindex++;
					raw[lindex-1]=(byte)(n << 6);
					break;
				case 3:
					raw[lindex-1]|=(byte)(n & 63);
					break;
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e){}
		return raw;
	}
};

/*
 * Rebuilds an SSE tree from bytes fed one at a time to pushByte, which gathers token bytes in a
 * buffer and turns them into a token at each marker; pushByte returns true once the expression
 * opened into root is closed.
 */
package com.privino.meconnector;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class SSEParser
{
	ByteArrayOutputStream buffer;
	SSE current, root;
	boolean flushEmptyBuffer;
	public SSEParser(SSE root)
	{
        buffer = new ByteArrayOutputStream(1024);
        current = null; 
		this.root = root;
		flushEmptyBuffer = false;
	}
	private void flushBuffer()
	{
		// After a SPACE even an empty buffer becomes a token, so SPACE followed by another marker
		// adds an empty-string token.
		if (buffer.size() != 0 || flushEmptyBuffer)
		{
			try {
				current.add(buffer.toString("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				current.add(buffer.toString());
			}
			buffer.reset();
		}
	}
	boolean pushByte(int b)
	{
		if (current == null)
		{
			// Bytes before the first OPEN are ignored, and that OPEN fills root itself instead of
			// adding a child.
			if (b == SSE.OPEN)
				current = root;
		}
		else
			switch(b)
			{
			case SSE.SPACE:
				flushBuffer();
				flushEmptyBuffer = true;
				break;
			case SSE.OPEN:
				flushBuffer();
				flushEmptyBuffer = false;
				current = current.addExpr();
				break;
			case SSE.CLOSE:
				flushBuffer();
				flushEmptyBuffer = false;
				current = current.parent;
				if (current == null)
					return true;
				break;
			default:
				buffer.write(b);
				break;
			}
		return false;
	}
};

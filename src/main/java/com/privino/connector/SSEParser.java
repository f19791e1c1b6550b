/*
 * Turns a byte stream into a tree of SSE expressions. Bytes before the first OPEN are skipped.
 * Text between delimiters is collected in buffer and added to the current expression as a UTF-8
 * string.
 */
package com.privino.connector;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import com.privino.meconnector.SSE;

public class SSEParser {
	ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
	SSE current = null;
	SSE	root;
	boolean flushEmptyBuffer;
	
	public SSEParser(SSE root) {
		this.root = root;
		flushEmptyBuffer = false;
	}
	
	private void flushBuffer() {
		if (buffer.size() != 0 || flushEmptyBuffer) {
			try {
				current.add(buffer.toString("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				current.add(buffer.toString());
			}
			buffer.reset();
		}
	}
	
	/**
	 * Returns true once the root closes. For "(a (b) c)", "a" goes to root, "b" to a child, and
	 * "c" to root again.
	 */
	boolean pushByte(int b) {
		if (current == null) {
			// We are waiting until we read first StartDocument signature
			if (b == SSE.OPEN) {
				current = root;
			}
			
		} else {
			switch (b) {
			case SSE.OPEN:
				// Start new element
				flushBuffer();
				flushEmptyBuffer = false;
				current = current.addExpr();
				break;
	
			case SSE.SPACE:
				// Create new attribute
				flushBuffer();
				// After a space an empty token is still flushed, so a doubled space or a space
				// before CLOSE adds "".
				flushEmptyBuffer = true;
				break;
	
			case SSE.CLOSE:
				// End of element; returning true once the root is closed
				flushBuffer();
				flushEmptyBuffer = false;
				current = current.parent;
				if (current == null) return true;
				break;
				
			default:
				buffer.write(b);
				break;
			}
		}
		return false;
	}
}

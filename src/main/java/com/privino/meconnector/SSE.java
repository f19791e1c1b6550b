/*
 * Builds a tree of text tokens and nested expressions and writes it as UTF-8 token bytes, with
 * OPEN, SPACE and CLOSE marking structure; SSEParser rebuilds the tree.
 */
package com.privino.meconnector;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SSE
{
	/**
	 * Bytes 253 to 255 never occur in UTF-8, so token text cannot be taken for a marker.
	 */
	public static final int OPEN = 253, SPACE = 255, CLOSE = 254;
	public SSE parent;
	public String token;
	private List<SSE> expr;

    public SSE(SSE parent)
    {
    	this.parent = parent;
    	
    }
	SSE(SSE parent, String token)
	{
		this.parent = parent;
		this.token = token;
	}
	
	public void clear()
	{
		this.parent = null;
		this.token = null;
		this.expr = null;
	}
	
	/**
	 * Also true for an expression that has no children yet.
	 */
	public boolean isToken()
	{
		return expr == null;
	}
	
	void add(SSE sExpr)
	{
		if (expr == null)
			expr = new ArrayList<SSE>();
		expr.add(sExpr);
	}
	
	public void add(int value)
	{
		add(new SSE(this, Integer.toString(value)));
	}

	public void add(String value)
	{
		add(new SSE(this, value));
	}

	public SSE addExpr()
	{
		SSE result = new SSE(this);
		add(result);
		return result;
	}
	
	public void toStream(OutputStream stream) throws IOException
	{
		if (token != null)
			try {
				stream.write(token.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		else
		{
			boolean first = true;
			stream.write(OPEN);
			if (expr != null)
				for (SSE sExpr : expr)
				{
					// SPACE goes only before a token that follows a sibling, since a nested
					// expression starts with its own OPEN; children "a", "b", ("c") write OPEN a
					// SPACE b OPEN c CLOSE CLOSE.
					if (first)
						first = false;
					else if (sExpr.isToken())
						stream.write(SPACE);
					sExpr.toStream(stream);
				}
			stream.write(CLOSE);
		}
	}

	/**
	 * A node without children has a null expr, so check getExprCount first.
	 */
	public SSE getExprAt(int index)
	{
		return expr.get(index);
	}
	
	public int getExprCount()
	{
		return expr == null ? 0 : expr.size();
	}
};

/*
 * Writes XML to an OutputStream as UTF-8 bytes, keeping a stack of open element names so that
 * endTag knows which element it closes. beginTag leaves its start tag open so that addAttr calls
 * can append attributes; the next beginTag or addText finishes it with '>'. Callers must therefore
 * add attributes right after beginTag, before any text or child element, and pair each endTag with
 * an earlier beginTag.
 */
package com.privino.connector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

class XmlWriter {
    OutputStream mOs;
    Vector<CharSequence> mTags;
    /**
     * True while a start tag still lacks its closing '>'; endTag uses it to pick between its two
     * branches.
     */
    boolean mUnfinishedTag;
    public XmlWriter(OutputStream os) {
        mOs = os;
        mTags = new Vector<CharSequence>();
        mUnfinishedTag = false;
    }
    void finishTagIfNeeded()  throws IOException {
        if (mUnfinishedTag) {
            mOs.write('>');
            mUnfinishedTag = false;
        }
    }
    void beginTag(CharSequence tname) throws IOException {
        finishTagIfNeeded();
        mTags.add(tname);
        mOs.write('<');
        writeXmlString(tname);
        mUnfinishedTag = true;
    }
    void endTag() throws IOException {
        if (mUnfinishedTag) {
            mOs.write(new byte[]{});
            mUnfinishedTag = false;
        }
        else {
            mOs.write(new byte[]{});
            writeXmlString(mTags.lastElement());
            mOs.write('>');
        }
        // With no open element, this removal throws, so endTag must follow a matching beginTag.
        mTags.removeElementAt(mTags.size() - 1);
    }
    /**
     * There is no check that a start tag is open; called after text, the attribute bytes land in
     * the text.
     */
    void addAttr(CharSequence name, CharSequence value) throws IOException {
        mOs.write(' ');
        writeXmlString(name);
        mOs.write('=');
        mOs.write('"');
        writeXmlString(value);
        mOs.write('"');
    }
    void addText(CharSequence text) throws IOException {
        finishTagIfNeeded();
        writeXmlString(text);
    }
    
    /**
     * The five XML special characters take their own branches. Every other char is encoded as
     * UTF-8: 'A' (0x41) gives one byte, 'é' (0xE9) gives 0xC3 0xA9, and '€' (0x20AC) gives 0xE2
     * 0x82 0xAC.
     */
    void writeXmlString(CharSequence s) throws IOException {
        for (int i  = 0, n = s.length(); i < n; ) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                mOs.write(new byte[]{});
                i++;
                break;
            case '>':
                mOs.write(new byte[]{});
                i++;
                break;
            case '"':
                mOs.write(new byte[]{});
                i++;
                break;
            case '\'':
                mOs.write(new byte[]{});
                i++;
                break;
            case '&':
                mOs.write(new byte[]{});
                i++;
                break;
            default:
                int c1 = c;
                c1 &= 0xfffff;
                if (c1 < 0x80) {
                    mOs.write(c1);
                }
                else if (c1 < 0x800) {
                    mOs.write(0xc0 | ((c1 >> 6) & 0x1f));
                    mOs.write(0x80 | (c1 & 0x3f));
                }
                else {
                    mOs.write(0xe0 | ((c1 >> 12) & 0xf));
                    mOs.write(0x80 | ((c1 >> 6) & 0x3f));
                    mOs.write(0x80 | (c1 & 0x3f));
                }
                i++;
                break;
            }
        }
    }    
}

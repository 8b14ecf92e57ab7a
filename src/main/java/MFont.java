/*
 * Draws text in a bitmap font read from a .mf resource. The file holds metrics, a table of 16-bit
 * column offsets into one image strip that holds all glyphs side by side, and the image bytes,
 * whose colours can be patched before the image is built. Measuring and drawing share one
 * character mapping: accented Latin-1 letters fold onto their base letter, four others fold onto
 * extra glyphs, and the rest of that range falls back to '.'. Drawing clips the strip to one glyph
 * cell per character and lays accent marks from the same strip over the base letter. wrapText
 * splits text into lines at newlines and at spaces using the same widths, and crc32 with its table
 * rewrites a checksum after the colours are patched.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MFont
{
    /**
     * One strip holding every glyph; charOffsets gives the starting column of each glyph in it.
     */
    private Image image;
    private int ascent;
    private int baseline;
    private int spacing;
    private int spaceWidth;
    private int charGap;
    /**
     * Entry c-33 is the first column of character c and entry c-32 is the first column after it,
     * so '!' to '~' use entries 0 to 94. With the extended table, characters 0x7F to 0x82 take
     * entries 94 to 97, and entries 98 to 103 bound five accent marks, so entry 98 both ends glyph
     * 0x82 and starts accent 0.
     */
    private short[] charOffsets;
    private boolean hasExtended;

    public MFont(String fontName, int fontColor)
    {
        this(fontName, fontColor, -1);
    }

    public MFont(String fontName, int fontColor, int secondColor)
    {
        try
        {
            // A missing resource gives a null stream, so the first read throws, and the catch
            // below turns that into a RuntimeException naming the font.
            InputStream inputStream;
            // Open font resource
            inputStream = this.getClass().getResourceAsStream("/" + fontName + ".mf");

            // Skip the first four bytes
            inputStream.read();
            inputStream.read();
            inputStream.read();
            inputStream.read();

            // Ascent
            this.ascent = inputStream.read();

            // Contains extended characters
            this.hasExtended = false;
            // The ascent byte doubles as a flag: values above 100 mean the font carries the
            // extended table, e.g. 112 gives ascent 12 with extended glyphs, while 100 itself
            // stays an ascent of 100 without them.
            if ((this.ascent - 100) > 0)
            {
                this.ascent -= 100;
                this.hasExtended = true;
            }

            // Baseline
            this.baseline = inputStream.read();

            // Spacing
            this.spacing = 1;

            // Space width
            this.spaceWidth = inputStream.read();

            // Character gap
            this.charGap = inputStream.read();

            // 95 entries bound the 94 glyphs from '!' to '~'; the extended table adds 9 more, 4
            // for the extra glyphs and 5 for the accent marks, whose first bound is shared at
            // entry 98.
            this.charOffsets = new short[95 + (this.hasExtended ? 9 : 0)];

            // Read char offsets
            for (int i = 0; i < (95 + (this.hasExtended ? 9 : 0)); i++)
            {
                int offset1 = inputStream.read();
                int offset2 = inputStream.read();
                // Each offset is big-endian, e.g. bytes 0x01 and 0x2C give 300.
                this.charOffsets[i] = (short)(((offset1 & 0xFF) << 8) | (offset2 & 0xFF));
            }

            // Image data length
            int imageLength = ((inputStream.read() & 0xFF) << 8);
            imageLength |= (inputStream.read() & 0xFF);

            // CRC data offset
            int offsetCrcPoint = ((inputStream.read() & 0xFF) << 8);
            offsetCrcPoint |= (inputStream.read() & 0xFF);

            int offsetColorKeyPoint = inputStream.read();
            int offsetColorKeyPoint2 = inputStream.read();

            // Two 0xFF bytes mean there is no colour block; -1, like 0, makes the check below skip
            // patchColors.
            if (offsetColorKeyPoint == 0xFF && offsetColorKeyPoint2 == 0xFF)
            {
                offsetColorKeyPoint = -1;
            }
            else
            {
                offsetColorKeyPoint = ((offsetColorKeyPoint & 0xFF) << 8);
                offsetColorKeyPoint |= (offsetColorKeyPoint2 & 0xFF);
            }

            // This offset has no sentinel; patchColors skips it when it is 0 or when secondColor
            // is negative.
            int offsetColorKeyPoint3 = ((inputStream.read() & 0xFF) << 8);
            offsetColorKeyPoint3 |= (inputStream.read() & 0xFF);

            DataInputStream dataInputStream = new DataInputStream(inputStream);
            byte[] imageData = new byte[imageLength];
            // readFully throws EOFException if the stream ends before imageLength bytes arrive, so
            // a truncated file fails construction.
            dataInputStream.readFully(imageData);
            dataInputStream.close();

            // Colours are written into the raw bytes before createImage, since an image built from
            // bytes is immutable.
            if (offsetColorKeyPoint > 0)
            {
                this.patchColors(imageData, offsetCrcPoint, offsetColorKeyPoint, fontColor, offsetColorKeyPoint3, secondColor);
            }

            this.image = Image.createImage(imageData, 0, imageLength);
        }
        catch (Exception e)
        {
            throw new RuntimeException("MFont: " + fontName + " - " + e);
        }
    }

    public final int measureWidth(String message)
    {
        if (message == null) {
        	return 0;
        }

        char[] data = message.toCharArray();
        return this.measureChars(data, 0, data.length);
    }

    public final int measureChars(char[] parentDataArray, int offset, int size)
    {
        int result = 0;
        for (int i = offset; i < offset + size; i++) {
            // drawChars takes the gap off glyphs only, not off spaces or unmapped characters
            char c = parentDataArray[i];
            // With charGap 1, "ab" whose offset spans are 6 and 5 measures 9, and "a b" adds
            // spaceWidth without any gap.
            result += this.charWidth(c) - (c > ' ' && c < '\u0100' ? this.charGap : 0);
        }
        return result;
    }

    public final int charWidth(char c)
    {
        // Only characters after the space and below U+0100 index the table; the space returns
        // spaceWidth, and everything else, control characters such as '\n' included, measures 0.
        if (c > ' ' && c < '\u0100')
        {
            // Accented letters measure as their base letter, so the accent mark drawn over them
            // adds no width.
            if (c >= '\u007F')
            {
                switch (c)
                {
                default:
                    c = '.';
                    break;

                case '\u00E0':
                case '\u00E1':
                case '\u00E2':
                case '\u00E3':
                case '\u00E4':
                    c = 'a';
                    break;
                case '\u00F1':
                    c = 'n';
                    break;

                case '\u00E8':
                case '\u00E9':
                case '\u00EA':
                    c = 'e';
                    break;

                case '\u00EC':
                case '\u00ED':
                case '\u00EE':
                    c = 'i';
                    break;

                case '\u00F3':
                case '\u00F4':
                case '\u00F5':
                case '\u00F6':
                    c = 'o';
                    break;
                case '\u00DF':
                    c = '\u007F';
                    break;
                case '\u00F9':
                case '\u00FA':
                case '\u00FB':
                case '\u00FC':
                    c = 'u';
                    break;
                case '\u00E7':
                    c = '\u0080';
                    break;
                case '\u00BF':
                    c = '\u0082';
                    break;
                case '\u00A1':
                    c = '\u0081';
                    break;
                }
                // the four extra glyphs are only in a font with the extended table
                if (c >= '\u007F' && !this.hasExtended)
                    c = '.';
            }
            // Index c-33 puts '!' at 0, and the four extra glyphs take 0x7F..0x82. The next entry
            // marks the end of this glyph.
            return (charOffsets[c - 33 + 1] - charOffsets[c - 33]);
        } else
        {
            return c != ' ' ? 0 : spaceWidth;
        }
    }

    public final int getAscent()
    {
        return ascent;
    }

    public final int getBaseHeight(char[] characters, int offset, int size)
    {
    	// One of these anywhere in the range makes BOTTOM anchoring lift the text by the full
    	// ascent, otherwise by baseline+1; e.g. with ascent 12 and baseline 9, "gap" gives 12 and
    	// "tab" gives 10.
    	String baseChars = "gjpqy,;_|\u00e7\u00a1\u00bf";
        for (int i = offset; i < offset + size; i += 1){
        	if (baseChars.indexOf(characters[i]) != -1){
        		// text reaches below the baseline
        		return ascent;
        	}
        }

        // text stays above the baseline
        return baseline+1;
    }

    public final int measureLines(Vector vector)
    {
        // Each line takes the ascent plus the one-pixel spacing, e.g. ascent 12 and 3 lines give
        // 39; drawLines returns the same height for the same lines.
        return (spacing + ascent) * vector.size();
    }

    public final int getSpacing()
    {
        return spacing;
    }

    public final int drawString(Graphics g, String message, int x, int y, int anchor) {
        return drawSubstring(g, message, 0, message.length(), x, y, anchor);
    }

    public final int drawLines(Graphics g, Vector strings, int x, int y, int endY, int anchor) {
        int currentY = y;
        for (Enumeration e = strings.elements(); e.hasMoreElements(); currentY += spacing + ascent) {
            String line = (String)e.nextElement();
            // Lines wholly above y=0, or starting at or below endY, are skipped but still advance
            // currentY, so the returned height counts every line.
            if (currentY + spacing + ascent >= 0 && currentY < endY) {
                drawChars(g, line.toCharArray(), 0, line.length(), x, currentY, anchor);
            }
        }
        return currentY - y;
    }

    public final int drawSubstring(Graphics g, String message, int offset, int size, int x, int y, int anchor)
    {
        // size acts as an end index: the substring runs from offset to size and has size - offset
        // characters, e.g. offset 2 and size 5 draw the characters at 2, 3 and 4; drawString
        // passes 0 and the length.
        return drawChars(g, message.substring(offset, size).toCharArray(), 0, size - offset, x, y, anchor);
    }

    public final int drawChars(Graphics g, char[] parentDataArray, int offset, int size, int x, int y, int anchor)
    {
    	// get clip data
        int clipX = g.getClipX();
        // The caller's clip is saved because each glyph narrows it, and it is restored before
        // every return.
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // handle anchors
        if ((anchor & Graphics.HCENTER) != 0)
        {
            // Centring and right alignment measure the whole run first with the same gap rule as
            // drawing, e.g. a width of 40 with HCENTER moves x left by 20.
            x -= measureChars(parentDataArray, offset, size) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureChars(parentDataArray, offset, size);
        }

        if ((anchor & Graphics.BOTTOM) != 0)
        {
            // BOTTOM lifts by getBaseHeight, so text without descenders sits lower; BASELINE lifts
            // by the baseline row; with neither flag, y is the top.
            y -= getBaseHeight(parentDataArray, offset, size);
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= baseline;
        }

        int wordWidth = 0;
        int colorPos = 0;
        int diactr = 0;

        for (int i = offset; i < offset + size; i++)
        {
            // Once x passes the clip's right edge nothing further can show, so the loop ends and
            // returns the width so far, not the width of the whole run.
            if (x > clipX + clipW)
            {
                g.setClip(clipX, clipY, clipW, clipH);

                // no point is wasting work if the text
                // goes offscreen
                return wordWidth;
            }

            char parentData = parentDataArray[i];
            // -1 means no accent. colorPos is not reset for each character, but every case that
            // sets diactr sets colorPos too, and colorPos is only read when diactr is 0 or more.
            diactr = -1;

            if (parentData == ' ')
            {
                x += spaceWidth;
                wordWidth += spaceWidth;
            }
            else
            {
                // Characters outside this range, other than the space, draw nothing and do not
                // advance x, which matches the width of 0 that charWidth gives them.
                if (parentData > ' ' && parentData < '\u0100')
                {
                    if (parentData >= '\u007F')
                    {
                        // Each accented letter becomes its base letter, plus diactr, the index of
                        // the accent mark taken from the table at entry 98, and colorPos, the
                        // accent's horizontal shift: +1 for most letters, 0 or -1 for i.
                        switch (parentData)
                        {
                        case '\u00FC':
                            diactr = 4;
                            parentData = 'u';
                            colorPos = 1;
                            break;

                        case '\u00F6':
                            diactr = 4;
                            parentData = 'o';
                            colorPos = 1;
                            break;

                        case '\u00F5':
                            diactr = 3;
                            parentData = 'o';
                            colorPos = 1;
                            break;

                        case '\u00F4':
                            diactr = 2;
                            parentData = 'o';
                            colorPos = 1;
                            break;

                        case '\u00F3':
                            diactr = 1;
                            parentData = 'o';
                            colorPos = 1;
                            break;

                        case '\u00F1':
                            diactr = 3;
                            parentData = 'n';
                            colorPos = 1;
                            break;

                        case '\u00EE':
                            diactr = 2;
                            parentData = 'i';
                            colorPos = -1;
                            break;

                        case '\u00ED':
                            diactr = 1;
                            parentData = 'i';
                            colorPos = 0;
                            break;

                        case '\u00EC':
                            diactr = 0;
                            parentData = 'i';
                            colorPos = -1;
                            break;

                        case '\u00EA':
                            diactr = 2;
                            parentData = 'e';
                            colorPos = 1;
                            break;

                        case '\u00E9':
                            diactr = 1;
                            parentData = 'e';
                            colorPos = 1;
                            break;

                        case '\u00E8':
                            diactr = 0;
                            parentData = 'e';
                            colorPos = 1;
                            break;

                        case '\u00E0':
                            diactr = 0;
                            parentData = 'a';
                            colorPos = 1;
                            break;

                        case '\u00E1':
                            diactr = 1;
                            parentData = 'a';
                            colorPos = 1;
                            break;

                        case '\u00E2':
                            diactr = 2;
                            parentData = 'a';
                            colorPos = 1;
                            break;

                        case '\u00E3':
                            diactr = 3;
                            parentData = 'a';
                            colorPos = 1;
                            break;

                        case '\u00E4':
                            diactr = 4;
                            parentData = 'a';
                            colorPos = 1;
                            break;

                        case '\u00E7':
                            parentData = '\u0080';
                            break;

                        case '\u00DF':
                            parentData = '\u007F';
                            break;

                        case '\u00FB':
                            diactr = 2;
                            parentData = 'u';
                            colorPos = 1;
                            break;

                        case '\u00FA':
                            diactr = 1;
                            parentData = 'u';
                            colorPos = 1;
                            break;

                        case '\u00F9':
                            diactr = 0;
                            parentData = 'u';
                            colorPos = 1;
                            break;

                        case '\u00A1': // '¡'
                            parentData = '\u0081';
                            break;

                        case '\u00BF':
                            parentData = '\u0082';
                            break;

                        default:
                            parentData = '.';
                            break;
                        }
                        // Without the extended table the four extra glyphs do not exist, so they
                        // fall back to '.' here, as they do in charWidth.
                        if (parentData >= '\u007F' && !hasExtended)
                            parentData = '.';
                    }

                    int charStart = charOffsets[parentData - 33];
                    int charWidth = charOffsets[parentData - 33 + 1] - charStart;

                    // Accent bounds are read only from an extended table; otherwise both are 0.
                    int diacrStart = hasExtended ? charOffsets[98 + diactr] : 0;
                    int diacrWidth = hasExtended ? charOffsets[98 + diactr + 1] - diacrStart : 0;

                    // A glyph that ends left of the clip is not drawn but still advances x and the
                    // width, so later glyphs keep their positions.
                    if (x + charWidth - charGap < clipX)
                    {
                        x += charWidth - charGap;
                        wordWidth += charWidth - charGap;
                    }
                    else
                    {
                        g.setClip(clipX, clipY, clipW, clipH);

                        // accented i: clip off the glyph's top row
                        if (parentData == 'i' && diactr >= 0) {
                            g.clipRect(x, y + 1, charWidth, ascent);
                        } else {
                        	g.clipRect(x, y, charWidth, ascent);
                        }

                        // The whole strip is drawn shifted left by charStart, so only this glyph's
                        // columns fall inside the cell clip; 20 is Graphics.TOP | Graphics.LEFT.
                        g.drawImage(image, x - charStart, y, 20);

                        if (diactr >= 0)
                        {
                            // The clip is reset first so that the accent is not confined to the
                            // letter's cell.
                            g.setClip(clipX, clipY, clipW, clipH);

                        	// one extra pixel for the diacritic with index 4
                            int diacrWidth2 = diactr != 4 ? diacrWidth : diacrWidth + 1;
                            if (parentData == 'i' && diactr >= 0) {
                                // For i the accent clip starts one column further left, and the
                                // width is corrected by colorPos, e.g. an accent 3 wide with
                                // colorPos -1 gets a clip 2 wide.
                                g.clipRect(x - 1, y - 1, diacrWidth2 + colorPos, ascent);
                            } else {
                                g.clipRect(x, y - 1, diacrWidth2 + colorPos, ascent);
                            }

                            // The accent is taken from its own strip columns, drawn one row above
                            // the letter and shifted right by colorPos.
                            g.drawImage(image, (x - diacrStart) + colorPos, y - 1, 20);
                        }

                        // The advance is the glyph width less charGap, the same amount that
                        // measureChars counts.
                        x += (charWidth - charGap);
                        wordWidth += (charWidth - charGap);
                    }
                }
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
        return wordWidth;
    }

    public final Vector wrapText(String message, int maxWidth)
    {
        Vector vector;
        vector = new Vector();

        if (message == null) {
            message = "";
        }

        int textLength = message.length();
        if (textLength == 0)
            return vector;

        char[] textChars = message.toCharArray();
        // Text under 64 characters, with no newline, that measures at most maxWidth comes back
        // whole without scanning; the loop below would already break at exactly maxWidth.
        if (textLength < 64 && (message.indexOf('\n') == -1) && measureChars(textChars, 0, textLength) <= maxWidth)
        {
            //if breaking isnt needed, return message in a string container
            vector.addElement(message);
            return vector;
        }

        int wordWidth = 0;
        int nextStart = 0;          //the break point to continue processing from in the textChars array

        while (true)
        {
            int lineStart = nextStart;    //the line break
            wordWidth = 0;
            // currPos counts the characters taken into the current line, and lineEnd is the index
            // of the one just measured.
            int currPos = 1;

            while (true)
            {
                int lineEnd = lineStart + currPos - 1;

                if (lineEnd >= textLength)
                {
                    //we're at the end of the message
                    if (lineStart < textLength)
                    {
                        // The rest of the text becomes the last line.
                        vector.addElement(new String(textChars, lineStart, textLength - lineStart));
                    }
                    return vector;
                }

                char currentChar = textChars[lineEnd];
                // Width grows one character at a time, using the same gap rule as drawing.
                wordWidth += measureChars(textChars, lineEnd, 1);

                if (currentChar == '\n')
                {

                    // The newline belongs to neither line, and the spaces after it are dropped, so
                    // the next line starts at its first non-space character.
                    nextStart = lineEnd + 1;
                    //will break on newline, strip extra spaces
                    while (nextStart < textLength && textChars[nextStart] == ' ')
                    {
                        nextStart++;
                    }

                    vector.addElement(new String(textChars, lineStart, lineEnd - lineStart));
                    break;
                }
                //we've gone past the right side
                else if (wordWidth >= maxWidth)
                {
                    //will break on word
                    //find where the last space was, and continue from there, unless there's no breaks

                    //find the position of the space
                    while (lineEnd > lineStart && textChars[lineEnd] != ' ')
                    {
                        lineEnd--;
                    }

                    // Reaching maxWidth exactly already breaks. With glyphs 6 wide after the gap,
                    // a space 4 wide and maxWidth 40, "aaa bbbb" reaches 40 at the third b (index
                    // 6); the scan backs up to the space at index 3, "aaa" is emitted, and the
                    // next line starts at index 4.
                    if (textChars[lineEnd] == ' ')
                    {
                        // Only the one space at the break is dropped; further spaces begin the
                        // next line, and a line that begins with a space can back up to it and
                        // emit an empty line.
                        nextStart = lineEnd + 1;

                        //break on word
                        vector.addElement(new String(textChars, lineStart, lineEnd - lineStart));
                    }
                    else
                    {
                        // With no space to break at, the line ends just before the character that
                        // overflowed. If the first character alone reaches maxWidth, it takes the
                        // line by itself.
                        nextStart = nextStart + Math.max(currPos - 1, 1);

                        //break on char, since this word's wider then maxWidth
                        vector.addElement(new String(textChars, lineStart, nextStart - lineStart));
                    }
                    break;
                }
                else
                {
                    //dont break yet. Continue checkin the width is exceeded
                    currPos++;
                }
            }
        }
    }

    // patch the colours into the image data and rewrite the checksum after the patched block
    private void patchColors(byte[] image, int headerStart, int fontColorOffset, int fontColor, int offsetColor, int secondColor)
    {
        // The block at headerStart follows the PNG chunk layout: a 4-byte big-endian data length,
        // 4 type bytes, the data, then a CRC-32 over the type and the data.
        int headerLength = ((image[headerStart] & 0xFF) << 24) | ((image[headerStart + 1] & 0xFF) << 16) |
                                 ((image[headerStart + 2] & 0xFF) << 8) |  (image[headerStart + 3] & 0xFF);

        // fontColor is 0xRRGGBB and its three bytes are written in that order, e.g. 0x336699
        // writes 0x33, 0x66 and 0x99; the two-argument constructor passes secondColor -1, which
        // skips the second block.
        image[fontColorOffset] = (byte)(fontColor >> 16);
        image[fontColorOffset + 1] = (byte)(fontColor >> 8);
        image[fontColorOffset + 2] = (byte)fontColor;
        if (offsetColor > 0 && secondColor >= 0)
        {
            image[offsetColor] = (byte)(secondColor >> 16);
            image[offsetColor + 1] = (byte)(secondColor >> 8);
            image[offsetColor + 2] = (byte)secondColor;
        }

        // The checksum covers headerLength + 4 bytes starting at the type field and lands right
        // after the data; e.g. length 3 at headerStart 20 sums bytes 24 to 30 and writes bytes 31
        // to 34. Only this one checksum is rewritten.
        int headerChecksum = crc32(image, headerStart + 4, headerLength + 4);
        int headerChecksumPoint = (headerStart + 4) + 4 + headerLength;

        image[headerChecksumPoint] = (byte)(headerChecksum >> 24);
        image[headerChecksumPoint + 1] = (byte)(headerChecksum >> 16);
        image[headerChecksumPoint + 2] = (byte)(headerChecksum >> 8);
        image[headerChecksumPoint + 3] = (byte)headerChecksum;
    }

    private int crc32(byte data[], int offset, int length)
    {
        // Reflected CRC-32: start with all bits set, fold in each byte through the table, and
        // invert at the end; a negative byte is harmless because the index is masked to 8 bits.
        int crc = -1;
        do
        {
            if (--length < 0)
                break;
            byte value = data[offset++];
            int entry = crcTable[(crc ^ value) & 0xff];
            // >>> binds tighter than ^, so this is entry ^ (crc >>> 8).
            crc = entry ^ crc >>> 8 ;
        } while (true);
        return crc ^ 0xffffffff;
    }

    /**
     * Declared above the static block because static initializers run in source order; declared
     * below it, the table would still be null when the block fills it.
     */
    private static final int crcTable[] = new int[256];

    static
    {
        for (int i = 0; i < 256; i++)
        {
            int c = i;
            for (int j = 0; j < 8; j++)
            {
                if ((c & 1) != 0)
                {
                    // 0xEDB88320 is the bit-reversed CRC-32 polynomial; the value left after the
                    // eighth step is the table entry, since each earlier store is overwritten.
                    c = 0xedb88320 ^ (c >>> 1);
                }
                else
                {
                    c = c >>> 1;
                }
                crcTable[i] = c;
            }

        }

    }
}

/*
 * Draws text from a fixed-cell glyph sheet. load reads the glyph and accent images and derives the
 * spacing metrics. drawString places characters at a fixed advance. drawChar maps each character
 * to a sheet cell, clips to that cell and draws the whole sheet offset so only that cell shows,
 * then adds an accent overlay for accented letters. The width and height helpers use the same
 * metrics, so load must succeed before any of them is used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	private Image fontImage;
	public int charWidth;
	public int charHeight;
	public int charAdvance;
	public int lineHeight;
	public int charPadding;
	public int lineGap;
	public int quoteOffset;
	private Image accentImage;
	public int accentHeight;
	
	/**
	 * Returns false if either image cannot be created; the metric fields then keep their earlier
	 * values, and fontImage may already hold the new sheet while accentImage stays null.
	 */
	public boolean load(final String fontPath, final int charWidth, final int charHeight, final int charPadding, final int lineGap, final int quoteOffset, final String accentPath, final int accentHeight)
	{
		this.fontImage = null;
		this.accentImage = null;
		try
		{
			this.fontImage = Image.createImage(fontPath);
			this.accentImage = Image.createImage(accentPath);
		}
		catch(Exception ex)
		{
			return false;
		}
		this.charWidth = charWidth;
		this.charHeight = charHeight;
		// The advance is the glyph size plus the gap between characters.
		this.charAdvance = charWidth + charPadding;
		// Vertical distance from one line's top to the next, used by linesHeight.
		this.lineHeight = charHeight + lineGap;
		this.charPadding = charPadding;
		this.lineGap = lineGap;
		this.quoteOffset = quoteOffset;
		this.accentHeight = accentHeight;
		return true;
	}
	
	/**
	 * Characters outside the table draw nothing, but drawString still advances past them. The clip
	 * is left set to the last drawn cell, so later drawing on g needs its own clip. mirror selects
	 * the upper glyph block and the top accent row.
	 */
	public final void drawChar(final Graphics g, final int x, final int y, final char c, final boolean mirror)
	{
		int yOffset = 0;
		int src = -1;
		int acc = -1;
		// Upper and lower case share one cell, so the sheet holds a single case of each letter.
		if(c >= 'A' && c <= 'Z')
		{
			src = c - 'A';
		}
		else if(c >= 'a' && c <= 'z')
		{
			src = c - 'a';
		}
		else if(c >= '0' && c <= '9')
		{
			// Digits follow the 38 letter and symbol cells, so '5' is cell 43.
			src = 38 + c - '0';
		}
		else if(c == 'Ä' || c == 'ä')
		{
			src = 26;
		}
		else if(c == 'Ö' || c == 'ö')
		{
			src = 27;
		}
		else if(c == 'Ü' || c == 'ü')
		{
			src = 28;
		}
		else if(c == '.')
		{
			src = 29;
		}
		else if(c == ',')
		{
			src = 30;
		}
		else if(c == '-')
		{
			src = 31;
		}
		else if(c == ':')
		{
			src = 32;
		}
		else if(c == '!')
		{
			src = 33;
		}
		else if(c == '?')
		{
			src = 34;
		}
		else if(c == '*')
		{
			src = 35;
		}
		else if(c == '&')
		{
			src = 36;
		}
		else if(c == '©')
		{
			src = 37;
		}
		else if(c == '\'')
		{
			// apostrophe reuses the comma glyph, shifted vertically
			src = 30;
			yOffset = this.quoteOffset;
		}
		else if(c == 'À' || c == 'à')
		{
			// Accented letters reuse the base letter's cell and add an accent; acc 0 to 5 picks
			// the column in accentImage.
			src = 0;
			acc = 0;
		}
		else if(c == 'È' || c == 'è')
		{
			src = 4;
			acc = 0;
		}
		else if(c == 'Ù' || c == 'ù')
		{
			src = 20;
			acc = 0;
		}
		else if(c == 'Â' || c == 'â')
		{
			src = 0;
			acc = 1;
		}
		else if(c == 'Ê' || c == 'ê')
		{
			src = 4;
			acc = 1;
		}
		else if(c == 'Î' || c == 'î')
		{
			src = 8;
			acc = 1;
		}
		else if(c == 'Ô' || c == 'ô')
		{
			src = 14;
			acc = 1;
		}
		else if(c == 'Û' || c == 'û')
		{
			src = 20;
			acc = 1;
		}
		else if(c == 'Á' || c == 'á')
		{
			src = 0;
			acc = 2;
		}
		else if(c == 'É' || c == 'é')
		{
			src = 4;
			acc = 2;
		}
		else if(c == 'Í' || c == 'í')
		{
			src = 8;
			acc = 2;
		}
		else if(c == 'Ó' || c == 'ó')
		{
			src = 14;
			acc = 2;
		}
		else if(c == 'Ú' || c == 'ú')
		{
			src = 20;
			acc = 2;
		}
		else if(c == 'Ë' || c == 'ë')
		{
			src = 4;
			acc = 3;
		}
		else if(c == 'Ï' || c == 'ï')
		{
			src = 8;
			acc = 3;
		}
		else if(c == 'Ç' || c == 'ç')
		{
			src = 2;
			acc = 4;
		}
		else if(c == 'Ñ' || c == 'ñ')
		{
			src = 13;
			acc = 5;
		}
		else
		{
			return;
		}
		if(src >= 0)
		{
			// glyph sheet has 16 glyphs per row; the second variant starts 3 rows lower
			g.setClip(x, y + yOffset, this.charWidth, this.charHeight);
			// For cell 43, sy is 2 and sx is 11. Without mirror, sy becomes 5, so the sheet is
			// drawn 11 cell widths left and 5 cell heights up.
			int sy = src >> 4;
			final int sx = src - (sy << 4);
			if(!mirror)
			{
				sy += 3;
			}
			// The whole sheet is drawn shifted so the clip window shows just one cell.
			g.drawImage(this.fontImage, x - sx * this.charWidth, y + yOffset - sy * this.charHeight, Graphics.TOP | Graphics.LEFT);
		}
		if(acc != -1)
		{
			// accent overlay; the cedilla is drawn at the bottom of the glyph
			yOffset = 0;
			if(acc == 4)
			{
				yOffset = this.charHeight - this.accentHeight;
			}
			g.setClip(x, y + yOffset, this.charWidth, this.accentHeight);
			// The accent sheet has one row per variant: mirror uses the top row, otherwise the row
			// one accentHeight lower.
			g.drawImage(this.accentImage, x - acc * this.charWidth, y + yOffset - (mirror ? 0 : this.accentHeight), Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * With anchor 1 the string is centred on x, with 2 its right edge sits at x, and any other
	 * value uses x as the left edge. The left edge actually used is returned; for example, width
	 * 28 with anchor 1 moves x left by 14.
	 */
	public final int drawString(final Graphics g, final String s, int x, final int y, final int anchor, final boolean mirror)
	{
		final int stringLength = s.length();
		final int width = this.charsWidth(stringLength);
		if(anchor == 1)
		{
			x -= width >> 1;
		}
		else if(anchor == 2)
		{
			x -= width;
		}
		final int left = x;
		// Every character, drawn or not, moves x by charAdvance, so spacing is monospaced.
		for(int i = 0; i < stringLength; ++i, x += this.charAdvance)
		{
			this.drawChar(g, x, y, s.charAt(i), mirror);
		}
		return left;
	}
	
	public final int stringWidth(final String s)
	{
		return this.charsWidth(s.length());
	}
	
	public final int charsWidth(final int stringLength)
	{
		// Width from the first glyph's left edge to the last glyph's right edge, e.g. length 3,
		// charAdvance 10, charWidth 8 gives 28; an empty string gives charWidth - charAdvance.
		return (stringLength - 1) * this.charAdvance + this.charWidth;
	}
	
	/**
	 * Same pattern as charsWidth: two lines with lineHeight 12 and charHeight 10 give 22.
	 */
	public final int linesHeight(final int lineCount)
	{
		return (lineCount - 1) * this.lineHeight + this.charHeight;
	}
}

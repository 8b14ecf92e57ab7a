/*
 * Draws a single-line text label in a fixed box, optionally over a background colour, and scrolls
 * the text sideways on each tick call. setText and the constructor measure the text and reset the
 * pause counter. tick waits pauseFrames calls, then moves the offset. paint draws the text clipped
 * to the box, adding a second copy where the first runs out.
 */
import javax.microedition.lcdui.Graphics;

public final class MarqueeLabel
{
    protected String text;
    protected int color;
    protected MFont font;
    protected int width;
    protected int height;
    protected boolean visible;
    protected int pauseFrames;
    private int textWidth;
    private boolean centered;
    private boolean scrolling;
    private int pauseCounter;
    private int scrollOffset;
    private int scrollStep;
    
    public MarqueeLabel(final MFont font, final String text, final int color, final int width, final int height) {
        this.centered = true;
        this.scrollOffset = 0;
        this.scrollStep = 10;
        this.font = font;
        this.color = color;
        this.width = width;
        this.height = height;
        this.setText(text);
        this.visible = true;
        this.pauseFrames = 0;
        this.reset();
    }
    
    // Trailing spaces separate the repeated copies while scrolling
    public final void setText(final String text) {
        this.text = new StringBuffer().append(text.trim()).append("          ").toString();
        this.restart(false);
    }
    
    public final void tick() {
        if (!this.scrolling || !this.visible || this.text == null) {
            return;
        }
        if (this.pauseCounter > 0) {
            --this.pauseCounter;
            return;
        }
        // Example: textWidth 95 and scrollStep 10 give offsets 0, 10 … 90; then 100 exceeds 95 and
        // the offset wraps to 0.
        this.scrollOffset += this.scrollStep;
        if (this.scrollOffset > this.textWidth) {
            this.scrollOffset = 0;
        }
    }
    
    public final synchronized void paint(final Graphics graphics, final int x, final int y) {
        if (!this.visible || this.text == null) {
            return;
        }
        // A colour of -1 skips the background fill.
        if (this.color != -1) {
            graphics.setColor(this.color);
            graphics.fillRect(x, y, this.width, this.height);
        }
        // Centres the font's ascent vertically in the box.
        final int textY = y + (this.height - this.font.getAscent()) / 2;
        if (this.scrolling) {
            // The caller's clip is saved and restored, so the clipRect below, which only shrinks
            // the clip, does not affect later drawing.
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipHeight = graphics.getClipHeight();
            final int clipWidth = graphics.getClipWidth();
            graphics.clipRect(x, y, this.width, this.height);
            this.font.drawString(graphics, this.text, x - this.scrollOffset, textY, 20);
            // Draw a second copy behind the first so the text wraps around
            if (this.textWidth - this.scrollOffset < this.width) {
                this.font.drawString(graphics, this.text, x - this.scrollOffset + this.textWidth, textY, 20);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        else if (this.centered) {
            this.font.drawString(graphics, this.text, x + this.width / 2, textY, 17);
        }
        else {
            this.font.drawString(graphics, this.text, x, textY, 20);
        }
    }
    
    private synchronized void reset() {
        this.restart(true);
    }
    
    /**
     * setText passes false so the scroll position is kept when the text changes, while reset
     * passes true.
     */
    private synchronized void restart(final boolean resetOffset) {
        if (resetOffset) {
            this.scrollOffset = 0;
        }
        if (this.text == null) {
            return;
        }
        this.textWidth = this.font.measureWidth(this.text);
        this.scrolling = true;
        this.pauseCounter = this.pauseFrames;
    }
}

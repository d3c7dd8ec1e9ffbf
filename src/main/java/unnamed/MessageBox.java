package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Bottom bar with up to three softkeys and a one-line message that scrolls
 * across the bar.
 */
public final class MessageBox {

    public SpriteSheet barSheet;
    private SpriteSheet softkeySheet;
    public String message;
    private String fontName;
    private int leftFrame;
    private int middleFrame;
    private int rightFrame;
    public boolean messageVisible;
    private boolean loopText;
    private int pauseTicks;
    public int leftSoftkey;
    private int middleSoftkey;
    public int rightSoftkey;
    private int leftWidth;
    private int scrollX;
    private int segmentWidth;
    private int rightWidth;
    public int barHeight;
    private int textWidth;
    private int scrollSpeed;
    public int totalHeight;
    public boolean visible;

    /**
     * Both sheets are loaded before any frame size is read. Softkeys start at -1 (no key), and the
     * message starts visible with looping on.
     */
    public MessageBox() throws Exception {
        this.barSheet = Resources.resourceLoader.getImage("bottomBar.is");
        this.softkeySheet = Resources.resourceLoader.getImage("softkeys.is");
        this.barSheet.load();
        this.softkeySheet.load();
        this.leftSoftkey = -1;
        this.middleSoftkey = -1;
        this.rightSoftkey = -1;
        this.segmentWidth = this.barSheet.getFrameWidth(2);
        this.barHeight = this.barSheet.getFrameHeight(1);
        this.leftWidth = this.barSheet.getFrameWidth(0);
        this.rightWidth = this.barSheet.getFrameWidth(0);
        // totalHeight is the taller of bar frames 0 and 2.
        this.totalHeight = Math.max(Math.max(this.barSheet.getFrameHeight(0), this.barSheet.getFrameHeight(0)), this.barSheet.getFrameHeight(2));
        Math.max(this.barSheet.getFrameWidth(0), this.barSheet.getFrameHeight(0));
        this.message = null;
        this.fontName = Resources.fontNames[0];
        this.restart(true);
        this.visible = true;
        this.loopText = true;
    }

    /*
     * Resets the bar frames and sets how the message is shown.
     * 
     * Parameters:
     * 
     * showMessage - whether the message is shown.
     * 
     * loopText - if true, a message that fits is drawn centered and a
     * longer one starts scrolling again once it has passed. If false, the
     * message is hidden once it has scrolled past.
     */
    public final void reset(boolean showMessage, boolean loopText) {
        this.loopText = loopText;
        this.messageVisible = showMessage;
        this.leftFrame = 0;
        this.middleFrame = -1;
        this.rightFrame = 0;
    }

    /*
     * This is a shortcut for reset(boolean, boolean) that sets loopText
     * to true.
     */
    public final void restart(boolean showMessage) {
        this.reset(showMessage, true);
    }

    /*
     * Sets the current message.
     * 
     * Replaces all occurrences of '~' with a blank space.
     *
     * Updates the text width over the screen.
     */
    public final void setText(String text) throws Exception {
    	if(text != null){
    		// The width is measured after the replacement, so it matches the string that is drawn.
    		this.message = text.replace('~', ' ');
    		this.measureText();
    	} else {
    		this.message = null;
    	}
    }

    /*
     * Paints the bottom bar with its softkeys and, if there is a shown
     * message, scrolls it across the space between the softkeys.
     */
    public final void paint(Graphics g) throws Exception {
        if (this.visible) {
            int areaX = 0;
            int areaWidth = MainCanvas.canvasWidth;
            if (this.message != null) { // if there is a message
                // Frame 2 is tiled across the whole width only while the message is shown. The
                // last tile may run past the edge.
                if (this.messageVisible)
                	// background behind the message
                    for (int x = 0; x < MainCanvas.canvasWidth; x += this.segmentWidth) {
                        this.barSheet.drawFrame(g, 2, x, MainCanvas.canvasHeight, -16777180, 0);
                    }
            }

            // Side softkey icons are centered on half of frame 0's width and half of its height,
            // counted from the bottom corner.
            int softkeyOffset = this.barSheet.getFrameWidth(0) / 2;
            if (this.leftSoftkey != -1) {
                this.barSheet.drawFrame(g, this.leftFrame, 0, MainCanvas.canvasHeight, -16777180, 0);
                this.softkeySheet.drawFrame(g, this.leftSoftkey, softkeyOffset,
                        MainCanvas.canvasHeight - this.barSheet.getFrameHeight(0) / 2,
                        -16777213, 0);
                // A left softkey moves the message area right by leftWidth. A middle softkey
                // leaves the area as it is but suppresses the message.
                areaX = this.leftWidth;
                areaWidth -= this.leftWidth;
            }
            if (this.middleSoftkey != -1) {
                this.barSheet.drawFrame(g, this.middleFrame, MainCanvas.halfWidth,
                        MainCanvas.canvasHeight, -16777183, 0);
                this.softkeySheet.drawFrame(g, this.middleSoftkey, MainCanvas.halfWidth,
                        MainCanvas.canvasHeight, -16777183, 0);
            }
            if (this.rightSoftkey != -1) {
                this.barSheet.drawFrame(g, this.rightFrame, MainCanvas.canvasWidth,
                        MainCanvas.canvasHeight, -16777176, 2);
                this.softkeySheet.drawFrame(g, this.rightSoftkey, MainCanvas.canvasWidth - softkeyOffset,
                        MainCanvas.canvasHeight - this.barSheet.getFrameHeight(0) / 2,
                        -16777213, 0);
                areaWidth -= this.rightWidth;
            }
            // The clip keeps the frame 1 segments, whose last one may overrun, off the softkey
            // frames.
            GraphicsUtil2.clipToRect(g, areaX, 0, areaWidth, MainCanvas.canvasHeight);
            int areaEnd = areaX + areaWidth;
            for (int x = areaX; x < areaEnd; x += this.segmentWidth)
                this.barSheet.drawFrame(g, 1, x, MainCanvas.canvasHeight, -16777180, 0);
            // No message is painted while a middle softkey is set.
            if (this.messageVisible && this.middleSoftkey == -1) {
                GraphicsUtil2.clipToRect(g, areaX, 0, areaWidth,
                        MainCanvas.canvasHeight);
                if (this.message != null)
                    this.paintScroll(g, areaX, areaWidth);
            }
        }
        // The clip is reset even when the bar is hidden, so later painting is not left clipped.
        GraphicsUtil.clipToScreen(g);
    }

    /*
     * Paints a sliding label on the screen.
     */
    private void paintScroll(Graphics g, int x, int width) throws Exception {
        Strings.setFont(this.fontName);
        // Only looping messages are centered; a non-looping one scrolls even when it fits. The
        // scroll is reset on every frame, so text that stops fitting starts again from its entry
        // point.
        if (this.textWidth < width && this.loopText) {
        	// if the text is small, draw it on the center
            Strings.drawString(g, MainCanvas.halfWidth, MainCanvas.canvasHeight
                    - this.barSheet.getFrameHeight(2) / 2, -16777213, this.message);
            this.setScrollSpeed(-1);
        } else {
            if (this.pauseTicks > 0)
            	// scrolling is paused
                this.pauseTicks--;
            else {
            	// scrolling is being run
                this.scrollX += this.scrollSpeed;
                // The text wraps only once all of it has left the left edge. It then re-enters at
                // the right end of the area.
                if (this.scrollX < -this.textWidth) {
                    if (this.loopText)
                        this.scrollX = width;
                    else {
                    	// message end reached: hide the message
                        this.restart(false);
                    }
                }
            }
            // draw message
            Strings.drawString(g, x + this.scrollX,
                    MainCanvas.canvasHeight - this.barSheet.getFrameHeight(2) / 2,
                    -16777210, this.message);
        }
    }

    private void measureText() throws Exception {
        if (this.message != null) {
            Strings.setFont(this.fontName);
            this.textWidth = Strings.stringWidth(this.message);
            this.setScrollSpeed(-1);
        }
    }

    private void setScrollSpeed(int speedModifier) {
        // The start is measured from the area's left end. For example, canvasWidth 176 and
        // rightWidth 20 give 96. A modifier of -1 moves the text 4 pixels left per paint.
        this.scrollX = MainCanvas.canvasWidth - 4 * this.rightWidth;
        this.scrollSpeed = 4 * speedModifier;
        // Clearing the pause lets scrolling move on the next paint.
        this.pauseTicks = 0;
    }
}

/*
 * Single-line text entry. A MultiTapInput collects the keys. The text is shown in a bordered
 * ScrollPanel around a Label2. getText reads the input, uppercases it and filters it for the
 * field's font. paintContent copies this widget's size and state to the panel, paints it and then
 * draws a blinking caret over the text. The caret sits after the characters before the input
 * cursor. It is an underline below the pending character while multi-tap is active, and otherwise
 * a vertical bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextField extends Widget {
    private ScrollPanel panel;
    private Label2 label;
    private MultiTapInput input;
    private String fontName;
    private String shownText;
    private int blinkCounter;
    public boolean showCaret;
    
    public TextField(int keyMask, String fontName, int maxChars) throws Exception {
        super();
        this.fontName = fontName;
        this.label = new Label2("", this.fontName);
        this.panel = new ScrollPanel(this.label);
        this.input = new MultiTapInput(maxChars, keyMask, 6);
        // A 2-pixel border, so the panel's margins are 2 on each side.
        this.panel.setBorder(new GridBorder(2, 4473924));
    }
    
    public final String getText() throws Exception {
        final String text;
        // A null input text reads as an empty string, so callers never get null.
        if ((text = this.input.getText()) != null) {
            Strings.setFont(this.fontName);
            return Strings.filterText(text.toUpperCase());
        }
        return "";
    }
    
    public final void scrollLeft(int caretPos) {
        this.input.pressKey(caretPos);
    }
    
    public final void scrollRight(int caretOffset) {
        this.input.releaseKey(caretOffset);
    }
    
    public final int getContentWidth() {
        return this.panel.getContentWidth();
    }
    
    public final int getContentHeight() {
        return this.panel.getContentHeight();
    }
    
    public final void onUpdate() throws Exception {
    }
    
    public final void onLayout() throws Exception {
    }
    
    public final void paintContent(Graphics g, int originX, int originY) throws Exception {
        final String text = this.getText();
        // The label text is replaced only when the text changed, not on every paint.
        if (this.shownText == null || text.compareTo(this.shownText) != 0) {
            final Label2 document;
            (document = this.label).setText(this.shownText = text);
        }
        this.panel.setAutoSize(this.autoSize);
        this.panel.setActive(this.active);
        this.panel.setWidth(this.width);
        this.panel.paintAt(g, originX, originY);
        // The counter goes up on each paint while the caret is enabled. The caret shows on 3 of
        // every 5 of those paints (remainders 0 to 2).
        if (this.showCaret && this.blinkCounter++ % 5 < 3) {
            Strings.setFont(this.fontName);
            final int caretPos = this.input.cursor;
            // This assumes the text is drawn centered in the panel. The offset is half the spare
            // width plus the width of the text before the cursor.
            originX += this.panel.getContentWidth() / 2 - Strings.stringWidth(text) / 2
            + Strings.stringWidth(text.substring(0, caretPos));
            originY += this.panel.getMaxWidth();
            g.setColor(11184810);
            if (this.input.isMultiTapActive()) {
                // The character just before the cursor is underlined. This path needs the cursor
                // to be past at least one character.
                final int charWidth = Strings.charWidth(text.charAt(caretPos - 1));
                g.fillRect(originX - charWidth, originY + Strings.fontHeight(), charWidth, 1);
            } else {
                g.fillRect(originX, originY, 1, Strings.fontHeight());
            }
        }
    }
}

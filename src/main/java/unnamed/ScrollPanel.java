/*
 * Wraps one content widget in a 1x1 TableLayout, which supplies the optional border and
 * background. setPosition, which onUpdate also calls, takes the given size minus the border
 * margins. It moves the content into a TitledLabel scroller of that size and puts the scroller in
 * the grid cell. restoreContent puts the bare content back. Scroll requests reach the scroller
 * only while it is installed. Sizes and painting come from the grid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollPanel extends Widget {
    public Widget content;
    private TitledLabel scroller;
    private TableLayout grid;
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;
    private boolean scrolling;
    
    public ScrollPanel(Widget root) throws Exception {
        super();
        this.content = root;
        this.grid = new TableLayout(1, 1, new Widget[][]{{this.content}});
        this.scroller = new TitledLabel();
        this.grid.setParent(this);
    }
    
    /**
     * Margins copy the border's edge sizes, or are zero with no border. The layout is redone so
     * that the grid picks up the new border.
     */
    public final void setBorder(GridBorder style) throws Exception {
        this.grid.setBorder(style);
        if (style != null) {
            this.marginLeft = style.leftWidth;
            this.marginRight = style.rightWidth;
            this.marginTop = style.topHeight;
            this.marginBottom = style.bottomHeight;
        } else { this.marginLeft = this.marginRight = this.marginTop = this.marginBottom = 0; }
        this.layout();
    }
    
    public final void setRenderer(Background renderer) {
    	this.grid.background = renderer;
    }
    
    public final void setLabels(SpriteSheet frame, int itemIndex) throws Exception {
        this.scroller.setLabels(frame, itemIndex, -1);
    }
    
    public final void setPosition(int x, int y) throws Exception {
        // The margins are taken off so the scroller fits inside the border. Example: width 100
        // with left and right margins 2 gives a scroller 96 wide.
        this.enableScrolling(x - this.marginLeft - this.marginRight, y - this.marginTop - this.marginBottom);
    }
    
    // puts the content into the scroller
    private void enableScrolling(int width, int height) throws Exception {
        // The cell is emptied before the content is handed to the scroller, then the scroller
        // fills it.
        this.grid.setCell(0, 0, null);
        this.scroller.setSize(width, height);
        this.scroller.setTarget(this.content);
        this.grid.setCell(0, 0, this.scroller);
        this.scrolling = true;
    }
    
    public final int getContentWidth() {
        return this.grid.totalWidth;
    }
    
    public final int getContentHeight() {
        return this.grid.totalHeight;
    }
    
    public final int getMaxWidth() {
        // TextField adds this value to its y to place the caret.
        return this.grid.offsetY;
    }
    
    public final void scrollLeft(int stepSize) {
        if (this.scrolling) {
            this.scroller.scrollLeft(stepSize);
        }
    }
    
    public final void scrollRight(int stepSize) {
        if (this.scrolling) {
            this.scroller.scrollRight(stepSize);
        }
    }
    
    public final void onUpdate() throws Exception {
        // Each update re-sizes the scroller to this panel's size. This also turns scrolling back
        // on after restoreContent.
        this.setPosition(this.width, this.height);
    }
    
    // puts the content back without the scroller
    public final void restoreContent() throws Exception {
        this.grid.setCell(0, 0, this.content);
        this.scrolling = false;
    }
    
    public final void onLayout() throws Exception {
    }
    
    public final void paintContent(Graphics g, int originX, int originY) throws Exception {
        this.grid.paintAt(g, originX, originY);
    }
}

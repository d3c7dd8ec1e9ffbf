/*
 * Viewport that shows one target widget cut to its own size. It can add a vertical SliderBar
 * (titleBar, on the right, titleWidth wide) and a horizontal one (subtitleBar, at the bottom,
 * subtitleHeight tall). A bar is shown when the target overflows in its direction or its
 * always-show flag is set, and it takes space from the visible area. The target's paddingX and
 * paddingY act as scroll offsets of zero or less. clampOffsets keeps them within the overflow
 * after each scroll and layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TitledLabel extends Widget {
    private Widget target;
    private SliderBar titleBar;
    private int titleWidth;
    private boolean alwaysShowTitle;
    private SliderBar subtitleBar;
    private int subtitleHeight;
    private boolean alwaysShowSubtitle;
    
    public TitledLabel() throws Exception {
        // Starts with no target and no bars. The sheet and indexes come later through setLabels.
        this(null, null, -1, -1);
    }
    
    private TitledLabel(Widget target, SpriteSheet sheet, int titleIndex, int subtitleIndex) throws Exception {
        super();
        this.target = target;
        if (this.target != null) {
            this.target.setParent(this);
        }
        this.setLabels(sheet, titleIndex, subtitleIndex);
        super.alignment = 9;
        this.setAutoSize(false);
    }
    
    /**
     * Null detaches the current target from this widget and clears it.
     */
    public final void setTarget(Widget target) throws Exception {
        if (target != null) {
            this.target = target;
            target.setParent(this);
        } else {
            if (this.target != null) {
                this.target.setParent(null);
            }
            this.target = null;
        }
    }
    
    public final void setLabels(SpriteSheet sheet, int titleIndex, int subtitleIndex) throws Exception {
        if (sheet != null) {
            // The vertical bar's offsetX becomes the width it takes. An index of -1 removes that
            // bar.
            if (titleIndex != -1) { this.titleBar = new SliderBar(0, sheet, titleIndex); this.titleWidth = this.titleBar.offsetX; }
            else { this.clearTitle(); }
            // The horizontal bar's offsetY becomes the height it takes.
            if (subtitleIndex != -1) { this.subtitleBar = new SliderBar(1, sheet, subtitleIndex); this.subtitleHeight = this.subtitleBar.offsetY; }
            else { this.clearSubtitle(); }
        } else {
            this.clearTitle();
            this.clearSubtitle();
        }
        this.layout();
    }
    
    private void setScrollOffset(int offset) {
        if (this.target != null) {
            // The offset is stored negated. Example: offset 20 gives paddingY -20, which moves the
            // target up by 20.
            this.target.paddingY = -offset;
            this.clampOffsets();
        }
    }
    
    public final int getContentWidth() {
        return this.width;
    }
    
    public final int getContentHeight() {
        return super.height;
    }
    
    private int getTargetWidth() {
        return (this.target != null) ? this.target.getContentWidth() : 0;
    }
    
    private int getTargetHeight() {
        return (this.target != null) ? this.target.getContentHeight() : 0;
    }
    
    private int getVisibleWidth() {
        // Title width is subtracted only while the vertical bar is in use.
        return this.width - (this.hasTitleOverflow() ? this.titleWidth : 0);
    }
    
    private int getVisibleHeight() {
        return super.height - (this.hasSubtitleOverflow() ? this.subtitleHeight : 0);
    }
    
    private void clearTitle() {
        this.titleBar = null;
        this.titleWidth = 0;
        this.alwaysShowTitle = false;
    }
    
    private void clearSubtitle() {
        this.subtitleBar = null;
        this.subtitleHeight = 0;
        this.alwaysShowSubtitle = false;
    }
    
    private boolean hasTitleOverflow() {
        if (this.titleBar == null || (!this.alwaysShowTitle && this.getTargetHeight() <= super.height)) return false;
        return true;
    }
    
    private boolean hasSubtitleOverflow() {
        if (this.subtitleBar == null || (!this.alwaysShowSubtitle && this.getTargetWidth() <= this.width)) {
            return false;
        }
        return true;
    }
    
    public final void scrollLeft(int step) {
        // Only the vertical offset changes, despite the name. Example: paddingY -20 with step 5
        // gives offset 15, so paddingY becomes -15 and the content moves back toward its top.
        this.setScrollOffset(-this.target.paddingY - step);
    }
    
    public final void scrollRight(int step) {
        // Example: paddingY -20 with step 5 gives paddingY -25, further down, limited by
        // clampOffsets.
        this.setScrollOffset(-this.target.paddingY + step);
    }
    
    public final void onUpdate() throws Exception {
    }
    
    public final void paintContent(Graphics g, int originX, int originY) throws Exception {
        final int width = this.width;
        final int height = super.height;
        final int targetWidth = this.getTargetWidth();
        final int targetHeight = this.getTargetHeight();
        final boolean verticalOverflow = targetHeight > height;
        final boolean horizontalOverflow = targetWidth > width;
        if (this.titleBar != null && (this.alwaysShowTitle || verticalOverflow)) {
            // An always-shown bar with nothing to scroll gets an empty range.
            if (verticalOverflow) this.titleBar.setRange(targetHeight, height, this.target.paddingY);
            else this.titleBar.setSteppedRange(0, 0, 0);
            // The vertical bar sits just right of the visible area and spans its height.
            this.titleBar.setPosition(originX + width, originY);
            this.titleBar.setOffsetY(height);
            this.titleBar.paint(g);
        }
        if (this.subtitleBar != null && (this.alwaysShowSubtitle || horizontalOverflow)) {
            if (horizontalOverflow) this.subtitleBar.setRange(targetWidth, width, this.target.paddingX);
            else this.subtitleBar.setSteppedRange(0, 0, 0);
            // The horizontal bar sits just below the visible area and spans its width.
            this.subtitleBar.setOffsetPosition(originX, originY + height);
            this.subtitleBar.setOffsetX(width);
            this.subtitleBar.paint(g);
        }
        if (this.target != null) {
            final int alignment;
            int flags = alignment = this.target.alignment;
            // On horizontal overflow the mask clears alignment bits 2 and 4 and sets bit 1. On
            // vertical overflow the next mask clears bits 16 and 32 and sets bit 8.
            if (horizontalOverflow) flags = (flags & 0xFFFFFFF9) | 0x1;
            if (verticalOverflow) flags = (flags & 0xFFFFFFCF) | 0x8;
            this.target.setAutoSize(false);
            this.target.setSize(this.getVisibleWidth(), this.getVisibleHeight());
            this.target.alignment = flags;
            this.target.paintAt(g, originX, originY);
            // The target's own alignment comes back after painting, so the override lasts only for
            // this paint.
            this.target.alignment = alignment;
        }
    }
    
    public final void onLayout() throws Exception {
        if (this.target != null) {
            int newWidth = this.width;
            int newHeight = super.height;
            // Same tests as hasTitleOverflow and hasSubtitleOverflow, applied to this widget's
            // current size.
            if (this.alwaysShowTitle || this.target.getContentHeight() > super.height) {
                newWidth -= this.titleWidth;
            }
            if (this.alwaysShowSubtitle || this.target.getContentWidth() > this.width) {
                newHeight -= this.subtitleHeight;
            }
            this.target.setAutoSize(false);
            this.target.setSize(newWidth, newHeight);
            this.setAutoSize(false);
            // The visible area may have changed size, so the offsets are clamped again.
            this.clampOffsets();
        }
    }
    
    // keeps the target's offsets between its overflow and zero
    private void clampOffsets() {
        // The offset is kept between minX and 0. Example: visible width 100 and content 160 give
        // minX -60, so -80 becomes -60. Any positive offset, or no overflow, gives 0.
        int minX = this.getVisibleWidth() - this.target.getContentWidth();
        int offsetX = this.target.paddingX;
        if (minX < 0 && offsetX <= 0) {
            if (offsetX < minX) offsetX = minX;
        } else {
            offsetX = 0;
        }
        this.target.paddingX = offsetX;
        // The vertical offset follows the same rule. Example: visible height 50 and content 80
        // allow paddingY from -30 to 0.
        int minY = this.getVisibleHeight() - this.target.getContentHeight();
        int offsetY = this.target.paddingY;
        if (minY < 0 && offsetY <= 0) {
            if (offsetY < minY) offsetY = minY;
        } else {
            offsetY = 0;
        }
        this.target.paddingY = offsetY;
    }
}

/*
 * Base class for UI elements, with two sizing modes. In autoSize mode, measure copies the content
 * size into width and height. In fixed mode, which setActive(true) turns on, the size comes from
 * setSize. layout runs onLayout, measures again, then walks up the parent chain so each container
 * resizes after a child changes. paintAt shifts the content inside a fixed box by the alignment
 * bits, clips to the widget's rectangle, calls paintContent and then restores the previous clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	private Widget parent = null;
	private int originX = 0, originY = 0;
	
	public int width = 0, height = 0;
	
	// Bit 2: right, bit 4: horizontal center, bit 0x10: bottom, bit 0x20: vertical center
	public int alignment = 36;
	public int paddingX = 0, paddingY = 0;
	public boolean autoSize = true;
	public boolean active = false;

	private boolean showBorder = false;
	
	public abstract void onLayout() throws Exception;
	public abstract int getContentWidth();
	public abstract int getContentHeight();
	public abstract void onUpdate() throws Exception;
	public abstract void paintContent(Graphics g, int x, int y) throws Exception;
	
	public final void setParent(Widget newWidget) throws Exception {
		// This only stops a widget from being its own parent; longer cycles are not checked.
		if (this == newWidget)
			return;
		
		parent = newWidget;
		layout();
	}
	
	public final void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}
	
	public final void setSize(int w, int h) throws Exception {
		// Auto-sized widgets ignore setSize, because their size comes only from measure.
		if (autoSize)
			return;
		
		// onUpdate runs only when the size actually changes and the widget is active.
		if (width != w || height != h) {
			width = w;
			height = h;
			if (active)
				update();
		}
	}
	
	public final void setWidth(int w) throws Exception {
		setSize(w, height);
	}
	
	public final void setPadding(int x, int y) {
		paddingX = x;
		paddingY = y;
	}
	
	public final void setAutoSize(boolean v) {
		autoSize = v;
		
		if (!v)
			return;
		
		// Turning autoSize on also deactivates the widget, so update() stops calling onUpdate.
		active = false;
		measure();
		setPadding(0, 0);
	}
	
	public final void setActive(boolean v) throws Exception {
		active = v;
		
		if (!v)
			return;
		
		// Activation forces fixed size and keeps the current width and height until setSize
		// changes them.
		autoSize = false;
		update();
		setPadding(0, 0);
	}
	
	public final void layout() throws Exception {
		onLayout();
		measure();
		if (parent != null)
			parent.layout();
	}
	
	public final void measure() {
		if (!autoSize)
			return;
		
		width = getContentWidth();
		height = getContentHeight();
	}
	
	public final void update() throws Exception {
		if (!active)
			return;
		
		onUpdate();
	}
	
	public final void paint(Graphics g) throws Exception {
		paintAt(g, originX, originY);
	}
	
	public final void paintAt(Graphics g, int atOriginX, int atOriginY) throws Exception {
		if (showBorder) {
			g.setColor(0xFF0000);
			g.drawRect(atOriginX, atOriginY, width - 1, height - 1);
		}
		
		int dx = 0, dy = 0;
		
		if (!autoSize) {
			// Bit 2 is tested before bit 4 and wins if both are set. With the default 36, a width
			// of 100 and content width 60 gives dx 20.
			if ((alignment & 2) == 2) {
				dx = (width - getContentWidth());
			} else if ((alignment & 4) == 4) {
				dx = (width - getContentWidth()) / 2;
			}
			
			if ((alignment & 0x10) == 0x10) {
				dy = (height - getContentHeight());
			} else if ((alignment & 0x20) == 0x20) {
				dy = (height - getContentHeight()) / 2;
			}
		}

		// The clip is saved before it is narrowed, so the parent's clip comes back after painting.
		ClipState clip = new ClipState(g);
		
		GraphicsUtil2.clipToRect(g,
			atOriginX, atOriginY,
			width, height);
		
		paintContent(g,
			atOriginX + paddingX + dx,
			atOriginY + paddingY + dy
		);
		
		clip.restoreClip();
	}
}

/*
 * One menu row: an icon frame from a SpriteSheet, an optional label frame drawn over the icon, and
 * one or two GaugeBar boxes laid out relative to the icon. The align mode sets posX: 0 centres
 * icon plus bar around x, 2 ends them at x, and any other value keeps x. Bars start 2 pixels left
 * of the icon's right edge, and the lower bar's top is three bar heights above the icon's bottom.
 * In the two-bar form the primary bar sits one bar height plus one pixel above the secondary. draw
 * paints the bars first, so the icon and label overlap them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuRow
{
	
	private SpriteSheet icon;
	/**
	 * Set from outside; drawContent draws it only when non-null.
	 */
	public SpriteSheet label;
	private GaugeBar primaryBox;
	private GaugeBar secondaryBox;
	
	public boolean enabled;
	
	private boolean centerText;
	
	private int primaryColor;
	private int secondaryColor;

	/**
	 * Frame of the icon sheet used for both drawing and measuring.
	 */
	private int iconIndex;

	/**
	 * Frame of the label sheet that gets drawn; starts at 0.
	 */
	public int labelFrame;
	
	public int posX;
	public int posY;
	
	private int iconWidth;
	private int iconHeight;
	
	private int boxRight;
	private int boxY;
	
	private int alignMode;
	
	public MenuRow(int clr, int height, int x, int y, int width, int barHeight, SpriteSheet img, int index, boolean center, int align)
	{
		primaryColor = clr;
		icon = img;
		centerText = center;
		iconIndex = index;
		alignMode = align;
		
		labelFrame = 0;
		enabled = true;
		iconWidth = icon.getFrameWidth(iconIndex);
		iconHeight = icon.getFrameHeight(iconIndex);
		posX = x;
		posY = y;
		if (align == 0)
		{
			// Example: x=100, width=60, iconWidth=20 gives posX=60. The bar then starts at 78 and
			// ends at 138, roughly centred on x.
			posX = x - width/2 - iconWidth/2;
		}
		else if (align == 2)
		{
			// With the same numbers posX=20 and the bar starts at 38, so it ends at 98, two pixels
			// short of x.
			posX = x - width - iconWidth;
		}
		boxRight = posX + iconWidth - 2;
		// Example: iconHeight=30 and barHeight=4 put the bar at posY+18.
		boxY = posY + iconHeight - barHeight*3;
        // Primary bar uses a fixed dark 0x010101 frame with its brighter and darker shades, plus a
        // fixed fill colour and its shades at ±50.
        primaryBox = new GaugeBar(clr, height, boxRight, boxY, width, barHeight, -16777196, 0x010101, 0x010101,
							   	  GraphicsUtil.addRgb(0x010101, 50), GraphicsUtil.addRgb(0x010101, -50),
				 				  2147850, GraphicsUtil.addRgb(2147850, 50), GraphicsUtil.addRgb(2147850, -50));
		// A null secondaryBox marks a single-bar row; draw, reposition and setSecondaryColor all
		// check for it.
		secondaryBox = null;
	}
	
	/**
	 * Replaces the primary bar's fill colour with clr and its ±50 shades, keeping the dark frame
	 * colours. Both constructors create primaryBox, so no null check is made.
	 */
	public final void setHighlight(int clr)
	{
		primaryBox.setColors(0x010101, 0x010101,
		    				 GraphicsUtil.addRgb(0x010101, 50), GraphicsUtil.addRgb(0x010101, -50),
		    				 clr,GraphicsUtil.addRgb(clr, 50), GraphicsUtil.addRgb(clr, -50));
	}
	
	public MenuRow(int clr, int height, int sclr, int sHeight, int x, int y, int width, int barHeight, SpriteSheet img, int index, boolean center, int align)
	{
		primaryColor = clr;
		secondaryColor = sclr;
		icon = img;
		centerText = center;
		iconIndex = index;
		alignMode = align;
		
		labelFrame = 0;
		enabled = true;
		iconWidth = icon.getFrameWidth(iconIndex);
		iconHeight = icon.getFrameHeight(iconIndex); 
		posX = x;
		posY = y;
		if (align == 0)
		{
			posX = x - width/2 - iconWidth/2;
		}
		else if (align == 2)
		{
			posX = x - width - iconWidth;
		}
		boxRight = posX + iconWidth - 2;
		boxY = posY + iconHeight - barHeight*3;
        // Two-bar form: the primary bar is placed barHeight+1 pixels above the secondary bar,
        // which takes boxY. Each bar has its own fixed fill colour.
        primaryBox = new GaugeBar(clr, height, boxRight, boxY-barHeight - 1, width, barHeight, -16777196, 0x010101, 0x010101,
							   	 GraphicsUtil.addRgb(0x010101, 50), GraphicsUtil.addRgb(0x010101, -50),
				 11547640, GraphicsUtil.addRgb(11547640, 50), GraphicsUtil.addRgb(11547640, -50));
        secondaryBox = new GaugeBar(sclr, sHeight, boxRight, boxY, width, barHeight, -16777196, 0x010101, 0x010101,
        						GraphicsUtil.addRgb(0x010101, 50), GraphicsUtil.addRgb(0x010101, -50),
							    2147850, GraphicsUtil.addRgb(2147850, 50), GraphicsUtil.addRgb(2147850, -50));
	}
	
	/**
	 * posY is kept, and align modes other than 0 and 2 keep the old posX.
	 */
	public final void reposition(final int x, final int y, final int width, final int barHeight)
	{
		if (alignMode == 0)
		{
			posX = x - width/2 - iconWidth/2;
		}
		else if (alignMode == 2)
		{
			posX = x - width - iconWidth;
		}
		boxRight = posX + iconWidth - 2;
		boxY = posY + iconHeight - barHeight*3;
		
		// The primary bar always goes to the upper slot, barHeight+1 above boxY, whichever
		// constructor built the row.
		primaryBox.setPosition(boxRight, boxY-barHeight - 1);
		primaryBox.setSize(width, barHeight);
		
		if (secondaryBox != null)
		{
			secondaryBox.setPosition(boxRight, boxY);
			secondaryBox.setSize(width, barHeight);
		}
	}
	
	/**
	 * The argument is stored locally and also written to the primary gauge's value field.
	 */
	public final void setPrimaryColor(int clr)
	{
		primaryColor = clr;
		if (primaryBox != null)
			primaryBox.value = primaryColor;
	}
	
	/**
	 * Sets the value at which the primary bar is full.
	 */
	public final void setLimit(int limit)
	{
		// No null check is needed, since primaryBox is created by both constructors.
		primaryBox.maxValue = limit;
	}
	
	public final void setSecondaryColor(int clr)
	{
		secondaryColor = clr;
		if (secondaryBox != null)
			secondaryBox.value = secondaryColor;
	}
	
	/**
	 * Resetting the clip before and after keeps any clip left by the bars or sprite drawing from
	 * reaching other drawing. Bars are painted before the icon and label.
	 */
	public final void draw(Graphics g)
	{
		GraphicsUtil.clipToScreen(g);
		if (primaryBox != null) primaryBox.paint(g);
		if (secondaryBox != null) secondaryBox.paint(g);
		drawContent(g);
		GraphicsUtil.clipToScreen(g);
	}

	private void drawContent(Graphics g)
	{		
		if (icon != null)
			icon.drawFrame(g, iconIndex, posX, posY, -16777196, 0);
		if (label != null)
		{
			// The label is centred horizontally on the icon. centerText raises it by a sixth of
			// the icon height: with iconHeight=30 it sits at posY+10 instead of posY+15.
			if (centerText)
				label.drawFrame(g, labelFrame, 
					   posX + (icon.getFrameWidth(iconIndex)/2),
					   posY + (iconHeight/2) - (iconHeight/6),
					   -16777213, 0);
			else
				label.drawFrame(g, labelFrame, 
					   posX + (icon.getFrameWidth(iconIndex)/2),
					   posY + (iconHeight/2),
					   -16777213, 0);
		}
	}
}

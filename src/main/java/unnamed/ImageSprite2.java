package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget drawn from a single image, which can be flipped horizontally.
 */
public class ImageSprite2 extends Widget 
{
	private Image image;
	private int imageWidth;
	private int imageHeight;
	
	// Whether the image is flipped horizontally
	public boolean flipped;

	public ImageSprite2(Image image) throws Exception
	{
		setImage(image);
	}

	public final void setImage(Image newImage) throws Exception
	{
		image = newImage;
		layout();
	}

	public final int getContentWidth()
	{
		return imageWidth;
	}

	public final int getContentHeight()
	{
		return imageHeight;
	}

	public final void onUpdate() throws Exception
	{
		// The image needs no update per frame.
	}

	public final void paintContent(Graphics graphics, int x, int y) throws Exception
	{
		// When active, the image is scaled to the widget's width and height, and flipped is
		// ignored.
		if (!active)
		{
			if (flipped)
			{
				// 2 = mirrored horizontally
				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			GraphicsUtil2.drawScaledImage(graphics, image, x, y, width, height);
		}
	}

	public final void onLayout() throws Exception
	{
		// The content size is the image's own size, cached here, not the scaled size.
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
	}
}

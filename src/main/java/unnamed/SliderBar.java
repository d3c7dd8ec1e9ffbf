/*
 * Draws a bar from four sprite-sheet frames: two end caps, a body tile repeated along the track
 * and a thumb tile repeated over the filled part. Orientation 0 lays the bar out vertically and
 * any other value horizontally. The constructor sets the cross-axis offset to the widest or
 * tallest frame. The length must be set through setOffsetY or setOffsetX; while it is 0 the track
 * has no room and no tiles are drawn. setRange and setSteppedRange choose how the thumb is sized
 * and placed, and the later call wins. paint saves the caller's clip, narrows it for the track and
 * the thumb, and restores it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SliderBar {
    private int orientation;
    private int drawX;
    private int drawY;
    public int offsetX;
    public int offsetY;
    private boolean rangeMode;
    private int rangeMax;
    private int rangeFilled;
    private int rangeLength;
    private boolean stepMode;
    private int stepCount;
    private int stepFilled;
    private int stepLength;
    private SpriteSheet sheet;
    private int baseIndex;
    private int topInset;
    private int bottomInset;
    private int leftInset;
    private int rightInset;
    private int bodyStepX;
    private int bodyStepY;
    private int capStepX;
    private int capStepY;

    public SliderBar(int orientation, SpriteSheet sheet, int baseIndex) throws Exception {
        this.orientation = orientation;
        this.sheet = sheet;
        this.baseIndex = baseIndex;
        if (this.orientation == 0)
        {
            offsetX = maxFrameWidth();
            offsetY = 0;
            topInset = this.sheet.getFrameHeight(this.baseIndex + 0);
            bottomInset = this.sheet.getFrameHeight(this.baseIndex + 1);
            bodyStepY = this.sheet.getFrameHeight(this.baseIndex + 2);
            capStepY = this.sheet.getFrameHeight(this.baseIndex + 3);
        }
        else
        {
            offsetX = 0;
            offsetY = maxFrameHeight();
            leftInset = this.sheet.getFrameWidth(this.baseIndex + 0);
            rightInset = this.sheet.getFrameWidth(this.baseIndex + 1);
            bodyStepX = this.sheet.getFrameWidth(this.baseIndex + 2);
            capStepX = this.sheet.getFrameWidth(this.baseIndex + 3);
        }
    }

    public final void setPosition(int x, int y) {
        drawX = x;
        drawY = y;
    }

    /**
     * Moves the draw point right by offsetX and up by offsetY. For example, a vertical bar of
     * thickness 6 and length 40 placed at (100, 200) draws from (106, 160).
     */
    public final void setOffsetPosition(int x, int y) {
        drawX = x + offsetX;
        drawY = y - offsetY;
    }

    /**
     * Only the length axis can be changed: offsetX on horizontal bars and offsetY on vertical
     * ones. Calls for the other axis are ignored, so the measured thickness is kept.
     */
    public final void setOffsetX(int dx) {
        if (orientation == 1)
        {
            offsetX = dx;
        }
    }

    public final void setOffsetY(int dy) {
        if (orientation == 0)
        {
            offsetY = dy;
        }
    }

    /**
     * filled is capped at total, and the magnitude of offset at the space left, so the thumb never
     * runs past the end of the track. For example, total 100, filled 20 and offset -90 give
     * rangeLength 80.
     */
    public final void setRange(int total, int filled, int offset) {
        rangeMax = total;
        rangeFilled = Math.min(filled, rangeMax);
        rangeLength = Math.min(Math.abs(offset), rangeMax - rangeFilled);
        rangeMode = true;
        stepMode = false;
    }

    /**
     * Here the position is capped at steps rather than at the remaining space. Clearing rangeMode
     * keeps the two modes exclusive.
     */
    public final void setSteppedRange(int steps, int filled, int offset) {
        stepCount = steps;
        stepFilled = Math.min(filled, stepCount);
        stepLength = Math.min(Math.abs(offset), stepCount);
        stepMode = true;
        rangeMode = false;
    }

    public final void paint(Graphics g) {
        ClipState state = new ClipState(g);
        if (orientation == 0)
        {
            paintVertical(g);
        }
        else
        {
            paintHorizontal(g);
        }

        state.restoreClip();
    }

    /**
     * The thickness is the largest of the four frames, so every part fits across the bar.
     */
    private int maxFrameWidth() {
        return Math.max(
              Math.max(
                    sheet.getFrameWidth(baseIndex + 0),
                    sheet.getFrameWidth(baseIndex + 1)),
              Math.max(
                    sheet.getFrameWidth(baseIndex + 2),
                    sheet.getFrameWidth(baseIndex + 3)));
    }

    private int maxFrameHeight() {
        return Math.max(
              Math.max(
                    sheet.getFrameHeight(baseIndex + 0),
                    sheet.getFrameHeight(baseIndex + 1)),
              Math.max(
                    sheet.getFrameHeight(baseIndex + 2),
                    sheet.getFrameHeight(baseIndex + 3)));
    }

    private void paintVertical(Graphics g) {
        sheet.drawFrame(
              g,
              baseIndex + 0,
              drawX,
              drawY,
              -16777192,
              0);
        // The bottom cap sits at drawY + offsetY, so offsetY is the full length from cap to cap.
        sheet.drawFrame(
              g,
              baseIndex + 1,
              drawX,
              drawY + offsetY,
              -16777176,
              0);
        // The track lies between the cap insets. The clip spans the whole canvas width, so only
        // its vertical extent is limited.
        int clipY = drawY + topInset;
        int clipH = offsetY - topInset - bottomInset;
        GraphicsUtil2.clipToRect(g, 0, clipY, MainCanvas.canvasWidth, clipH);
        for (int offset = 0; offset < clipH; offset += bodyStepY)
        {
            sheet.drawFrame(
                  g,
                  baseIndex + 2,
                  drawX,
                  clipY + offset,
                  -16777192,
                  0);
        }

        boolean fillSlider = false;
        int fillH = 0;
        int fillY = 0;
        // When filled reaches max, fillH stays 0 and no thumb tile is drawn.
        if (rangeMode)
        {
            if (rangeFilled < rangeMax)
            {
                // The thumb height is the filled share of the track, and its top moves through the
                // remaining space by rangeLength out of rangeMax - rangeFilled. For example, track
                // 100, max 10, filled 2 and length 4 give fillH 20 and fillY = clipY + 80*4/8 =
                // clipY + 40.
                fillH = clipH * rangeFilled / rangeMax;
                fillY = clipY + (clipH - fillH) * rangeLength / (rangeMax - rangeFilled);
            }

            fillSlider = true;
        }
        else if (stepMode)
        {
            if (stepFilled < stepCount)
            {
                // With a single step the divisor stepCount - 1 would be zero, so the thumb fills
                // the whole track instead.
                if (stepCount > 1)
                {
                    // For example, track 90, 4 steps, filled 1 and position 3 give fillH 22 and
                    // fillY = clipY + 68*3/3, so the thumb ends exactly at the end of the track.
                    fillH = clipH * stepFilled / stepCount;
                    fillY = clipY + (clipH - fillH) * stepLength / (stepCount - 1);
                }
                else
                {
                    fillH = clipH;
                    fillY = clipY;
                }
            }

            fillSlider = true;
        }

        if (fillSlider)
        {
            // This clip confines the thumb tiles to the thumb's extent, and paint restores the
            // caller's clip afterwards.
            GraphicsUtil2.clipToRect(g, 0, fillY, MainCanvas.canvasWidth, fillH);
            for (int offset = 0; offset < fillH; offset += capStepY)
            {
                sheet.drawFrame(
                      g,
                      baseIndex + 3,
                      drawX,
                      fillY + offset,
                      -16777192,
                      0);
            }
        }
    }

    private void paintHorizontal(Graphics g) {
        // Mirrors the vertical layout along x: the left cap sits at drawX - offsetX and the right
        // cap at drawX, so drawX marks the far end and offsetX is the length.
        sheet.drawFrame(
              g,
              baseIndex + 0,
              drawX - offsetX,
              drawY,
              -16777196,
              0);
        sheet.drawFrame(
              g,
              baseIndex + 1,
              drawX,
              drawY,
              -16777192,
              0);
        // The track runs from the left cap's inset to the right cap's inset, and the clip spans
        // the whole canvas height.
        int clipX = drawX + leftInset - offsetX;
        int clipW = offsetX - leftInset - rightInset;
        GraphicsUtil2.clipToRect(g, clipX, 0, clipW, MainCanvas.canvasHeight);
        for (int offset = 0; offset < clipW; offset += bodyStepX)
        {
            sheet.drawFrame(
                  g,
                  baseIndex + 2,
                  clipX + offset,
                  drawY,
                  -16777196,
                  0);
        }

        boolean fillSlider = false;
        int fillW = 0;
        int fillX = 0;
        // Uses the same thumb formulas as the vertical bar, applied to widths and x positions.
        if (rangeMode)
        {
            if (rangeFilled < rangeMax)
            {
                fillW = clipW * rangeFilled / rangeMax;
                fillX = clipX + (clipW - fillW) * rangeLength / (rangeMax - rangeFilled);
            }

            fillSlider = true;
        }
        else if (stepMode)
        {
            if (stepFilled < stepCount)
            {
                if (stepCount > 1)
                {
                    fillW = clipW * stepFilled / stepCount;
                    fillX = clipX + (clipW - fillW) * stepLength / (stepCount - 1);
                }
                else
                {
                    fillW = clipW;
                    fillX = clipX;
                }
            }

            fillSlider = true;
        }

        if (fillSlider)
        {
            GraphicsUtil2.clipToRect(g, fillX, 0, fillW, MainCanvas.canvasHeight);
            for (int offset = 0; offset < fillW; offset += capStepX)
            {
                sheet.drawFrame(
                      g,
                      baseIndex + 3,
                      fillX + offset,
                      drawY,
                      -16777196,
                      0);
            }
        }
    }
}

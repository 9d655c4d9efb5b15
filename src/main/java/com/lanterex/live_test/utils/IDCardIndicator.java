/*
 * Draws a dimmed overlay with a card-shaped hole: four shaded rectangles around a centred frame,
 * and a white outline on its edge.
 */
package com.lanterex.live_test.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shades the camera preview and leaves an ID-card shaped frame in its middle clear.
 */
public class IDCardIndicator extends View {
    private final Paint shade = new Paint();
    private final Paint border = new Paint();

    public IDCardIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(0x99000000);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // An ID card is 85.6 x 54 mm.
        int cardWidth = width * 9 / 10;
        int cardHeight = cardWidth * 54 / 86;
        Rect card = new Rect((width - cardWidth) / 2, (height - cardHeight) / 2,
                (width + cardWidth) / 2, (height + cardHeight) / 2);
        // Four bands, above, below, left and right, so the shade never covers the card area. The
        // border is drawn last, over the edges.
        canvas.drawRect(0, 0, width, card.top, shade);
        canvas.drawRect(0, card.bottom, width, height, shade);
        canvas.drawRect(0, card.top, card.left, card.bottom, shade);
        canvas.drawRect(card.right, card.top, width, card.bottom, shade);
        canvas.drawRect(card, border);
    }
}

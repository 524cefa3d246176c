/*
 * Draws a city-name label whose bottom edge sits at yPos, with the text centred on xPos,
 * optionally over a background shape and with an icon to the text's left. The setters store
 * colours, base type and font settings, and drawCityName reads them. It reuses one Paint and
 * changes its colour and style at each step, so the text size and typeface also drive text
 * measuring. A background is drawn only when the base colour has nonzero alpha.
 */
package com.dradania.casiomap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SizeF;

class WorldMapCityNameDrawer {

    public enum DrawerType {
        NORMAL, LARGE
    }

    private final DrawerType mDrawerType;

    private static final float BASE_SIDE_WIDTH = 7.0f; // [dp]
    private static final float LARGE_BASE_SIDE_WIDTH = 7.0f; // [dp]

    private static final float BASE_SIDE_EDGE_WIDTH = 6.0f; // [dp]
    private static final float LARGE_BASE_SIDE_EDGE_WIDTH = 6.0f; // [dp]

    private static final float BASE_SIDE_HEIGHT = 13.f; // [dp]
    /**
     * NORMAL and LARGE differ only in base height, since side width and slant edge are the same
     * for both.
     */
    private static final float LARGE_BASE_SIDE_HEIGHT = 15.f; // [dp]

    /**
     * Passed to drawRoundRect as pixels, without density scaling.
     */
    private static final float BASE_BORDER_RADIUS = 3.0f;
    private static final float BASE_BORDER_WIDTH = 1.0f;

    private int mTextColor = 0xFFFFFFFF;
    private int mBaseColor = 0x0;
    private int mBorderColor = 0x0;
    private WorldMapView.CityNameBaseType mBaseType = WorldMapView.CityNameBaseType.None;

    private final float mBaseSideWidth;
    private final float mBaseSideEdge;
    private final float mBaseHeight;

    private Paint mPaint = new Paint();

    public WorldMapCityNameDrawer(DrawerType drawerType) {
        mDrawerType = drawerType;
        // Sizes are converted from dp with the system display density, so a NORMAL base at density
        // 2.0 is 13 × 2.0 = 26 px tall.
        float scale= Resources.getSystem().getDisplayMetrics().density;
        if(mDrawerType == DrawerType.LARGE) {
            mBaseSideWidth = LARGE_BASE_SIDE_WIDTH * scale;
            mBaseSideEdge =  LARGE_BASE_SIDE_EDGE_WIDTH * scale;
            mBaseHeight = LARGE_BASE_SIDE_HEIGHT * scale;
        }
        else {
            mBaseSideWidth = BASE_SIDE_WIDTH * scale;
            mBaseSideEdge =  BASE_SIDE_EDGE_WIDTH * scale;
            mBaseHeight = BASE_SIDE_HEIGHT * scale;
        }
        mPaint.setAntiAlias(true);
    }

    public int getBaseColor() {
        return mBaseColor;
    }

    public void setBaseColor(int baseColor) {
        mBaseColor = baseColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public Typeface getTypeface() {
        return mPaint.getTypeface();
    }

    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
    }

    public float getTextSize() {
        return mPaint.getTextSize();
    }

    public void setTextSize(float textSize) {
        mPaint.setTextSize(textSize);
    }

    public WorldMapView.CityNameBaseType getBaseType() {
        return mBaseType;
    }

    public void setBaseType(WorldMapView.CityNameBaseType baseType) {
        mBaseType = baseType;
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
    }

    public void drawCityName(Canvas canvas, String cityName, float xPos, float yPos) {
        // Draws with no icon, and the zero size and margin reserve no space for one.
        drawCityName(canvas, cityName, xPos, yPos, null, new SizeF(0, 0), 0);
    }

    public void drawCityName(Canvas canvas, String cityName, float xPos, float yPos, Bitmap shortcutIcon, SizeF shortcutSize, float shortcutMargin) {

        // With no icon, any given size and margin are discarded so the base is not widened.
        if(shortcutIcon == null) {
            shortcutSize = new SizeF(0, 0);
            shortcutMargin = 0;
        }

        Paint.FontMetrics mIntegerFontMetrics = mPaint.getFontMetrics();

        float textRight = mPaint.measureText(cityName);
        // The base spans the text plus mBaseSideWidth on each side, with the icon and margin added
        // on the left only. With text 100, side 14, icon 20 and margin 4, left = xPos − 88 and
        // right = xPos − 88 + 100 + 28 + 20 + 4 = xPos + 64, which is xPos + 50 + 14.
        float startX = xPos - textRight /2 - mBaseSideWidth - shortcutSize.getWidth() - shortcutMargin;

        // yPos is the label's bottom, and the base rises mBaseHeight above it.
        float startY = yPos - mBaseHeight;
        RectF base = new RectF(startX, startY, startX + textRight + mBaseSideWidth *2 + shortcutSize.getWidth() + shortcutMargin, startY + mBaseHeight);

        // draw background rect
        float baseYPos = yPos - (mBaseHeight - mPaint.getTextSize() + mIntegerFontMetrics.descent) / 2;
        // Tests only the alpha byte, so the default 0x0 or any fully transparent colour skips the
        // background and shifts the baseline instead.
        if((mBaseColor & 0xFF000000) != 0x0) {
            if(mBaseType == WorldMapView.CityNameBaseType.RoundRect) {
                mPaint.setColor(mBaseColor);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(base, BASE_BORDER_RADIUS, BASE_BORDER_RADIUS, mPaint);

                // The border is stroked over the filled shape in mBorderColor, using the Paint's
                // current stroke width.
                mPaint.setColor(mBorderColor);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(base, BASE_BORDER_RADIUS, BASE_BORDER_RADIUS, mPaint);

            }

            else {
                // Every base type other than RoundRect, None included, draws a slanted
                // parallelogram. Its top edge starts mBaseSideEdge right of the left side, and its
                // bottom edge ends mBaseSideEdge left of the right side.
                Path path = new Path();
                path.moveTo(base.left + mBaseSideEdge, base.top);
                path.lineTo(base.right, base.top);
                path.lineTo(base.right - mBaseSideEdge, base.bottom);
                path.lineTo(base.left, base.bottom);
                path.close();

                mPaint.setColor(mBaseColor);
                mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(path, mPaint);
            }
        }
        else {
            // Ascent is negative, so this moves the baseline down by textSize − |ascent| when no
            // background is drawn.
            baseYPos += (mPaint.getTextSize() + mIntegerFontMetrics.ascent);
        }

        // Style and colour are set again here because the background branch left them at its own
        // values.
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(mTextColor);

        // Centred on xPos apart from the base rectangle, so the text stays centred even when an
        // icon widens the left side.
        canvas.drawText(cityName, xPos - mPaint.measureText(cityName) /2 , baseYPos, mPaint);

        if(shortcutIcon != null) {
            // The icon starts mBaseSideWidth inside the base's left edge and is centred
            // vertically, and the whole bitmap is scaled into that box.
            float startIconX = base.left + mBaseSideWidth;
            float startIconY = base.top + (float)((base.height() - shortcutSize.getHeight()) / 2);
            RectF iconDst = new RectF(startIconX, startIconY, startIconX + shortcutSize.getWidth(), startIconY + shortcutSize.getHeight());
            canvas.drawBitmap(shortcutIcon, new Rect(0, 0, shortcutIcon.getWidth(), shortcutIcon.getHeight()), iconDst, null);
        }

    }
}

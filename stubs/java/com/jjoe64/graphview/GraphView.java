// Replacement for GraphView 3's GraphView: a View that draws its title, its series (each in its
// colour and thickness, by the subclass) within the viewport on the x axis and the data's y range,
// and a legend when asked. When scrollable a drag moves the viewport; when scalable a pinch
// widens or narrows it.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's GraphView is a LinearLayout with child views for its labels and content, while
 * this stub is a single View that draws everything itself.
 */
public abstract class GraphView extends View {

    public enum LegendAlign {
        TOP, MIDDLE, BOTTOM
    }

    private final String mTitle;
    private final List<GraphViewSeries> mSeries = new ArrayList<GraphViewSeries>();
    private final GraphViewStyle mStyle = new GraphViewStyle();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector mScaleDetector;
    private double mViewportStart;
    private double mViewportSize;
    private boolean mScrollable;
    private boolean mScalable;
    private boolean mShowLegend;
    private LegendAlign mLegendAlign = LegendAlign.MIDDLE;
    private float mLastTouchX;

    public GraphView(Context context, String title) {
        super(context);
        mTitle = title;
        mPaint.setTextSize(20);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                double centre = mViewportStart + mViewportSize / 2;
                mViewportSize /= detector.getScaleFactor();
                mViewportStart = centre - mViewportSize / 2;
                invalidate();
                return true;
            }
        });
    }

    public void addSeries(GraphViewSeries series) {
        series.graphViews.add(this);
        mSeries.add(series);
        invalidate();
    }

    /** Shows x values from start to start + size; size 0 shows all the data. */
    public void setViewPort(double start, double size) {
        mViewportStart = start;
        mViewportSize = size;
        invalidate();
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    public void setScalable(boolean scalable) {
        mScalable = scalable;
    }

    public void setShowLegend(boolean showLegend) {
        mShowLegend = showLegend;
        invalidate();
    }

    public void setLegendAlign(LegendAlign legendAlign) {
        mLegendAlign = legendAlign;
        invalidate();
    }

    public GraphViewStyle getGraphViewStyle() {
        return mStyle;
    }

    public void redrawAll() {
        invalidate();
    }

    void scrollToEnd() {
        double maxX = Double.NEGATIVE_INFINITY;
        for (GraphViewSeries series : mSeries) {
            for (GraphViewDataInterface value : series.values) {
                maxX = Math.max(maxX, value.getX());
            }
        }
        if (mViewportSize > 0 && maxX > Double.NEGATIVE_INFINITY) {
            mViewportStart = maxX - mViewportSize;
            invalidate();
        }
    }

    protected abstract void drawSeries(Canvas canvas, GraphViewSeries series, Paint paint, float left,
            float top, float width, float height, double minX, double sizeX, double minY, double sizeY);

    /**
     * Unlike the library's GraphView, which also draws a grid and horizontal and vertical axis
     * labels, this stub draws only the title, the series clipped to the area below it and the
     * optional legend.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (GraphViewSeries series : mSeries) {
            for (GraphViewDataInterface value : series.values) {
                minX = Math.min(minX, value.getX());
                maxX = Math.max(maxX, value.getX());
                minY = Math.min(minY, value.getY());
                maxY = Math.max(maxY, value.getY());
            }
        }
        float titleHeight = mPaint.getTextSize() + 4;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawText(mTitle, 4, mPaint.getTextSize(), mPaint);
        if (minX > maxX) {
            return;
        }
        if (mViewportSize > 0) {
            minX = mViewportStart;
            maxX = mViewportStart + mViewportSize;
        }
        double sizeX = maxX > minX ? maxX - minX : 1;
        double sizeY = maxY > minY ? maxY - minY : 1;
        float width = getWidth();
        float height = getHeight() - titleHeight;

        canvas.save();
        canvas.clipRect(0, titleHeight, width, titleHeight + height);
        mPaint.setStyle(Paint.Style.STROKE);
        for (GraphViewSeries series : mSeries) {
            mPaint.setColor(series.style.color);
            mPaint.setStrokeWidth(series.style.thickness);
            drawSeries(canvas, series, mPaint, 0, titleHeight, width, height, minX, sizeX, minY, sizeY);
        }
        canvas.restore();

        if (mShowLegend) {
            drawLegend(canvas, titleHeight, height);
        }
    }

    private void drawLegend(Canvas canvas, float top, float height) {
        float line = mPaint.getTextSize() + 6;
        float legendHeight = line * mSeries.size() + 6;
        float legendWidth = mStyle.getLegendWidth();
        float left = getWidth() - legendWidth - 4;
        if (mLegendAlign == LegendAlign.MIDDLE) {
            top += (height - legendHeight) / 2;
        } else if (mLegendAlign == LegendAlign.BOTTOM) {
            top += height - legendHeight;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawRect(left, top, left + legendWidth, top + legendHeight, mPaint);
        for (int i = 0; i < mSeries.size(); i++) {
            GraphViewSeries series = mSeries.get(i);
            float y = top + 6 + line * i;
            mPaint.setColor(series.style.color);
            canvas.drawRect(left + 6, y, left + 6 + line - 6, y + line - 6, mPaint);
            mPaint.setColor(Color.WHITE);
            canvas.drawText(series.description, left + 6 + line, y + line - 8, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScalable) {
            mScaleDetector.onTouchEvent(event);
        }
        if (mScrollable && mViewportSize > 0 && event.getPointerCount() == 1) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && getWidth() > 0) {
                // The library keeps the viewport within the data's x range while dragging, while
                // this stub moves it without bounds, so a drag can show empty space past either
                // end of the data.
                mViewportStart -= (event.getX() - mLastTouchX) / getWidth() * mViewportSize;
                invalidate();
            }
            mLastTouchX = event.getX();
        }
        return mScrollable || mScalable;
    }
}

/*
 * Stand-in for com.jalralio.tileview.TileView (the tiled map view's library, not served here): a
 * scrollable map drawn from tiles given by a decoder, at the detail level nearest the scale, over
 * the level's sample image; markers are child views placed at relative coordinates, and a path
 * is drawn through relative points.
 */
package com.jalralio.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalralio.tileview.graphics.BitmapDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TileView extends ViewGroup {

    private int baseWidth, baseHeight;
    private float scale = 1, minScale = 0, maxScale = 1;
    private BitmapDecoder decoder;
    private final List<DetailLevel> levels = new ArrayList<>();
    private final Map<String, Bitmap> cache = new HashMap<>();
    private double left = 0, top = 0, right, bottom;
    private float anchorX, anchorY;
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PathManager pathManager = new PathManager();
    private float lastX, lastY;
    private boolean dragged;

    public TileView(Context context) {
        this(context, null);
    }

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setColor(Color.BLUE);
        pathPaint.setStrokeWidth(8);
    }

    /** The map's full size in pixels at scale 1. */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        right = width;
        bottom = height;
        requestLayout();
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    public void setScale(float s) {
        scale = Math.max(minScale, Math.min(maxScale, s));
        requestLayout();
        invalidate();
    }

    public void setDecoder(BitmapDecoder decoder) {
        this.decoder = decoder;
    }

    /** pattern names a tile with %col% and %row%; sample is the whole level's small image. */
    public void addDetailLevel(float levelScale, String pattern, String sample) {
        levels.add(new DetailLevel(levelScale, pattern, sample));
    }

    /** Marker offsets as fractions of its size, e.g. -0.5f centres it on its point. */
    public void setMarkerAnchorPoints(float x, float y) {
        anchorX = x;
        anchorY = y;
    }

    /** The coordinates that the map's left, top, right and bottom edges stand for. */
    public void defineRelativeBounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        requestLayout();
    }

    public Paint getPathPaint() {
        return pathPaint;
    }

    public PathManager getPathManager() {
        return pathManager;
    }

    /** Adds a path through the points, each {x, y} in relative coordinates. */
    public void drawPath(List<double[]> points) {
        pathManager.paths.add(new ArrayList<>(points));
        invalidate();
    }

    public View addMarker(View view, double x, double y) {
        addView(view, new MarkerParams(x, y));
        return view;
    }

    public void moveMarker(View view, double x, double y) {
        MarkerParams p = (MarkerParams) view.getLayoutParams();
        p.x = x;
        p.y = y;
        requestLayout();
    }

    /** Scrolls so that the relative point is in the middle of the view. */
    public void moveToAndCenter(double x, double y) {
        scrollToClamped((int) pixelX(x) - getWidth() / 2, (int) pixelY(y) - getHeight() / 2);
    }

    private double pixelX(double x) {
        return (x - left) / (right - left) * baseWidth * scale;
    }

    private double pixelY(double y) {
        return (y - top) / (bottom - top) * baseHeight * scale;
    }

    private void scrollToClamped(int x, int y) {
        int maxX = Math.max(0, (int) (baseWidth * scale) - getWidth());
        int maxY = Math.max(0, (int) (baseHeight * scale) - getHeight());
        scrollTo(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(resolveSize((int) (baseWidth * scale), widthMeasureSpec),
                resolveSize((int) (baseHeight * scale), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarkerParams p = (MarkerParams) child.getLayoutParams();
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            int x = (int) (pixelX(p.x) + anchorX * w), y = (int) (pixelY(p.y) + anchorY * h);
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DetailLevel level = currentLevel();
        if (level != null && decoder != null) {
            Bitmap sample = bitmap(level.sample);
            if (sample != null) {
                canvas.drawBitmap(sample, null, new Rect(0, 0, (int) (baseWidth * scale), (int) (baseHeight * scale)), null);
            }
            drawTiles(canvas, level);
        }
        for (List<double[]> points : pathManager.paths) {
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                float x = (float) pixelX(points.get(i)[0]), y = (float) pixelY(points.get(i)[1]);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, pathPaint);
        }
    }

    /** The level with the smallest scale that still covers the current one. */
    private DetailLevel currentLevel() {
        DetailLevel best = null;
        for (DetailLevel level : levels) {
            if (level.scale >= scale && (best == null || level.scale < best.scale)) best = level;
        }
        if (best == null) {
            for (DetailLevel level : levels) if (best == null || level.scale > best.scale) best = level;
        }
        return best;
    }

    private void drawTiles(Canvas canvas, DetailLevel level) {
        Bitmap first = bitmap(tileName(level, 0, 0));
        if (first == null || first.getWidth() == 0 || first.getHeight() == 0) return;
        int tileW = first.getWidth(), tileH = first.getHeight();
        float factor = scale / level.scale;
        int levelW = (int) Math.ceil(baseWidth * level.scale), levelH = (int) Math.ceil(baseHeight * level.scale);
        int width = getWidth() > 0 ? getWidth() : (int) (baseWidth * scale);
        int height = getHeight() > 0 ? getHeight() : (int) (baseHeight * scale);
        int col0 = (int) (getScrollX() / factor / tileW), row0 = (int) (getScrollY() / factor / tileH);
        int col1 = (int) Math.min((getScrollX() + width) / factor / tileW, (levelW - 1) / tileW);
        int row1 = (int) Math.min((getScrollY() + height) / factor / tileH, (levelH - 1) / tileH);
        for (int row = row0; row <= row1; row++) {
            for (int col = col0; col <= col1; col++) {
                Bitmap tile = bitmap(tileName(level, col, row));
                if (tile == null) continue;
                int x = (int) (col * tileW * factor), y = (int) (row * tileH * factor);
                canvas.drawBitmap(tile, null, new Rect(x, y, x + (int) (tile.getWidth() * factor),
                        y + (int) (tile.getHeight() * factor)), null);
            }
        }
    }

    private String tileName(DetailLevel level, int col, int row) {
        return level.pattern.replace("%col%", String.valueOf(col)).replace("%row%", String.valueOf(row));
    }

    private Bitmap bitmap(String name) {
        if (!cache.containsKey(name)) cache.put(name, decoder.decode(name, getContext()));
        return cache.get(name);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (lastX - event.getX()), dy = (int) (lastY - event.getY());
                if (Math.abs(dx) + Math.abs(dy) > 8 || dragged) {
                    dragged = true;
                    scrollToClamped(getScrollX() + dx, getScrollY() + dy);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarkerParams;
    }

    private static class DetailLevel {
        final float scale;
        final String pattern, sample;

        DetailLevel(float scale, String pattern, String sample) {
            this.scale = scale;
            this.pattern = pattern;
            this.sample = sample;
        }
    }

    private static class MarkerParams extends ViewGroup.LayoutParams {
        double x, y;

        MarkerParams(double x, double y) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x;
            this.y = y;
        }
    }

    /** The drawn paths, and the number of route points the caller says they hold. */
    public static class PathManager {
        private final List<List<double[]>> paths = new ArrayList<>();
        private int totalPoints;

        public void setTotalPoints(int totalPoints) {
            this.totalPoints = totalPoints;
        }
    }
}

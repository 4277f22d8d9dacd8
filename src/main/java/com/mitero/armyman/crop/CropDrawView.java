/*
 * Records a finger-drawn outline over the photo and turns it into a crop rectangle shared through
 * CropState. A touch-down grabs a picture of what lies under the view and starts the live path.
 * Each move adds a line segment and redraws the magnifier around the finger. Lift stores a copy of
 * the closed path, recomputes the box around every stored path and hides the magnifier. The static
 * paint is shared by every instance and by CropPage, so its look applies to all outlines at once.
 */
package com.mitero.armyman.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Freehand tracing laid over the photo. A drag draws the outline; lifting the finger closes the
 * path, adds it to CropState.paths and sets the crop bounds to the traced area in layout pixels.
 */
public class CropDrawView extends View {
    /** The outline stroke; CropPage makes it transparent before it captures the layout. */
    public static Paint paint = new Paint();
    /**
     * Side of the square magnifier bitmap, in pixels; ZOOM_SCALE is how much the spot under the
     * finger is enlarged in it.
     */
    private static final int ZOOM_SIZE = 240;
    private static final float ZOOM_SCALE = 2f;
    private final Path path = new Path();
    private ImageView ib;
    private ImageView zoom;
    private RelativeLayout main;
    /**
     * The picture the magnifier samples; held only from touch-down until lift.
     */
    private Bitmap source;
    /**
     * Created on first use and then redrawn in place on every move, so the magnifier keeps showing
     * the same bitmap object.
     */
    private Bitmap zoomBitmap;

    /** width and height are layout sizes, such as MATCH_PARENT. A new view starts a new tracing. */
    public CropDrawView(Context context, int width, int height) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // Every new view restyles the shared static paint, so building one undoes any colour
        // CropPage set on it, such as transparency.
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
        paint.setColor(Color.WHITE);
        CropState.paths.clear();
    }

    /**
     * The photo view, magnifier and layout are all optional: without ib or main the magnifier
     * samples this view itself, and without zoom no magnifier is shown.
     */
    public void setIb(ImageView ib) {
        this.ib = ib;
    }

    public void setZoom(ImageView zoom) {
        this.zoom = zoom;
    }

    public void setMain(RelativeLayout main) {
        this.main = main;
    }

    /**
     * Drops both the stored outlines and the one being drawn; the CropState bounds keep their last
     * values.
     */
    public void reset() {
        CropState.paths.clear();
        path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Pair<Path, Paint> pair : CropState.paths) {
            // Each stored path is drawn with the current shared paint, not the copy stored beside
            // it, so changing paint restyles every outline.
            canvas.drawPath(pair.first, paint);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                // Captured once per touch, so the magnifier samples one fixed picture for the
                // whole drag.
                source = photo();
                showZoom(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                showZoom(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                path.close();
                // The path is copied because the live path is reset right after and reused by the
                // next touch-down.
                CropState.paths.add(new Pair<>(new Path(path), new Paint(paint)));
                path.reset();
                setBounds();
                if (zoom != null) {
                    zoom.setVisibility(View.GONE);
                }
                source = null;
                break;
            // Other actions, ACTION_CANCEL among them, are not consumed and leave the live path as
            // it is.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /** The bounds enclose every traced path. */
    private void setBounds() {
        RectF all = new RectF();
        RectF one = new RectF();
        for (Pair<Path, Paint> pair : CropState.paths) {
            pair.first.computeBounds(one, true);
            // all starts as an empty rectangle, so the first path's bounds are copied in and the
            // later ones are merged with union.
            if (all.isEmpty()) {
                all.set(one);
            } else {
                all.union(one);
            }
        }
        // Rounding outward keeps the integer box around every traced point: bounds 10.4..99.2
        // become 10..100.
        CropState.left = (int) Math.floor(all.left);
        CropState.top = (int) Math.floor(all.top);
        CropState.right = (int) Math.ceil(all.right);
        CropState.bottom = (int) Math.ceil(all.bottom);
    }

    /** The photo view's bitmap, or else the layout as drawn. */
    private Bitmap photo() {
        Drawable drawable = ib == null ? null : ib.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        View view = main != null ? main : this;
        // Bitmap.createBitmap rejects a zero side, so a view not yet laid out still yields a 1x1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Shows the spot under the finger, magnified, with the outline so far and a centre mark. */
    private void showZoom(float x, float y) {
        if (zoom == null) {
            return;
        }
        if (zoomBitmap == null) {
            zoomBitmap = Bitmap.createBitmap(ZOOM_SIZE, ZOOM_SIZE, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(zoomBitmap);
        canvas.drawColor(Color.DKGRAY);
        canvas.save();
        canvas.scale(ZOOM_SCALE, ZOOM_SCALE);
        // The translate is applied before the scale, so a point p lands at 2 * (p + offset); with
        // 240 / 2 / 2 = 60, a finger at (100, 50) gives an offset of (-40, 10), and (100, 50) maps
        // to (120, 120), the centre.
        canvas.translate(ZOOM_SIZE / ZOOM_SCALE / 2 - x, ZOOM_SIZE / ZOOM_SCALE / 2 - y);
        if (source != null) {
            canvas.drawBitmap(source, 0, 0, null);
        }
        canvas.drawPath(path, paint);
        canvas.restore();
        // Drawn after restore, in unscaled pixels, so the mark sits exactly at the centre where
        // the finger's point lands.
        canvas.drawCircle(ZOOM_SIZE / 2f, ZOOM_SIZE / 2f, 6f, paint);
        zoom.setImageBitmap(zoomBitmap);
        zoom.invalidate();
        zoom.setVisibility(View.VISIBLE);
    }
}

package com.pellavo.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download state view. This view displays a View to show
 * download state, includes total progress bar, downloaded
 * progress bar and a icon to show current task is running
 * or has been paused.
 * */

public class DownloadStateView extends View {
    // Tag for log
    private static final String TAG = "DownloadStateView";
    // Global objects
    private Context context = null;
    private int totalProgressColor = Color.GRAY;
    private int downloadedProgressColor = Color.BLACK;
    private Bitmap runningStateIcon = null;
    private Bitmap pausedStateIcon = null;
    private Bitmap errorStateIcon = null;
    /**
     * 0 is init, 1 running, 2 paused, 3 error.
     */
    private int state = 0;
    private double progress = 0;
    // Paints
    private Paint totalPaint = null;
    private Paint downloadedPaint = null;
    private Paint iconPaint = null;

    /**
     * The constructor (1) of <code>DownloadStateView</code>.
     * @param context
     * View context.
     * */
    public DownloadStateView(Context context) {
        super(context);
        initPaints(context);
    }

    /**
     * The constructor (2) of <code>DownloadStateView</code>.
     * @param context
     * View context.
     * @param attrs
     * Attribute set.
     * */
    public DownloadStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    /**
     * The constructor (3) of <code>DownloadStateView</code>.
     * @param context
     * View context.
     * @param attrs
     * Attribute set.
     * @param defStyleAttr
     * Style attribute.
     * */
    public DownloadStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * The constructor (4) of <code>DownloadStateView</code>.
     * @param context
     * View context.
     * @param attrs
     * Attribute set.
     * @param defStyleAttr
     * Style attribute.
     * */
    public DownloadStateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawState(canvas);
    }

    /**
     * Initialize drawing paints.
     * @param context
     * View context.
     * */
    private void initPaints(Context context) {
        // Kept so the icon setters can decode resources after construction.
        this.context = context;

        totalPaint = new Paint();
        totalPaint.setAntiAlias(true);
        totalPaint.setStrokeWidth(4);
        totalPaint.setStyle(Paint.Style.STROKE);

        downloadedPaint = new Paint();
        downloadedPaint.setAntiAlias(true);
        downloadedPaint.setStrokeWidth(6);
        downloadedPaint.setStyle(Paint.Style.STROKE);
        downloadedPaint.setStrokeCap(Paint.Cap.ROUND);

        iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
        iconPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Set icon resource (represents the 'running' state) ID to icon view.
     * @param iconResID
     * Icon resource ID.
     * */
    public void setRunningStateIcon(int iconResID) {
        try {
            // If the resource cannot be loaded, the exception is printed and the previous icon is
            // kept. The view is not invalidated, so a new icon shows on the next draw.
            runningStateIcon = BitmapFactory.decodeResource(this.context.getResources(), iconResID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * (Please refer to "setRunningStateIcon")
     * */
    public void setPausedStateIcon(int iconResID) {
        try {
            pausedStateIcon = BitmapFactory.decodeResource(this.context.getResources(), iconResID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * (Please refer to "setRunningStateIcon")
     * */
    public void setErrorStateIcon(int iconResID) {
        try {
            errorStateIcon = BitmapFactory.decodeResource(this.context.getResources(), iconResID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set total progress color.
     * @param color
     * Color value of total progress (by default is Color.GRAY).
     * */
    public void setTotalProgressColor(int color) {
        this.totalProgressColor = color;
    }

    /**
     * Set downloaded progress color.
     * @param color
     * Color value of downloaded progress (by default is Color.BLACK).
     * */
    public void setDownloadedProgressColor(int color) {
        this.downloadedProgressColor = color;
    }

    /**
     * Set current download state (0 represents init, 1 represents running, 2 represents paused,
     * 3 represents error).
     * @param state
     * Download state (by default is 0).
     * */
    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    /**
     * Set downloaded progress.
     * @param progress
     * Downloaded progress (by default is 0).
     * */
    public void setProgress(double progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Draw download state view.
     * @param canvas
     * Canvas tool.
     * */
    private void drawState(Canvas canvas) {
        // Set progress color
        totalPaint.setColor(totalProgressColor);
        // Colours are copied into the paints on every draw, so the colour setters, which do not
        // invalidate, take effect on the next redraw.
        downloadedPaint.setColor(downloadedProgressColor);

        // Only state 3 takes the error branch. Every other value draws the ring, but only 1 and 2
        // add an icon.
        if (state != 3) {
            // Set rectangle position of icon
            RectF rectF = new RectF();
            // The icon is a square from 17/48 to 31/48 of the width, centred. For example, width
            // 96 gives 34..62, a 28-pixel icon. Width is used on both axes, so the layout assumes
            // a square view.
            rectF.set(getWidth() * 17.0F / 48.0F, getWidth() * 17.0F / 48.0F, getWidth() * 31.0F / 48.0F,
                    getWidth() * 31.0F / 48.0F);
            if (state == 1 && runningStateIcon != null) {
                // Draw icon
                canvas.drawBitmap(runningStateIcon, null, rectF, iconPaint);
            } else if (state == 2 && pausedStateIcon != null) {
                // Draw icon
                canvas.drawBitmap(pausedStateIcon, null, rectF, iconPaint);
            }

            // Set rectangle position of total progress bar
            rectF = new RectF();
            // The 3-pixel inset is half the 6-pixel stroke of the downloaded arc, so the thicker
            // ring is not clipped at the view's edges.
            rectF.left = 3;
            rectF.top = 3;
            rectF.right = getWidth() - 3;
            rectF.bottom = getHeight() - 3;

            // Draw total progress bar
            canvas.drawArc(rectF, -90, 360, false, totalPaint);

            // Draw downloaded progress bar
            canvas.drawArc(rectF, -90, (int) (progress * 360), false, downloadedPaint);
        } else {
            // Set rectangle position of icon
            RectF rectF = new RectF();
            // The error icon is larger, from 7/48 to 41/48 of the width. Width 96 gives 14..82, a
            // 68-pixel square, and no ring is drawn.
            rectF.set(getWidth() * 7.0F / 48.0F, getWidth() * 7.0F / 48.0F, getWidth() * 41.0F / 48.0F,
                    getWidth() * 41.0F / 48.0F);
            if (state == 3 && errorStateIcon != null) {
                // Draw icon
                canvas.drawBitmap(errorStateIcon, null, rectF, iconPaint);
            }
        }
    }

}

package com.pellavo.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pellavo.mobile.R;
import com.pellavo.mobile.util.DensityUtil;

import java.text.DecimalFormat;

/**
 * Storage bar view which displays amount of space information by text and progress bar.
 * */

public class StorageBar extends View {
    // Tag for log
    private static final String TAG = "StorageBar";
    // Global objects
    private Context context = null;
    private TextView usedLabel = null;
    private TextView freeLabel = null;
    private Paint usedPaint = null;
    private Paint freePaint = null;
    private Paint textPaint = null;
    private double freeBytes = 0;
    private double usedBytes = 0;
    private String freeText = null;
    private String usedText =   null;
    private double usedRatio = 0.00;
    private DecimalFormat sizeFormat = null;

    /**
     * The constructor (1) of <code>StorageBar</code>.
     * @param context
     * View context.
     * */
    public StorageBar(Context context) {
        super(context);
        // Initialize painter
        initPaints(context);
    }

    /**
     * The constructor (2) of <code>StorageBar</code>.
     * @param context
     * View context.
     * @param attrs
     * Attribute set.
     * */
    public StorageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Initialize painter
        initPaints(context);
    }

    /**
     * The constructor (3) of <code>StorageBar</code>.
     * @param context
     * View context.
     * @param attrs
     * Attribute set.
     * @param defStyleAttr
     * Style attribute.
     * */
    public StorageBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Initialize painter
        initPaints(context);
    }

    /**
     * The constructor (4) of <code>StorageBar</code>.
     * @param context
     * View context.
     * @param attrs
     * Attribute set.
     * @param defStyleAttr
     * Style attribute.
     * */
    public StorageBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Initialize painter
        initPaints(context);
    }

    /**
     * Initialize drawing paints.
     * @param context
     * View context.
     * */
    private void initPaints(Context context) {
        this.context = context;

        // Decimal counted format
        sizeFormat = new DecimalFormat("0.000");

        // Used space bar
        usedPaint = new Paint();
        // Free space bar
        freePaint = new Paint();
        // Text
        textPaint = new Paint();

        // Context.getColor exists only from API 23; older versions fall back to
        // Resources.getColor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            usedPaint.setColor(this.context.getColor(R.color.enfi_blue));
        } else {
            usedPaint.setColor(this.context.getResources().getColor(R.color.enfi_blue));
        }
        usedPaint.setStyle(Paint.Style.FILL);
        usedPaint.setStrokeCap(Paint.Cap.BUTT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            freePaint.setColor(this.context.getColor(R.color.enfi_gray));
        } else {
            freePaint.setColor(this.context.getResources().getColor(R.color.enfi_gray));
        }
        freePaint.setStyle(Paint.Style.FILL);
        freePaint.setStrokeCap(Paint.Cap.BUTT);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeCap(Paint.Cap.BUTT);
        // Set font size
        textPaint.setTextSize(DensityUtil.sp2px(this.context, 11));


    }

    /**
     * Set total and used space info for displaying.
     * @param total
     * Total space of device.
     * @param used
     * Used space of device.
     * */
    public void setStorage(long total, long used) {
        // The subtraction is done in long before being stored as a double.
        freeBytes = total - used;
        usedBytes = used;

        /* Suitable unit conversion for free space */
        if (freeBytes > 1024) {
            freeBytes = freeBytes / 1024.0;
            if (freeBytes > 1024) {
                freeBytes = freeBytes / 1024;
                if (freeBytes > 1024) {
                    freeBytes = freeBytes / 1024;
                    // GB
                    freeText = sizeFormat.format(freeBytes) + "GB";
                } else {
                    // MB
                    freeText = sizeFormat.format(freeBytes) + "MB";
                }
            } else {
                // KB
                freeText = sizeFormat.format(freeBytes) + "KB";
            }
        } else {
            // Byte
            freeText = sizeFormat.format(freeBytes) + "B";
        }

        /* Suitable unit conversion for used space */
        if (usedBytes > 1024) {
            usedBytes = usedBytes / 1024.0;
            if (usedBytes > 1024) {
                usedBytes = usedBytes / 1024;
                if (usedBytes > 1024) {
                    usedBytes = usedBytes / 1024;
                    // GB
                    usedText = sizeFormat.format(usedBytes) + "GB";
                } else {
                    // MB
                    usedText = sizeFormat.format(usedBytes) + "MB";
                }
            } else {
                // KB
                usedText = sizeFormat.format(usedBytes) + "KB";
            }
        } else {
            // Byte
            usedText = sizeFormat.format(usedBytes) + "B";
        }

        // Computed from the raw long arguments, since the byte fields above have been rescaled. A
        // total of 0 yields NaN or infinity from the double division.
        usedRatio = used / (double) total;
        // postInvalidate allows setStorage to be called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Invoke drawing method
        drawStorage(canvas, usedRatio);
    }

    /**
     * Draw storage bars and texts.
     * */
    private void drawStorage(Canvas canvas, double usedRatio) {
        /* Draw bars */
        // Draw free bar
        canvas.drawRect(new Rect(0, 0, getWidth(), getBottom()), freePaint);
        // Draw used bar
        canvas.drawRect(new Rect(0, 0, (int)(usedRatio * getWidth()), getBottom()), usedPaint);

        /* Fixed text middle-aligned */
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Centres the text vertically: top is negative and bottom positive, so this offset moves
        // the baseline to put the glyph box's middle at half the height. Top -10 and bottom 3
        // gives 3.5.
        float baseLine = (-(fontMetrics.bottom) - fontMetrics.top) / 2;
        // Used text is left-aligned 15dp from the left edge; the free text below is right-aligned
        // 15dp from the right edge.
        textPaint.setTextAlign(Paint.Align.LEFT);

        // Draw used text
        canvas.drawText("已用空间" + usedText, DensityUtil.dpToPx(context,15), getHeight() / 2 + baseLine, textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Draw free text
        canvas.drawText("可用空间" + freeText, getWidth()-DensityUtil.dpToPx(context,15), getHeight() / 2 + baseLine, textPaint);
    }

}

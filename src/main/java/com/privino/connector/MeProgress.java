/*
 * Draws a circular progress ring. When percent is above 0, it draws a full track ring in the text
 * color, an arc in the progress color that starts at the top and runs clockwise, and the percent
 * text in the center. When percent is 0 or less, as with the -1 that ConnectorActivity uses for
 * indeterminate states, it draws one full ring in the progress color. Text size, text color,
 * progress color and stroke width come from the textSize, textColor, color and dashWidth
 * attributes.
 */
package com.privino.connector;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MeProgress extends View {
	
	private Paint trackPaint;
	private Paint textPaint;
	private Paint progressPaint;
	
	private float right;
	private float bottom;
	private float strokeWidth;

	private float textOffset;
	private int percent;
	private RectF arcBounds;
	
	public MeProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, 
				new int[] {
						android.R.attr.textSize,
						android.R.attr.textColor,
						android.R.attr.color,
						android.R.attr.dashWidth, 
						});

		// The defaults, used when an attribute is not set, are 32 for the text size, gray text, a
		// green arc and a stroke width of 5.
		float textSize = typedArray.getDimension(0, 32f);
		int textColor = typedArray.getColor(1, Color.GRAY);
		int color = typedArray.getColor(2, Color.GREEN);
		float strokeWidth = typedArray.getDimension(3, 5f);

		arcBounds = new RectF();
		
		initPaints(textSize, textColor, color, strokeWidth);
	}

	private void initPaints(float textSize, int textColor, int color, float strokeWidth){
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setColor(textColor);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(strokeWidth);
		
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        Rect bounds = new Rect();
        textPaint.getTextBounds("1", 0, 1, bounds);
        // The glyph sits above the baseline, so exactCenterY is negative. Subtracting it in onDraw
        // moves the text down so it centers vertically on the ring.
        this.textOffset = bounds.exactCenterY();
		
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(color);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        
        
        percent = 0;
        
        this.strokeWidth = strokeWidth;
	}
	
	void setPercent(int newPercent){
		percent = newPercent;
		invalidate();
	}
	
	void setColor(int newColor){
		// Takes effect at the next draw; updateProgress follows this call with setPercent, which
		// invalidates the view.
		progressPaint.setColor(newColor);
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
    	// Insets the far edges by the stroke width so the stroke is not clipped by the view
    	// bounds.
    	right = w - strokeWidth;
    	bottom = h - strokeWidth;
    }
    
    @Override
    protected void onDraw(Canvas canvas){
		float offset = strokeWidth / 2;
        arcBounds.set(offset, offset, right, bottom);
        if (percent > 0){
        	canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
        	// 270 degrees is the top of the circle, and each percent adds 3.6 degrees, so 25%
        	// sweeps 90 degrees.
        	canvas.drawArc(arcBounds, 270, percent * 3.6f, false, progressPaint);
        	canvas.drawText(percent + "%", arcBounds.centerX(), arcBounds.centerY() - textOffset, textPaint);
        }else	
        	canvas.drawArc(arcBounds, 0, 360, false, progressPaint);
    }
}

/*
 * A ProgressBar that draws its progress as a pie chart: a stroked circle outline plus a filled
 * wedge growing clockwise from the top, both in one color from the progressColor attribute. onDraw
 * rebuilds both paints and bounds on each draw from getProgress and getMax.
 */
package com.torvenia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.torvenia.iloaderlite.R;

public class CircleProgressBar extends ProgressBar {
	
	private static final float STROKE_WIDTH = 4f;
	private RectF arcRect;
	private Paint arcPaint = new Paint();
	private Paint rimPaint = new Paint();
	private int paintColor = Color.WHITE;
	private Rect rimRect;  
	
	public CircleProgressBar(Context context) {
		super(context);
		arcPaint = new Paint();
	}
	
	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		arcPaint = new Paint();
		//getting attributes
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CircleProgressBar); 
        // The color attribute defaults to white, as for a bar made in code.
        paintColor = a.getColor(R.styleable.CircleProgressBar_progressColor, Color.WHITE);
        a.recycle();
	}
	
	public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		arcPaint = new Paint();
        // Passing defStyle lets a theme or style supply progressColor when the layout does not.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, defStyle, 0);
        paintColor = a.getColor(R.styleable.CircleProgressBar_progressColor, Color.WHITE);
        a.recycle();
	}
	
	
	@Override
    protected synchronized void onDraw(Canvas canvas) {
        int progress = getProgress();
        int max = getMax();
        // The product and division run in int before the float conversion, so progress 1 of max 7
        // gives 51, not 51.43; max must be nonzero or this throws.
        float sweep = progress * 360 / max;
        		
        arcPaint.setColor(paintColor);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(1.2f);
        arcPaint.setStyle(Style.FILL);
        
        rimPaint.setColor(paintColor);
        rimPaint.setAntiAlias(true);
        rimPaint.setStrokeWidth(STROKE_WIDTH);
        rimPaint.setStyle(Style.STROKE);
        
        rimRect = new Rect();
        getDrawingRect(rimRect);
                
        arcRect = new RectF(8, 8, rimRect.right - 8, rimRect.bottom - 8);
        
        // The radius is the view width over 2.3, so a 100 px wide view gets about 43.5 px.
        canvas.drawCircle(rimRect.centerX(),rimRect.centerY(),rimRect.right/2.3f, rimPaint);
        // Starting at -90 degrees puts zero at twelve o'clock, and useCenter closes the arc into a
        // wedge.
        canvas.drawArc(arcRect, -90f, sweep, true, arcPaint);
    }
}

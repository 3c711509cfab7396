/*
 * A circular slider view that fits a ring to the smaller measured side. onTouchEvent turns drags
 * inside the inner circle into a sweep angle, counted clockwise from startAngle. onDraw paints the
 * normal ring, then the active ring clipped to that sweep, a background and a rotating indicator.
 * Drawing and touch share the sweep in angle, and lastAngle limits how far it can jump between
 * moves. Each accepted move reports angle divided by maxSweepAngle to the registered listener.
 */
package withu.volume.booster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleBar extends View {

    /**
     * Ring radius in pixels, half the smaller measured side. It is zero until onMeasure runs, so
     * until then the rects below stay empty and onDraw skips every drawable.
     */
    private int sideOfRing = 0;
    private float centerX = 0;
    private float centerY = 0;
    /**
     * Bounds are relative to the view centre, because onDraw translates the canvas there first.
     */
    private Rect rectRing = new Rect();
    private RectF rectForPath = new RectF();
    private Rect rectBackground = new Rect();
    /**
     * Inset in pixels of the background and indicator from the ring edge; it also sets the touch
     * radius, sideOfRing minus margin.
     */
    private int margin = 10;
	/**
	 * True while a drag that began inside the inner circle is active; it gates angle updates and
	 * the pressed layers in onDraw.
	 */
	private boolean isCalculateDraw = false;
	private Path path = new Path();

    private Drawable ivRingNormal = null;
    private Drawable ivRingActive = null;
    private Drawable ivBackground = null;
	private Drawable ivCalculateDraw = null;
    private Drawable ivSelectedNormal = null;
    private Drawable ivSelectedPressed = null;
    private OnCircleBarRotatingListener circleBarRotatingListener = null;
	/**
	 * Angles are in degrees, clockwise from the positive x axis as Canvas measures them. With 130
	 * and 290 the ring spans 130° to 420° (round to 60°), leaving a 70° gap at the bottom.
	 */
	private int startAngle = 130;
	private int maxSweepAngle = 290;
	/**
	 * Current sweep from startAngle, kept between 0 and maxSweepAngle; lastAngle is the sweep
	 * accepted on the previous move.
	 */
	private float angle = 290;
    private float lastAngle = 290;
	/**
	 * Raw offset computed on the last move, before clamping and the jump check.
	 */
	public float curAngle = 0;
	private boolean isPositionOne = false;
	private boolean isPositionTwo = false;

    public CircleBar(Context context){
       this(context,null);
    }

    public CircleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A software layer lets the canvas.clipPath call in onDraw take effect, since
        // hardware-accelerated canvases on older releases do not support clipping to an arbitrary
        // path.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
    }


    /**
     * Distance from the touch to the view centre.
     */
    private float getDistanceToCenter(float x, float y){
		return (float) Math.sqrt(Math.pow(x - centerX, 2)+Math.pow(y- centerY,2));
	}

    /**
     * Point on the ring at the given canvas angle, relative to the centre. For example, radius 200
     * at 130° gives about (-128.6, 153.2), lower left because y grows downward.
     */
    private PointF getPointF(double angle){
        double xRing = sideOfRing*Math.cos(Math.toRadians(angle));
        double yRing = sideOfRing * Math.sin(Math.toRadians(angle));
        return new PointF( (float) xRing, (float) yRing);
    }

    /**
     * Acute angle between the horizontal and the line from the centre to the touch, 0 to 90, with
     * no quadrant; onTouchEvent adds the quadrant.
     */
    private float getDegrees(float x, float y){
        return (float) Math.toDegrees(Math.asin(Math.abs(y - centerY) / getDistanceToCenter(x, y)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moves the origin to the centre, so every rect and path below, all built around (0,0),
        // lands in the middle of the view.
        canvas.translate(centerX,centerY);

        if(ivRingNormal != null && !rectRing.isEmpty()){
            canvas.save();
            ivRingNormal.setBounds(rectRing);
            ivRingNormal.draw(canvas);
            canvas.restore();
        }

        // The active ring is drawn in full but clipped, so only the part from startAngle through
        // angle shows over the normal ring.
        if(ivRingActive != null && !rectRing.isEmpty()){
            ivRingActive.setBounds(rectRing);
            // save the canvas
            canvas.save();
            // creating the clipping path
            path.reset();
            // The clip region is the arc from startAngle sweeping angle degrees, plus a closed
            // triangle from the centre to both arc ends. With angle 0 it is empty and none of the
            // active ring is drawn.
            path.addArc(rectForPath, startAngle, angle);
            path.moveTo(0, 0);
            PointF pointR = getPointF(startAngle);
            path.lineTo(pointR.x, pointR.y);
            PointF pointC = getPointF(startAngle+angle);
            path.lineTo(pointC.x, pointC.y);
            path.close();
            canvas.clipPath(path);
            // draw with clipping
            ivRingActive.setBounds(rectRing);
            ivRingActive.draw(canvas);
            //restore the canvas
            canvas.restore();
        }

        if(ivBackground != null && !rectBackground.isEmpty()){
            canvas.save();
            ivBackground.setBounds(rectBackground);
            ivBackground.draw(canvas);
            canvas.restore();
        }

        if(ivSelectedNormal != null && !rectBackground.isEmpty()){
            canvas.save();
            ivSelectedNormal.setBounds(rectBackground);
            // Rotated about the centre by the sweep less a fixed 8°, e.g. 137° at the half-way
            // sweep of 145°.
            canvas.rotate(angle - 8);
            ivSelectedNormal.draw(canvas);
            canvas.restore();
        }

        // Pressed layers are drawn on top only during an active drag.
        if(isCalculateDraw ){

	        if(ivCalculateDraw != null && !rectBackground.isEmpty()){
	        	 canvas.save();
	        	 ivCalculateDraw.setBounds(rectBackground);
	        	 ivCalculateDraw.draw(canvas);
	        	 canvas.restore();
	        }

	        if(ivSelectedPressed != null && !rectBackground.isEmpty()){
	            canvas.save();
	            ivSelectedPressed.setBounds(rectBackground);
	            canvas.rotate(angle - 8);
	            ivSelectedPressed.draw(canvas);
	            canvas.restore();
	        }
	    }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int specHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // The ring fits the smaller side, while the view keeps its full measured size.
        int size = Math.min(specWidth,specHeight);

        setMeasuredDimension(specWidth,specHeight);

        // For example, 400 by 600 gives radius 200, centre (200, 300), ring rect
        // (-200,-200,200,200) and background rect (-190,-190,190,190).
        sideOfRing = size/2;
        centerX = specWidth/2;
        centerY = specHeight/2;
        rectRing.set( -sideOfRing , -sideOfRing ,sideOfRing ,sideOfRing );
        rectForPath.set(rectRing);
        rectBackground.set(-sideOfRing + margin,-sideOfRing + margin,sideOfRing - margin,sideOfRing - margin);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN: {
	        	// A drag starts only inside the inner circle of radius sideOfRing minus margin;
	        	// touches on the ring band itself start nothing.
	        	if(getDistanceToCenter(x, y) < sideOfRing - margin){
	        		isCalculateDraw = true;
	        	}
	        }break;
            case MotionEvent.ACTION_MOVE: {
            	if(isCalculateDraw){
	            	// Leaving the inner circle ends the drag, and later moves do nothing until a
	            	// new ACTION_DOWN.
	            	if(getDistanceToCenter(x, y) > sideOfRing - margin){
	            		isCalculateDraw = false;
	            	}else if(getDistanceToCenter(x, y) < sideOfRing - margin){
	            		isCalculateDraw = true;

						// Each quadrant maps the touch to an offset from startAngle, with d from
						// getDegrees and a start of 130. Upper right gives 360-130-d, so d 45
						// gives 185; upper left gives d+50. Lower right gives d+230, which passes
						// 290 beyond d 60 and is clamped. Lower left gives 50-d, which goes
						// negative beyond d 50 and is clamped to 0. A touch on an axis matches no
						// branch, and curAngle keeps its previous value.
						if( (x > centerX) && (y < centerY) && !isPositionOne){
							curAngle = 360 - startAngle - getDegrees(x, y);
						}else if( (x < centerX) && (y < centerY) && !isPositionOne && !isPositionTwo){
							curAngle = getDegrees(x, y) + (180 - startAngle);
						}else if( (x > centerX) && (y > centerY) && !isPositionOne && !isPositionTwo){
							curAngle = getDegrees(x, y) + (360 - startAngle);
						}else if( (x < centerX) && (y > centerY) && !isPositionTwo){
							curAngle = 180 - startAngle - getDegrees(x, y);
						}

						angle = curAngle;

						if(angle > maxSweepAngle){
							angle = maxSweepAngle;
						}

						if(angle < 0){
							angle = 0;
						}

						// Moves of more than 60° from the last accepted sweep are rejected, so
						// crossing the bottom gap cannot flip the sweep from full to empty in one
						// step; from 290, a jump to 0 keeps 290.
						if(Math.abs(angle - lastAngle) > 60 ){
							angle = lastAngle;
						}
						lastAngle = angle;
						if(circleBarRotatingListener != null){
							// Reports a fraction from 0 to 1; e.g. 145 of 290 gives 0.5.
							circleBarRotatingListener.selected(angle / maxSweepAngle);
						}

	            		invalidate();
	            	}

	            	invalidate();
            	}

            }break;
            // Clearing the drag flag hides the pressed layers on the next draw.
            case MotionEvent.ACTION_UP: {
                isPositionOne = false;
                isPositionTwo = false;
                isCalculateDraw = false;
                invalidate();
            }break;
        }
        // Consuming every event, even a DOWN outside the inner circle, keeps later MOVE and UP
        // events coming to this view.
        return true;
    }



    /**
     * Changes only the limit; the current angle is not rescaled until the next setProgressValue or
     * move.
     */
    public void setMaxSweepAngle(int maxSweepAngle){
        this.maxSweepAngle = maxSweepAngle;
        invalidate();
    }

    public void setProgressBackgroundResId(int resId){
        ivBackground = getResources().getDrawable(resId);
        invalidate();
    }

    public void setSelectedNormalIndResId(int resId){
        ivSelectedNormal = getResources().getDrawable(resId);
        invalidate();
    }

    public void setOnCircleBarRotatingListener(OnCircleBarRotatingListener listener){
        circleBarRotatingListener = listener;
    }

    public void setSelectedPressedIndResId(int resId){
        ivSelectedPressed = getResources().getDrawable(resId);
        invalidate();
    }

    public void setProgressRingNormalResId(int resId){
        ivRingNormal = getResources().getDrawable(resId);
        invalidate();
    }

    public void setProgressRingActiveResId(int resId){
        ivRingActive = getResources().getDrawable(resId);
        invalidate();
    }

    /**
     * Clamps to 0..1 and converts to a sweep, e.g. 0.5 of 290 is 145. It also resets lastAngle, so
     * the next drag's 60° check starts from here. The listener is not notified.
     */
    public void setProgressValue(float value){
        value = (value <= 1f) ? value : 1;
        value = (value >= 0f) ? value : 0;
        angle = value * maxSweepAngle;
        lastAngle = angle;
        invalidate();
    }

    public void setStartAngle(int startAngle){
        this.startAngle = startAngle;
        invalidate();
    }
}

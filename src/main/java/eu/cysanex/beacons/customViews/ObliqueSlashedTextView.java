/*
 * A TextView that draws its text and then a straight diagonal line across it, from the bottom-left
 * corner to the top-right corner. The line is drawn in the black color resource, with a stroke
 * width from the margin_2 dimension.
 */
package eu.cysanex.beacons.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import eu.cysanex.beacons.R;

public class ObliqueSlashedTextView extends TextView {

    private Paint paint;
    private int dividerColor;


    // Constructors

    public ObliqueSlashedTextView(Context context) {
        super(context);
        init(context);
    }

    public ObliqueSlashedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ObliqueSlashedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        dividerColor = context.getResources().getColor(R.color.black);
        paint = new Paint();
        paint.setColor(dividerColor);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.margin_2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text is drawn first, so the line is painted on top of it.
        super.onDraw(canvas);
        float startX = 0.0f;
        // Canvas y grows downward, so a 200x50 view gets a line from (0,50) to (200,0).
        float startY = getHeight();
        float stopX = getWidth();
        float stopY = 0.0f;
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }

}

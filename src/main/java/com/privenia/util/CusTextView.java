/*
 * Text view that offers a copy action on long press. A GestureDetector sees every touch, and a
 * long press shows a small popup below the view, centred horizontally, whose button puts the
 * view's text on the clipboard. The popup is built on the first long press and reused after that.
 * Clicking copy or dismissing the popup sets the text colour to black. The other gesture callbacks
 * return false, and every touch still reaches TextView's own handling.
 */
package com.privenia.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privenia.activity.R;

public class CusTextView extends TextView implements GestureDetector.OnGestureListener {
    private Context context;
    private PopupWindow popupWindow;
    private GestureDetector gestureDetector;

    public CusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The view itself serves as the listener for the gestures the detector recognises.
        this.gestureDetector = new GestureDetector(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector only observes; the event is still passed to TextView, so the view's own
        // touch handling runs as well.
        this.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning false here does not stop long-press detection, because the detector schedules
        // the long press on ACTION_DOWN regardless of this value.
        return false;
    }

    public static int dipToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating, which rounds to the nearest pixel. For example, 50 dp at
        // density 1.5 is 75, plus 0.5, giving 75.
        return (int) (0.5F + dp * density);
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2,
            float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        getPopupWindowsInstance();
        // Centres the popup under the view: a 300 px view with a 75 px popup gives an offset of
        // 150 - 37 = 113.
        int xOffset = getWidth() / 2 - this.popupWindow.getWidth() / 2;
        this.popupWindow.showAsDropDown(this, xOffset, 0);
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2,
            float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    private void createPopupWindow() {
        // Inflated without a parent, so the root layout parameters in copy_window are not applied.
        View view = LayoutInflater.from(this.context).inflate(R.layout.copy_window, null);
        ((Button) view.findViewById(R.id.btnCopy)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                setTextColor(Color.BLACK);
                dismissPopup();
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(CusTextView.this
                        .getText());
            }
        });
        // The width is fixed at 50dp; the height wraps the button.
        this.popupWindow = new PopupWindow(view, dipToPx(this.context, 50.0F),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Giving the popup a transparent background lets touches outside it dismiss it on
        // platforms that need a background for outside touches to work.
        this.popupWindow.setBackgroundDrawable(getDrawable());
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                setTextColor(Color.BLACK);
            }
        });
    }

    private void dismissPopup() {
        if (this.popupWindow != null){
            this.popupWindow.dismiss();
        }
    }

    private Drawable getDrawable() {
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
        return shapeDrawable;
    }

    /**
     * On later long presses the existing popup is dismissed before onLongPress shows it again. On
     * the first long press the popup is created.
     */
    private void getPopupWindowsInstance() {
        if (this.popupWindow != null)
            this.popupWindow.dismiss();
        else {
            createPopupWindow();
            return;
        }
    }
}

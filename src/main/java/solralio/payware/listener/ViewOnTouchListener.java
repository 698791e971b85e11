/*
 * Gives a view pressed-state feedback and click detection built from raw touches. A press swaps in
 * the "on" background and optional text color, and a release or cancel restores the "off" ones.
 * The owner's ViewOnTouchClick is called only when the finger lifts inside the view's bounds.
 */
package solralio.payware.listener;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class ViewOnTouchListener implements View.OnTouchListener {
    private int mDrawableResourceOff;
    private int mDrawableResourceOn;
    private View mMenuView;
    private ViewOnTouchEvent mMenuOnTouchEvent;
    private TextView mTextView;
    private int mTextOffColor;
	private int mTextOnColor;
    /**
     * Receives the view given to the constructor, not the one that got the touch.
     */
    public interface ViewOnTouchEvent {
        void ViewOnTouchClick(View v);
    }

    public ViewOnTouchListener(ViewOnTouchEvent menuOnTouchEvent, View menuView, int drawableResourceOff, int drawableResourceOn, TextView textView, int textOffColor, int textOnColor) {
        mMenuView = menuView;

        mMenuOnTouchEvent = menuOnTouchEvent;
        mDrawableResourceOff = drawableResourceOff;
        mDrawableResourceOn = drawableResourceOn;
        mTextView = textView;
        mTextOffColor = textOffColor;
        mTextOnColor = textOnColor;
    }

    /**
     * Returns true for every event so the listener keeps receiving the rest of the gesture after
     * ACTION_DOWN. Moves are ignored, so the highlight stays while a finger drags outside until it
     * lifts.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMenuView.setBackgroundResource(mDrawableResourceOn);
                if(mTextView != null) {
                	mTextView.setTextColor(mTextOnColor);
                }                
                break;

            // Bounds are the view's own width and height checked against local coordinates: on a
            // 120-pixel-wide button, lifting at x 130 or x -5 only resets, with no click.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                //if lifted on button (a cancelled touch only resets)
                if (event.getAction() == MotionEvent.ACTION_UP && ((event.getX() >= 0) && (event.getX() <= (mMenuView.getRight() - mMenuView.getLeft()))) && ((event.getY() >= 0) && (event.getY() <= (mMenuView.getBottom() - mMenuView.getTop())))) {
                	if(mTextView != null) {
                		mTextView.setTextColor(mTextOnColor);
                	}
                    mMenuOnTouchEvent.ViewOnTouchClick(mMenuView);
                }
                // Text and background go back to "off" after every release or cancel, whether or
                // not the click fired.
                if(mTextView != null) {
                	mTextView.setTextColor(mTextOffColor);
                }
                mMenuView.setBackgroundResource(mDrawableResourceOff);
                break;
        }

        return true;
    }
}

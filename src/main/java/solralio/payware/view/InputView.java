/*
 * Turns an on-screen twelve-key pad into digit, tab and delete callbacks. The constructor finds
 * each button in the activity's current layout and gives it its own ViewOnTouchListener with this
 * object as the callback. RefreshLayout then re-skins and re-wires the 1/7, 2/8 and 3/9 pairs
 * according to the shared reverse-keyboard flag. ViewOnTouchClick identifies the released button
 * by reference and reads the same flag again to pick the digit, so images and reported values
 * agree only if RefreshLayout is called whenever that flag changes.
 */
package solralio.payware.view;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;

import solralio.payware.R;
import solralio.payware.data.SharedData;
import solralio.payware.listener.ViewOnTouchListener;

public class InputView implements ViewOnTouchListener.ViewOnTouchEvent {
    /**
     * Receives every key, called from the touch handlers on the UI thread once per release inside
     * a button.
     */
    private KeyboardInputListener mKeyboardInputListener;

    private Button mBtnZero;
    private Button mBtnOne;
    private Button mBtnTwo;
    private Button mBtnThree;
    private Button mBtnFour;
    private Button mBtnFive;
    private Button mBtnSix;
    private Button mBtnSeven;
    private Button mBtnEight;
    private Button mBtnNine;
    private Button mBtnTab;
    private Button mBtnX;
    private Vibrator mVibrator;

    /**
     * Callback contract for the pad: OnInput gets the digit 0 to 9 shown on the pressed key, OnTab
     * gets the tab key and OnDel gets the X key.
     */
    public interface KeyboardInputListener {
        void OnInput(int value);

        void OnTab();

        void OnDel();
    }

    /**
     * Needs the activity's content view already set with all twelve button ids; findViewById
     * returns null for a missing id, and the setOnTouchListener call that follows would then
     * throw.
     */
    public InputView(Activity activity, KeyboardInputListener keyboardInputListener) {
        mKeyboardInputListener = keyboardInputListener;
        mVibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        mBtnZero = (Button)activity.findViewById(R.id.btnZero);
        mBtnZero.setOnTouchListener(new ViewOnTouchListener(this, mBtnZero, R.drawable.zero, R.drawable.zero_a, null, 0, 0));
        mBtnOne = (Button)activity.findViewById(R.id.btnOne);
        mBtnOne.setOnTouchListener(new ViewOnTouchListener(this, mBtnOne, R.drawable.one, R.drawable.one_a, null, 0, 0));
        mBtnTwo = (Button)activity.findViewById(R.id.btnTwo);
        mBtnTwo.setOnTouchListener(new ViewOnTouchListener(this, mBtnTwo, R.drawable.two, R.drawable.two_a, null, 0, 0));
        mBtnThree = (Button)activity.findViewById(R.id.btnThree);
        mBtnThree.setOnTouchListener(new ViewOnTouchListener(this, mBtnThree, R.drawable.three, R.drawable.three_a, null, 0, 0));
        mBtnFour = (Button)activity.findViewById(R.id.btnFour);
        mBtnFour.setOnTouchListener(new ViewOnTouchListener(this, mBtnFour, R.drawable.four, R.drawable.four_a, null, 0, 0));
        mBtnFive = (Button)activity.findViewById(R.id.btnFive);
        mBtnFive.setOnTouchListener(new ViewOnTouchListener(this, mBtnFive, R.drawable.five, R.drawable.five_a, null, 0, 0));
        mBtnSix = (Button)activity.findViewById(R.id.btnSix);
        mBtnSix.setOnTouchListener(new ViewOnTouchListener(this, mBtnSix, R.drawable.six, R.drawable.six_a, null, 0, 0));
        mBtnSeven = (Button)activity.findViewById(R.id.btnSeven);
        mBtnSeven.setOnTouchListener(new ViewOnTouchListener(this, mBtnSeven, R.drawable.seven, R.drawable.seven_a, null, 0, 0));
        mBtnEight = (Button)activity.findViewById(R.id.btnEight);
        mBtnEight.setOnTouchListener(new ViewOnTouchListener(this, mBtnEight, R.drawable.eight, R.drawable.eight_a, null, 0, 0));
        mBtnNine = (Button)activity.findViewById(R.id.btnNine);
        mBtnNine.setOnTouchListener(new ViewOnTouchListener(this, mBtnNine, R.drawable.nine, R.drawable.nine_a, null, 0, 0));
        mBtnTab = (Button)activity.findViewById(R.id.btnTab);
        // Tab passes the same drawable for off and on, so it shows no pressed highlight.
        mBtnTab.setOnTouchListener(new ViewOnTouchListener(this, mBtnTab, R.drawable.tab, R.drawable.tab, null, 0, 0));
        mBtnX = (Button)activity.findViewById(R.id.btnX );
        // A null TextView with zero colors means each listener only swaps backgrounds.
        mBtnX.setOnTouchListener(new ViewOnTouchListener(this, mBtnX, R.drawable.x, R.drawable.xa, null, 0, 0));

        // Overwrites the listeners just set for 1, 2, 3, 7, 8 and 9 with ones matching the reverse
        // flag, so the first screen already reflects it.
        RefreshLayout();
    }

    /**
     * Each swapped key gets both a static background and a fresh listener, because the listener
     * resets the background to its own off drawable after every release; setting only the
     * background would revert after the first tap. Keys 0, 4, 5, 6, tab and X look the same in
     * both layouts and are left alone.
     */
    public void RefreshLayout(){
        // Reversed, the top and bottom digit rows trade images: btnOne shows seven and btnSeven
        // shows one, and likewise 2 trades with 8 and 3 with 9.
        if(SharedData.msAppSettings_REVERSE_KEYBOARD){
            mBtnOne.setBackgroundResource(R.drawable.seven);
            mBtnOne.setOnTouchListener(new ViewOnTouchListener(this, mBtnOne, R.drawable.seven, R.drawable.seven_a, null, 0, 0));
            mBtnSeven.setBackgroundResource(R.drawable.one);
            mBtnSeven.setOnTouchListener(new ViewOnTouchListener(this, mBtnSeven, R.drawable.one, R.drawable.one_a, null, 0, 0));
            mBtnTwo.setBackgroundResource(R.drawable.eight);
            mBtnTwo.setOnTouchListener(new ViewOnTouchListener(this, mBtnTwo, R.drawable.eight, R.drawable.eight_a, null, 0, 0));
            mBtnEight.setBackgroundResource(R.drawable.two);
            mBtnEight.setOnTouchListener(new ViewOnTouchListener(this, mBtnEight, R.drawable.two, R.drawable.two_a, null, 0, 0));
            mBtnNine.setBackgroundResource(R.drawable.three);
            mBtnNine.setOnTouchListener(new ViewOnTouchListener(this, mBtnNine, R.drawable.three, R.drawable.three_a, null, 0, 0));
            mBtnThree.setBackgroundResource(R.drawable.nine);
            mBtnThree.setOnTouchListener(new ViewOnTouchListener(this, mBtnThree, R.drawable.nine, R.drawable.nine_a, null, 0, 0));
        }
        else{
            mBtnOne.setBackgroundResource(R.drawable.one);
            mBtnOne.setOnTouchListener(new ViewOnTouchListener(this, mBtnOne, R.drawable.one, R.drawable.one_a, null, 0, 0));
            mBtnSeven.setBackgroundResource(R.drawable.seven);
            mBtnSeven.setOnTouchListener(new ViewOnTouchListener(this, mBtnSeven, R.drawable.seven, R.drawable.seven_a, null, 0, 0));
            mBtnTwo.setBackgroundResource(R.drawable.two);
            mBtnTwo.setOnTouchListener(new ViewOnTouchListener(this, mBtnTwo, R.drawable.two, R.drawable.two_a, null, 0, 0));
            mBtnEight.setBackgroundResource(R.drawable.eight);
            mBtnEight.setOnTouchListener(new ViewOnTouchListener(this, mBtnEight, R.drawable.eight, R.drawable.eight_a, null, 0, 0));
            mBtnNine.setBackgroundResource(R.drawable.nine);
            mBtnNine.setOnTouchListener(new ViewOnTouchListener(this, mBtnNine, R.drawable.nine, R.drawable.nine_a, null, 0, 0));
            mBtnThree.setBackgroundResource(R.drawable.three);
            mBtnThree.setOnTouchListener(new ViewOnTouchListener(this, mBtnThree, R.drawable.three, R.drawable.three_a, null, 0, 0));
        }
    }
    /**
     * Compares by reference because the listener hands back the exact button object it was built
     * with.
     */
    @Override
    public void ViewOnTouchClick(View v) {
        if (v == mBtnZero) {
            mKeyboardInputListener.OnInput(0);
        }
        else if (v == mBtnOne) {
            // Uses the same flag as RefreshLayout: with it set, btnOne carries the seven image and
            // so reports 7.
            if(SharedData.msAppSettings_REVERSE_KEYBOARD){
                mKeyboardInputListener.OnInput(7);
            }
            else{
                mKeyboardInputListener.OnInput(1);
            }
        }
        else if (v == mBtnTwo) {
            if(SharedData.msAppSettings_REVERSE_KEYBOARD) {
                mKeyboardInputListener.OnInput(8);
            }
            else{
                mKeyboardInputListener.OnInput(2);
            }
        }
        else if (v == mBtnThree) {
            if(SharedData.msAppSettings_REVERSE_KEYBOARD) {
                mKeyboardInputListener.OnInput(9);
            }
            else{
                mKeyboardInputListener.OnInput(3);
            }
        }
        else if (v == mBtnFour) {
            mKeyboardInputListener.OnInput(4);
        }
        else if (v == mBtnFive) {
            mKeyboardInputListener.OnInput(5);
        }
        else if (v == mBtnSix) {
            mKeyboardInputListener.OnInput(6);
        }
        else if (v == mBtnSeven) {
            // Mirrors the btnOne case: when reversed, the button at btnSeven shows one and reports
            // 1.
            if(SharedData.msAppSettings_REVERSE_KEYBOARD) {
                mKeyboardInputListener.OnInput(1);
            }
            else{
                mKeyboardInputListener.OnInput(7);
            }
        }
        else if (v == mBtnEight) {
            if(SharedData.msAppSettings_REVERSE_KEYBOARD) {
                mKeyboardInputListener.OnInput(2);
            }
            else{
                mKeyboardInputListener.OnInput(8);
            }
        }
        else if (v == mBtnNine) {
            if(SharedData.msAppSettings_REVERSE_KEYBOARD) {
                mKeyboardInputListener.OnInput(3);
            }
            else{
                mKeyboardInputListener.OnInput(9);
            }
        }
        else if (v == mBtnTab) {
            mKeyboardInputListener.OnTab();
        }
        else if (v == mBtnX) {
            mKeyboardInputListener.OnDel();
        }
    }
}

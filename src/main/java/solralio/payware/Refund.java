/*
 * Collects a refund amount and a force-refund flag and returns them to the calling activity as its
 * result, while also enforcing the shared idle PIN lock. Digits reach the amount field from the
 * on-screen InputView keypad through the KeyboardInputListener callbacks, or from hardware keys
 * through mOnKeyListener. Both paths go through OnInput and OnDel, which act only while the focus
 * listener has recorded the amount field as active. onPause stamps the time and the "ref" tag into
 * SharedData. onResume compares them with the grace period and, once it has run out, shows the
 * managed PIN dialog whose OK button feeds checkPIN.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import solralio.payware.data.SharedData;
import solralio.payware.view.InputView;

public class Refund extends BaseActivity implements InputView.KeyboardInputListener {
    private InputView mInputView;
    private ToggleButton mForceRefund;
    private EditText mEtAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInputView = new InputView(this, this);
        mEtAmount = (EditText)findViewById(R.id.etAmount);
        // TYPE_NULL keeps the system soft keyboard from opening, so the field's text changes only
        // through the key listener and the InputView callbacks below.
        mEtAmount.setInputType(InputType.TYPE_NULL);
        mEtAmount.setOnKeyListener(mOnKeyListener);
        mEtAmount.setOnFocusChangeListener(mOnFocusChangeListener);
        // From here on the helper owns the field's text: OnInput and OnDel route every digit and
        // deletion through Add and Subtract rather than editing the field directly.
        mAmountInputHelper = new AmountInputHelper(mEtAmount);

        mForceRefund = (ToggleButton) findViewById(R.id.btn_Toggle_ForceRefund);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The amount travels as the result intent's action string, exactly as the helper
                // wrote it into the field, so the caller must read it back with getAction rather
                // than from an extra.
                intent.setAction(mEtAmount.getText().toString());
                intent.putExtra("FORCE_REFUND", mForceRefund.isChecked());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }



    @Override
    public int getLayoutXML() {
        return R.layout.refund;
    }

    private EditText mActiveEditText;
    private AmountInputHelper mAmountInputHelper;
    /**
     * Tracks whether the amount field holds focus; mActiveEditText is null whenever it does not,
     * which makes OnInput and OnDel ignore input.
     */
    private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            boolean isViewInput = v == mEtAmount;
            if(isViewInput){
                if(hasFocus){
                    mActiveEditText = (EditText)v;
                } else {
                    mActiveEditText = null;
                }
            }
        }
    };

    @Override
    public void OnDel() {
        // Identity comparison against the field; when nothing is focused mActiveEditText is null
        // and the deletion is dropped.
        if(mActiveEditText == mEtAmount){
            mAmountInputHelper.Subtract();
        }
    }

    @Override
    public void OnInput(int value) {
        if(mActiveEditText == mEtAmount){
            mAmountInputHelper.Add(value);
        }
    }

    @Override
    public void OnTab() {
        // Requesting focus fires mOnFocusChangeListener, which sets mActiveEditText, so keypad
        // input starts reaching the amount after a tab.
        mEtAmount.requestFocus();
    }

    private OnKeyListener mOnKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only ACTION_DOWN is handled, so a press and its release count as one digit; the
            // release and any other key return false and fall through to default handling.
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9){
                    // Key codes for 0 to 9 are consecutive, so subtracting KEYCODE_0 yields the
                    // digit; for KEYCODE_7 the result is 7.
                    OnInput(keyCode - KeyEvent.KEYCODE_0);
                    return true;
                } else if(keyCode == KeyEvent.KEYCODE_DEL){
                    OnDel();
                    return true;
                }
            }

            return false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // The quit flag is raised by the QUIT button or by running out of PIN retries, and it
        // closes this screen on every resume.
        if (SharedData.quitpin == true) {
            finish();
        }
        // Security Counter - START
        if (SharedData.currentClass != null) {
            // The lock check applies only when the last pause recorded in SharedData came from
            // this screen, which onPause tags as "ref".
            if (SharedData.currentClass.equals("ref")) {
                long ct = System.currentTimeMillis();
                // The grace setting is in minutes; with 10 the deadline is the pause time plus 10
                // × 60 × 1000 = 600000 ms, and resuming at or after that moment demands the PIN
                // again.
                long nt = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60L * 1000L);
                if (ct >= nt && SharedData.quitpin == false) {
                    // show dialog
                    SharedData.hasPIN = false;
                    // Clear Card Data
                    if (SharedData.msCurrClientData.mId != 2) {
                        SharedData.ClearCard();
                    }
                    // Activity.showDialog builds dialog 7 through onCreateDialog on first use and
                    // reuses that instance afterwards.
                    showDialog(7);
                } else {
                    SharedData.hasPIN = true;
                }
            }
        }
        // Security Counter - END

    }

    @Override
    protected void onPause() {
//      Security Counter - START
        SharedData.currentSleepTime = System.currentTimeMillis();
        // Recording the time and tag on pause gives onResume the start of the idle period.
        SharedData.currentClass = "ref";
        super.onPause();
//      Security Counter - END
    }


    // Security Counter Code - START
    protected void checkPIN(String ans) {

        // Compares the entry with SharedData.msPIN: a match restores the retry budget to
        // Settings.PIN_RETRY and unlocks, while a miss spends one retry.
        Database mDB = Database.GetDatabase(this);
        // Check PINs
        if (SharedData.msPIN.equals(ans)) {
            // PIN is correct
            SharedData.msPINRetry = Settings.PIN_RETRY;
            SharedData.hasPIN = true;
        }
        else {
            // PIN is incorrect
            SharedData.msPINRetry--; 	// decrement the retry
            // At zero retries the stored PIN is reset in the database, the quit flag is raised and
            // the screen closes, so later resumes also finish.
            if (SharedData.msPINRetry == 0){
                mDB.ResetPIN();
                Toast.makeText(this.mContext, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
                SharedData.quitpin = true;
                finish();
            }
            else{
                mDB.UpdateConfigData();
                // The dialog id encodes the remaining retries; for example, 3 retries left before
                // a miss drop to 2 and show dialog 10, which onCreateDialog titles "INVALID PIN -
                // TRY AGAIN".
                showDialog(8 + SharedData.msPINRetry);
                Toast.makeText(this.mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
            }
        }
        // Persists the retry count and PIN flags on every path, including the success branch,
        // which has no earlier save.
        mDB.UpdateConfigData();
    }




    @Override
    protected Dialog onCreateDialog(int id) {
        final EditText pin;
        final EditText pin2;
        final TextView pin2txt;
        String title = "SECURITY";

        // Ids 8 to 12 are the retry dialogs from checkPIN; id 7 keeps the plain "SECURITY" title.
        if ((id == 8) || (id == 9) || (id == 10) || (id == 11) || (id == 12)) title = "INVALID PIN - TRY AGAIN";

        AlertDialog alertDialog = null;
        // The dialog built here cannot be cancelled with the back key, so only OK, which runs
        // checkPIN, or QUIT closes it.
        if ((id == 7) || (id == 8) || (id == 9) || (id == 10) || (id == 11) || (id == 12)) {

            // This is the layout XML file that describes your Dialog layout
            View textEntryView = LayoutInflater.from(this)
                    .inflate(R.layout.alert_dialog_text_entry, null);
            // Only the first PIN field is used here; the second one is hidden
            pin = (EditText) textEntryView.findViewById(R.id.pin);
            pin2 = (EditText) textEntryView.findViewById(R.id.pin2);
            // The shared layout has a second PIN field and its label; both are hidden because only
            // one PIN is entered here.
            pin2.setVisibility(View.GONE);
            pin2txt = (TextView) textEntryView.findViewById(R.id.pin2txt);
            pin2txt.setVisibility(View.GONE);

            //Building the Dialog
            alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(title)
                    .setView(textEntryView).setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String ans = String.valueOf(pin.getText()); // check the entered PIN
                            // The field is cleared because the managed dialog is reused, so the
                            // next showing would otherwise still hold the previous entry.
                            pin.setText("");
                            checkPIN(ans);
                        }
                    })
                    .setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedData.quitpin = true;
                            Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();

                            SharedData.quitpin = true;
                            // QUIT raises the quit flag before finishing, so this screen and the
                            // others that test the flag in onResume close as they resume.
                            finish();
                        }
                    })
                    .create();
        }
        else {
            // For any other id no dialog is built; the configuration is saved and null is
            // returned.
            Database mDB = Database.GetDatabase(this);
            mDB.UpdateConfigData();
        }

        return alertDialog;

    }
    // Security Counter Code - END
}

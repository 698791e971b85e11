/*
 * Lets the user view and edit six custom field pairs, numbered 2 to 7. Each pair is a cl label
 * field and a cd data field, bound to SharedData.msCOL_n and msCOL_nd. RefreshLayout copies
 * SharedData into the fields on create and after a clear, and onPause copies the fields back.
 * SharedData therefore sees edits only once the activity pauses, including when the back button
 * finishes it. The Clear button asks for confirmation, then calls
 * SharedData.ClearAdditionalColumns. Like Completion, the screen stores its pause time under the
 * tag "cf" and asks for the PIN on resume after the grace period, with the same retry counting and
 * dialog ids.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import solralio.payware.data.SharedData;

public class CustomFields extends BaseActivity {

    EditText cl2, cl3, cl4, cl5, cl6, cl7, cd2, cd3, cd4, cd5, cd6, cd7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish still runs onPause, so edits are saved to SharedData on the way out.
                finish();
            }
        });

        cl2 = (EditText) findViewById(R.id.cl2);
        cd2 = (EditText) findViewById(R.id.cd2);
        cl3 = (EditText) findViewById(R.id.cl3);
        cd3 = (EditText) findViewById(R.id.cd3);
        cl4 = (EditText) findViewById(R.id.cl4);
        cd4 = (EditText) findViewById(R.id.cd4);

        cl5 = (EditText) findViewById(R.id.cl5);
        cd5 = (EditText) findViewById(R.id.cd5);
        cl6 = (EditText) findViewById(R.id.cl6);
        cd6 = (EditText) findViewById(R.id.cd6);
        cl7 = (EditText) findViewById(R.id.cl7);
        cd7 = (EditText) findViewById(R.id.cd7);

        Button btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CustomFields.this);
                builder.setTitle("PAYware Mobile");
                builder.setMessage("Would you like to clear the Custom Field Values?");
                // setCancelable(false) makes the user pick OK or Cancel; Cancel has a null
                // listener and only closes the dialog.
                builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Label fields are first reset to the last saved labels. RefreshLayout
                        // then overwrites every field with what ClearAdditionalColumns leaves in
                        // SharedData. Edits typed since the last pause are dropped, because they
                        // were never copied back.
                        cl2.setText(SharedData.msCOL_2);
                        cl3.setText(SharedData.msCOL_3);
                        cl4.setText(SharedData.msCOL_4);
                        cl5.setText(SharedData.msCOL_5);
                        cl6.setText(SharedData.msCOL_6);
                        cl7.setText(SharedData.msCOL_7);

                        SharedData.ClearAdditionalColumns();
                        RefreshLayout();
                    }
                });

                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        });
        RefreshLayout();
    }

    /**
     * Writes all twelve SharedData values into their fields; it runs on create and after a clear,
     * but not on resume.
     */
    private void RefreshLayout() {
        cl2.setText(SharedData.msCOL_2);
        cd2.setText(SharedData.msCOL_2d);
        cl3.setText(SharedData.msCOL_3);
        cd3.setText(SharedData.msCOL_3d);
        cl4.setText(SharedData.msCOL_4);
        cd4.setText(SharedData.msCOL_4d);

        cl5.setText(SharedData.msCOL_5);
        cd5.setText(SharedData.msCOL_5d);
        cl6.setText(SharedData.msCOL_6);
        cd6.setText(SharedData.msCOL_6d);
        cl7.setText(SharedData.msCOL_7);
        cd7.setText(SharedData.msCOL_7d);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (SharedData.quitpin) {
            finish();
        }
        // Runs only when this screen recorded the last pause under "cf"; a tag from another
        // activity skips the check.
        if ((SharedData.currentClass != null)
                && SharedData.currentClass.equals("cf")) {
            long ct;
            long nt;
            ct = System.currentTimeMillis();
            // The grace setting is in minutes: with 2 the deadline is the pause time plus 120000
            // ms. Resuming at or past it clears hasPIN and shows dialog 7.
            nt = SharedData.currentSleepTime
                    + ((Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60) * 1000);
            if (((ct >= nt)) && (SharedData.quitpin == false)) {
                SharedData.hasPIN = false;

                // On timeout the card data is cleared unless the current client's mId is 2.
                if (SharedData.msCurrClientData.mId != 2) {
                    SharedData.ClearCard();
                }
                showDialog(7);

            } else {
                SharedData.hasPIN = true;
            }
        }
    }

    @Override
    protected void onPause() {
        // The pause time and tag are stored for the next onResume, then each field is copied back;
        // this is the only place where field text reaches SharedData.
        super.onPause();
        SharedData.currentSleepTime = System.currentTimeMillis();
        SharedData.currentClass = "cf";

        SharedData.msCOL_2 = cl2.getText().toString();
        SharedData.msCOL_2d = cd2.getText().toString();
        SharedData.msCOL_3 = cl3.getText().toString();
        SharedData.msCOL_3d = cd3.getText().toString();
        SharedData.msCOL_4 = cl4.getText().toString();
        SharedData.msCOL_4d = cd4.getText().toString();
        SharedData.msCOL_5 = cl5.getText().toString();
        SharedData.msCOL_5d = cd5.getText().toString();
        SharedData.msCOL_6 = cl6.getText().toString();
        SharedData.msCOL_6d = cd6.getText().toString();
        SharedData.msCOL_7 = cl7.getText().toString();
        SharedData.msCOL_7d = cd7.getText().toString();
    }

    @Override
    public int getLayoutXML() {
        return R.layout.custom_fields;
    }

    /**
     * A match restores the retry count to Settings.PIN_RETRY. Otherwise the count drops by one; at
     * zero the stored PIN is reset, quitpin is set and the activity finishes. Above zero, dialog 8
     * plus the remaining count is shown, so 2 left gives dialog 10.
     */
    protected void checkPIN(String ans) {
        Database mDB = Database.GetDatabase(this);
        if (SharedData.msPIN.equals(ans)) {
            SharedData.msPINRetry = Settings.PIN_RETRY;
            SharedData.hasPIN = true;
        } else {
            SharedData.msPINRetry--;
            if (SharedData.msPINRetry == 0) {
                mDB.ResetPIN();
                Toast.makeText(
                        mContext,
                        "Too many incorrect attempts have been made. Exiting application.",
                        Toast.LENGTH_LONG).show();
                SharedData.quitpin = true;
                finish();
            } else {
                mDB.UpdateConfigData();
                showDialog(8 + SharedData.msPINRetry);
                Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT)
                        .show();
            }
        }
        mDB.UpdateConfigData();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Database mDB;
        Dialog dialog = null;
        String title = "SECURITY";
        if (id == 8 || id == 9 || id == 10 || id == 11 || id == 12) {
            title = "INVALID PIN - TRY AGAIN";
        }
        // Ids 7 to 12 build the non-cancellable single-PIN dialog, with the retry title for 8 to
        // 12 and the second PIN field and its label hidden. Any other id only updates config data
        // and returns null.
        if (id == 7 || (id >= 8 && id <= 12)) {
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(
                    R.layout.alert_dialog_text_entry, null);
            final EditText pin = (EditText) textEntryView
                    .findViewById(R.id.pin);

            final EditText pin2 = (EditText) textEntryView
                    .findViewById(R.id.pin2);
            pin2.setVisibility(View.GONE);

            final TextView pin2txt = (TextView) textEntryView
                    .findViewById(R.id.pin2txt);
            pin2txt.setVisibility(View.GONE);

            dialog = new AlertDialog.Builder(this).setIcon(
                    R.drawable.alert_dialog_icon).setTitle(title).setView(
                    textEntryView).setCancelable(false).setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                            String ans = String.valueOf(pin.getText());
                            // Clearing before the check matters because showDialog reuses the
                            // dialog created for an id.
                            pin.setText("");
                            /* Check if this PIN is valid */

                            checkPIN(ans);

                        }
                    }).setNegativeButton("QUIT",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // QUIT ends this screen now; Completion also checks quitpin first in
                            // onResume and finishes when it next resumes.
                            SharedData.quitpin = true;
                            Toast.makeText(mContext,
                                    "PIN entry has been cancelled",
                                    Toast.LENGTH_LONG).show();
                            SharedData.quitpin = true;
                            finish();
                        }
                    }).create();
        } else {
            mDB = Database.GetDatabase(this);
            mDB.UpdateConfigData();
        }
        return dialog;
    }

}

/*
 * Captures a handwritten signature, uploads it for the transaction named by the static CTROUTD,
 * and re-locks the screen behind a PIN after a timeout. Strokes drawn on the inner MyView are
 * committed to a bitmap. Submit saves that bitmap as a PNG, Base64-encodes it through a temporary
 * file and hands the text to SignatureQueryThread. The thread posts XML to SharedData.msServerURL
 * and reports back through mHandler on the UI thread. Separately, onPause stamps the time in
 * SharedData, onResume compares it with the PIN grace period, and onCreateDialog with checkPIN
 * runs the PIN prompt and its retry countdown.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;

import solralio.payware.data.SharedData;
import solralio.payware.data.SignatureResponseData;

import xml.XMLFactory;
import xml.XMLResponseParser;
import xml.XMLSignatureResponseDataParser;

public class Signature extends BaseActivity {
	/**
	 * Static, so it has to be set before Submit is pressed; the thread copies it, and the success
	 * branch of mHandler reads it again to mark the transaction as signed.
	 */
	public static String CTROUTD;
	private Button  btnSubmitImage;
    /**
     * Message what codes that SignatureQueryThread sends to mHandler.
     */
    private final int SEARCH_OK = 1;
    private final int SEARCH_ERROR = 2;
    /**
     * Set by MyView.touch_up and cleared by MyView.ResetCanvas; Submit refuses to upload while it
     * is false.
     */
    private boolean hasSignature = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener(){


			public void onClick(View v)
			{
				finish();
			}
		});
		// Declared final so the Clear and Submit listeners can reach it; it fills llSignature.
		final MyView paintView = new MyView(this);
		paintView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		LinearLayout llSignature = (LinearLayout)findViewById(R.id.llSignature);
        llSignature.addView(paintView);

		Button btnClear = (Button)findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new OnClickListener(){

			public void onClick(View v)
			{
				paintView.ResetCanvas();
			}
		});

		btnSubmitImage = (Button)findViewById(R.id.btnSubmitImage);
		btnSubmitImage.setOnClickListener(new OnClickListener(){

			public void onClick(View v)
			{
				if(!hasSignature)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Signature.this);
	            	builder.setTitle("PAYware Mobile");
	            	builder.setMessage("Please provide a signature to proceed.");
	            	builder.setNegativeButton("OK",null);
	            	builder.show();
				}
				else
				{
					// The PNG and its Base64 text both go to a temp folder in the app cache, which
					// mkdirs creates on first use.
					File signatureDir = new File(Signature.this.getCacheDir(), "temp");
					File signatureFile = new File(signatureDir, "signature.png");
					File convertedFile = new File(signatureDir, "converted.txt");


					signatureDir.mkdirs();

					boolean result = paintView.SaveToFile(signatureFile.getAbsolutePath());

					if(result)
					{
						try
						{
							// Disabled before the upload starts so a second tap cannot send the
							// signature twice; mHandler keeps it disabled after any reply.
							btnSubmitImage.setEnabled(false);
							FileOutputStream out = new FileOutputStream(convertedFile);
							InputStream inputStream = new FileInputStream(signatureFile);

							// Streams the PNG bytes as Base64 text into converted.txt, which is
							// then read back whole as the request payload.
							it.sauronsoftware.base64.Base64.encode(inputStream,out); //Temporary File
							out.close();
							inputStream.close();

							String signatureData = Utils.ReadFileAsString(convertedFile.getAbsolutePath());
							showWait("Please Wait: Submitting Transaction...");
							// The network call runs off the UI thread; the wait indicator stays up
							// until the thread or mHandler hides it.
							new SignatureQueryThread(CTROUTD, signatureData).start();
						}
						catch(Exception e)
						{
							e.printStackTrace();
							Toast.makeText(Signature.this, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
	}

	public int getLayoutXML()
	{
		return R.layout.signature;
	}


	/**
	 * Drawing surface: the stroke in progress lives in mPath and is shown over mBitmap, which
	 * holds every finished stroke and is what SaveToFile writes.
	 */
	public class MyView extends View
	{
	    private Bitmap  mBitmap;
	    private Canvas  mCanvas;
	    private Path    mPath = new Path();
	    private Paint   mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	    private Paint mPaint = new Paint();
	    private int mWidth;
	    private int mHeight;
	    private float mX, mY;
	    /**
	     * Minimum movement in pixels, along x or y, before a move event extends the stroke;
	     * smaller jitter is ignored.
	     */
	    private static final float TOUCH_TOLERANCE = 4;
	    private static final float MINP = 0.25f;
        private static final float MAXP = 0.75f;

        public MyView(Context c)
        {
            super(c);
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(0xFF000000);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(2);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mWidth = w;
            mHeight = h;
            // Any size change discards the drawing: a blank bitmap of the new size replaces the
            // old one, and hasSignature goes back to false.
            ResetCanvas();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0x00000000);

            // Finished strokes are drawn first, then the stroke still under the finger on top.
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);
        }

        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);

            mX = x;
            mY = y;
        }
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);

            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
            {
                // Curves toward the midpoint, using the previous point as control, for a smooth
                // line; for example, from (10,10) to (20,14) dx is 10, so quadTo(10,10,15,12) is
                // added and (20,14) becomes the new start.
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        /**
         * Ends the stroke at the last accepted point, stamps it into the bitmap and empties mPath;
         * a tap with no movement still counts as a signature.
         */
        private void touch_up() {
            mPath.lineTo(mX, mY);
            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
            hasSignature = true; //Set Signature to True
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
        	  float x = event.getX();
              float y = event.getY();

              switch (event.getAction()) {
                  case MotionEvent.ACTION_DOWN:
                      touch_start(x, y);
                      invalidate();
                      break;
                  case MotionEvent.ACTION_MOVE:
                      touch_move(x, y);
                      invalidate();
                      break;
                  case MotionEvent.ACTION_UP:
                      touch_up();
                      invalidate();
                      break;
              }
              // Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
              return true;
        }

        /**
         * Writes the bitmap as a PNG to fileName and returns true, or shows the error as a toast
         * and returns false.
         */
        public boolean SaveToFile(String fileName)
        {
        	try
        	{
        		FileOutputStream out = new FileOutputStream(fileName);
            	mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
            	out.close();
            	return true;
        	}
        	catch (FileNotFoundException e)
        	{
        		Toast.makeText(Signature.this.mContext, e.getMessage(), Toast.LENGTH_LONG).show();
        	}
        	catch (IOException e)
        	{
        		Toast.makeText(Signature.this.mContext, e.getMessage(), Toast.LENGTH_LONG).show();
        	}

    		return false;
        }

        public void ResetCanvas()
        {
        	hasSignature = false;
        	//If exists --> must be cleared and itemized to save memory
        	if(mBitmap != null)
        	{
        		// Recycling frees the old pixels right away instead of waiting for garbage
        		// collection.
        		mBitmap.recycle();
        		mBitmap = null;
        	}

        	// Bitmap.createBitmap rejects a zero width or height, so this needs onSizeChanged to
        	// have run with a real size first.
        	mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            invalidate();
        }
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// finish() does not end this method, so the grace-period branch below checks quitpin again
		// before prompting.
		if(SharedData.quitpin)
			finish();

		if(SharedData.currentClass!= null)
		{
			// Applies only when currentClass was last set to "sig", as onPause here does.
			if(SharedData.currentClass.equals("sig"))
			{
				long ct = System.currentTimeMillis();
				// Grace is in minutes: with a grace of 5 and a pause at 1,000,000 ms, nt is
				// 1,000,000 + 5*60*1000 = 1,300,000, so a resume at or after that time forces the
				// PIN prompt.
				long nt = SharedData.currentSleepTime + ( Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60 * 1000 ) ;

				if(ct >= nt)
				{
					if (!SharedData.quitpin)
					{
						SharedData.hasPIN = false;
		        		// The card data is cleared unless msCurrClientData.mId is 2.
		        		if(SharedData.msCurrClientData.mId != 2)
		        			SharedData.ClearCard();

						// Dialog 7 is the plain PIN prompt titled SECURITY.
						showDialog(7);
					}
				}
				else
				{
					SharedData.hasPIN = true;
				}
			}
		}
	}
	@Override
	protected void onPause() {
		//Set the time when it goes to background
		SharedData.currentSleepTime = System.currentTimeMillis();
		// Marks this screen as the one that went to the background, which onResume tests before
		// applying the grace period.
		SharedData.currentClass = "sig";
		super.onPause();
	}
	protected void checkPIN(String ans)
	{
		Database mDB = Database.GetDatabase(this);

		if(SharedData.msPIN.equals(ans))
		{
			// A correct PIN restores the full retry count and unlocks.
			SharedData.msPINRetry = Settings.PIN_RETRY; //retry counter reset
			SharedData.hasPIN = true; //reset the lock!
		}

		else
		{
			SharedData.msPINRetry--;
			// At zero the stored PIN is wiped and quitpin is set, which onResume also checks.
			if(SharedData.msPINRetry == 0)
			{
				mDB.ResetPIN();
				Toast.makeText(mContext, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
				SharedData.quitpin = true;
				finish();
			}
			else
			{
				mDB.UpdateConfigData();
				// showDialog builds each id's dialog once and reuses it, so the retry count plus 8
				// gives a separate dialog per remaining count: 3 left opens id 11 and 1 left opens
				// id 9, both inside the 8 to 12 range that onCreateDialog handles.
				showDialog(SharedData.msPINRetry + 8);
				Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
			}
		}

		//Update pin retry counter or reset to default
		mDB.UpdateConfigData();

	}
	/**
	 * Ids 7 through 12 build the same PIN prompt, and 8 through 12 carry the retry title; any
	 * other id saves configuration and returns null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		final Dialog alertDialog;

		String title = "SECURITY";

		if(id == 7 + 1  || id == 7 + 2 || id == 7 + 3  || id == 7 + 4 || id == 7 + 5 )	title = "INVALID PIN - TRY AGAIN";

		if (id == 7 || id == 7 + 1 || id == 7 + 2 || id == 7 + 3 || id == 7 + 4 || id == 7 + 5)
		{
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
			final EditText pin = (EditText)textEntryView.findViewById(R.id.pin);
			final EditText pin2 = (EditText)textEntryView.findViewById(R.id.pin2);
			// The second PIN field and its label are hidden, leaving one entry box.
			pin2.setVisibility(View.GONE);
			TextView pin2txt = (TextView)textEntryView.findViewById(R.id.pin2txt);
			pin2txt.setVisibility(View.GONE);

			alertDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(title)
				.setView(textEntryView)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String ans = String.valueOf(pin.getText());
						// The field is cleared before the check because the same dialog object is
						// shown again for this id, and old digits would otherwise remain.
						pin.setText("");
						checkPIN(ans);
					}
				})
				.setNegativeButton("QUIT", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// QUIT sets quitpin so that screens checking it in onResume close as well.
						SharedData.quitpin = true;
						Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
						SharedData.quitpin = true;
						finish();
					}
				})

				.create();
		}
		else
		{
			Database mDB = Database.GetDatabase(this);
			mDB.UpdateConfigData();
			alertDialog = null;
		}
		return alertDialog;
	}

	class SignatureQueryThread extends Thread {
		/**
		 * This thread's own copy of the transaction id, taken at construction; it shadows the
		 * outer static.
		 */
		private String CTROUTD;
		private String mSignatureData;

		//Constructor
		public SignatureQueryThread(String ctroutd, String signatureData)
		{
			CTROUTD = ctroutd;
			mSignatureData = signatureData;
		}

		public void run()
		{
            String requestXml = XMLFactory.GetSignatureQueryXML(CTROUTD, mSignatureData);
            try
            {
                // A null InputSource is treated as a network failure.
                InputSource is = HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, requestXml);

                if(is == null)
                {
                	hideWait();
                	mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
                }
                else
                {
	                XMLSignatureResponseDataParser xmlPmpDataParser = new XMLSignatureResponseDataParser();
	                XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser);
	                xmlParser.Parse(is);
	                hideWait();

	                //Response being proper or improper means response is valid XML. Note that test of a valid response will also require RESULT_CODE & RESPONSE_TEXT to be valid
	                if (xmlPmpDataParser.IsSuccessResponse())
	                {
	                	SignatureResponseData signatureResponseData = xmlPmpDataParser.GetSignatureResponseData();

	                	if(signatureResponseData.RESULT_CODE.equals("-1")) // successful response -- RESULT_CODE -1 is the only valid response. Signature Save successful
	                		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, signatureResponseData.RESPONSE_TEXT));
	                 	else
	                		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, signatureResponseData.RESPONSE_TEXT));
	                }
	                else
	                	mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
                }

            }
            catch (Exception e)
            {
            	e.printStackTrace();
                // Any exception reaches the user as its message in the error dialog.
                mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, e.getMessage()));
            }
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views; the worker thread only posts messages to it.
	 */
	private Handler mHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		hideWait();
    		// The button stays disabled after any reply, since both outcomes end in a dialog whose
    		// OK finishes the activity.
    		btnSubmitImage.setEnabled(false);
    		switch(msg.what) {
				case SEARCH_OK:
					// On success the signature is recorded for CTROUTD in the database, and
					// SharedData.signature is flagged before the message dialog.
					Database.GetDatabase(mContext).UpdateSignature(CTROUTD);
					SharedData.signature = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(Signature.this);
	            	builder.setTitle("PAYware Mobile");
	            	builder.setMessage((String)msg.obj);
        			builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which)
						{
							finish();
						}
					});
	            	builder.show();
					break;
				case SEARCH_ERROR:
					AlertDialog.Builder builder2 = new AlertDialog.Builder(Signature.this);
	            	builder2.setTitle("PAYware Mobile");
	            	builder2.setMessage((String)msg.obj);
	            	builder2.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which)
						{
							finish();
						}
					});
	            	builder2.show();
					break;
    		}
    	}
    };
}

/*
 * Runs the customer's payment confirmation screen: it reads the amount, scanned code, pay level,
 * survey id, token and user name from the launching Intent, takes a password and a good/bad
 * rating, and posts them in one JSON request. The pay button starts a background thread that sends
 * the request and hands the raw reply to Myhandler, which runs on the UI thread. There it
 * re-enables or keeps disabling the button, shows a success dialog, and plays a sound. The back
 * button and the success dialog both return to CameraTestActivity and pass bUserName along.
 */
package com.elvera.xiche;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvera.bean.BusinessUser;
import com.elvera.client.HttpClient;
import com.elvera.utils.ParseJson;
import com.elvera.utils.ToastUtil;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class ConfirmPay extends RoboActivity implements View.OnClickListener,View.OnTouchListener{
	@InjectView(R.id.text)
	TextView text; 
	@InjectView(R.id.amount)
	TextView amount; 
	@InjectView(R.id.amountpassword)
	EditText amountPassword; 
	@InjectView(R.id.payButton)
	Button payButton;
	@InjectView(R.id.backButton)
	Button backButton;	
	@InjectView(R.id.goodComm)
	Button goodComm;
	@InjectView(R.id.badComm)
	Button badComm;
	
	/**
	 * Created from R.raw.tada in initView and started only after a reply with code 0.
	 */
	private MediaPlayer player;
	/**
	 * Built in initView, which onCreate calls on the main thread, so handleMessage runs on the UI
	 * thread where touching views is allowed.
	 */
	private Myhandler handler;
	public String cashAmount = null;
	public String carCode = null;
	public String bUserName = null;
	private BusinessUser user;
	public String payLevel1234 = null;
	/**
	 * Starts at "2", the same value a tap on goodComm sets, so a payment sent without any rating
	 * tap carries the good option.
	 */
	public String optionIdSel = "2";//评价
	/**
	 * Spliced into the JSON without quotes, so it must already be a valid JSON value.
	 */
	public String surveyId=null;//评价ID
	public String token=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_confirm);
		badComm.setOnTouchListener(this);
		goodComm.setOnTouchListener(this);
		payButton.setOnClickListener(this);
		backButton.setOnTouchListener(this);
		initView();
	}
	private void initView() {
		handler = new Myhandler();
		user = (BusinessUser) getApplicationContext();
		
		text.setText("顾客确认完成支付");
		amountPassword.requestFocus();
		player = MediaPlayer.create(this, R.raw.tada);
		cashAmount = getIntent().getStringExtra("cashAmount");
		payLevel1234 = getIntent().getStringExtra("payLevel1234");
		surveyId = getIntent().getStringExtra("surveyId");
		carCode = getIntent().getStringExtra("carCode");
		bUserName = getIntent().getStringExtra("bUserName");
		amount.setText("本次消费："+cashAmount);
		//自动显示键盘
		token = getIntent().getStringExtra("token");
		// The toggle runs on a Timer thread 200 ms after initView and shows the keyboard for the
		// password field focused above.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
		public void run() {
		 InputMethodManager inputManager =
		 (InputMethodManager) ConfirmPay.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		 inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
		 }
		},200);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.payButton:
			// Blocks repeat taps while the request is in flight; Myhandler decides whether it
			// becomes clickable again.
			payButton.setClickable(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Obtained from handler so sendToTarget delivers it there; arg1 4 marks a
					// reply and -1 marks any exception, including one thrown while building the
					// parameters.
					Message msg = handler.obtainMessage();
					try {
						System.out.println("cashAmount:"+cashAmount);
						String action = getResources().getString(R.string.action_bizzDeposit2);
						// Only the scanned code and the password go through JSONObject.quote. surveyId
						// is written without quotes and optionIdSel inside brackets, so both must already
						// be JSON literals. For example, optionIdSel "2" gives "optionIdSel":[2].
						String param="{\"sid\":\""+user.getSid()+"\",\"qrCode\":"+JSONObject.quote(carCode)+",\"userPwd\":"+JSONObject.quote(amountPassword.getText().toString().trim())+",\"payLevel1234\":\""+payLevel1234+"\",\"cashAmount\":\""+cashAmount+"\",\"surveyId\":"+surveyId+",\"optionIdSel\":["+optionIdSel+"],\"token\":\""+token+"\"}";
						String json = HttpClient.sendPOSTRequestForInputStream(action,param);
						msg.arg1 = 4;
						msg.obj = json;
						msg.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = -1;
						msg.sendToTarget();
					}
				}
			}).start();
			break;
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.backButton:
			// Navigation fires on ACTION_DOWN, so this activity finishes before the matching
			// ACTION_UP restores the normal background.
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				v.setBackgroundResource(R.drawable.backhover);
				Intent intent = new Intent(ConfirmPay.this,CameraTestActivity.class);
				intent.putExtra("bUserName", getIntent().getStringExtra("bUserName"));
				startActivity(intent);
				finish();
			}else if(event.getAction()==MotionEvent.ACTION_UP){
				v.setBackgroundResource(R.drawable.back);
			}
			break;
		case R.id.goodComm:
			goodComm.setBackgroundResource(R.drawable.goodhover);
			badComm.setBackgroundResource(R.drawable.bad);
			// The rating is only stored here and is sent with the next pay request.
			optionIdSel = "2";
			break;
		case R.id.badComm:
			goodComm.setBackgroundResource(R.drawable.good);
			badComm.setBackgroundResource(R.drawable.badhover);			
			optionIdSel = "1";
			break;
		}
		// Returning false leaves the event unconsumed, so the views' default touch handling still
		// runs.
		return false;
	}
	class Myhandler extends Handler {
		public void handleMessage(Message msg) {
			String json = (String) msg.obj;
			switch (msg.arg1) {
			case -1:
				payButton.setClickable(true);
				ToastUtil.showMessage(ConfirmPay.this, "网络异常，请重试");
				break;
			case 4:
				// Ret[0] is an Integer result code and Ret[1] a message string; code 0 means the
				// payment went through.
				Object[] Ret = ParseJson.getDepositRet(json);
				int code = (Integer) Ret[0];
				// After a success the button stays unclickable, so the same payment cannot be sent
				// again; any other code re-enables it for a retry.
				payButton.setClickable(code != 0);
				if (code == 0) {
					AlertDialog.Builder dia = new AlertDialog.Builder(ConfirmPay.this);
					// Not cancelable, so the positive button is the only way out, and it leads
					// back to CameraTestActivity.
					dia.setCancelable(false);
					dia.setIcon(android.R.drawable.ic_dialog_info);
					dia.setTitle("支付成功");
					dia.setMessage("本次成功支付" + cashAmount + "元");
					dia.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent in = new Intent(ConfirmPay.this,
											CameraTestActivity.class);
									in.putExtra("bUserName", getIntent()
											.getStringExtra("bUserName"));
									startActivity(in);
									finish();
								}
							});
					dia.show();
					player.start();
				}
				// Runs for every code, so the server message is toasted on success as well as on
				// failure.
				ToastUtil.showMessage(ConfirmPay.this, (String) Ret[1]);
				break;
			}
		}
	}
}

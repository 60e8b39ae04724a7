/*
 * Main menu for a logged-in business user: it shows the user name from the intent and turns
 * touches on four buttons into navigation. Scan opens the camera screen at once. History and price
 * change each send a POST on a background thread. Each result comes back to Myhandler on the main
 * thread as a Message whose arg1 marks the outcome: 3 for history, 4 for price adjustment, -1 for
 * any failure. From there the order list opens, or payBean is filled and a password dialog leads
 * on to ModifyPrice.
 */
package com.elvera.xiche;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvera.bean.BusinessUser;
import com.elvera.bean.PayPageBean;
import com.elvera.client.HttpClient;
import com.elvera.utils.MD5;
import com.elvera.utils.ParseJson;
import com.elvera.utils.ThreadPoolFactory;
import com.elvera.utils.ToastUtil;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/**
 * 主要操作界面:包括扫描二维码,返回,历史查询和价格调整更改
 */
public class MainScreen extends RoboActivity  implements View.OnClickListener,View.OnTouchListener{
	
	@InjectView(R.id.scanRCode)
	Button scanRCode;
	@InjectView(R.id.priceChange)
	Button priceChange;
	@InjectView(R.id.history)
	Button history;
	@InjectView(R.id.backButton)
	Button backButton;
	@InjectView(R.id.text)
	TextView text;
	
	/**
	 * Filled by ParseJson.getPriceAdjust when a price-adjust reply arrives. The password dialog
	 * then reads from it the stored price-password hash, the three current prices and the price
	 * type.
	 */
	private PayPageBean payBean = new PayPageBean();
	/**
	 * Forwarded to OrderListScreen so it can reopen this screen with the same name. The scan path
	 * sends user.getName() instead.
	 */
	private String bUserName = null;
	private Dialog dialog;	
	/**
	 * Built in initView on the main thread, so it is tied to the main looper and the worker
	 * threads can post UI work to it.
	 */
	private Myhandler handler;
	
	private BusinessUser user;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		user = (BusinessUser)getApplicationContext();
		bUserName = getIntent().getStringExtra("bUserName");
		// RoboGuice fills the injected views when the content view is set, so they may be used
		// only after setContentView.
		text.setText(bUserName);
		initView();		
	}
	
	private void initView() {
		// Only touch listeners are registered, so the empty onClick is never reached for these
		// buttons.
		priceChange.setOnTouchListener(this);
		history.setOnTouchListener(this);
		scanRCode.setOnTouchListener(this);
		backButton.setOnTouchListener(this);
		handler = new Myhandler();
		user = (BusinessUser)getApplication();
		
	}	

	@Override
	public void onClick(View v) {
	}
	

	private void showModifyPricePasswordDialog() {
		final Dialog dialog = new Dialog(this,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_contentview);
		
		TextView messageTitle = (TextView) dialog.findViewById(R.id.cash);
		messageTitle.setText("请输入修改价格密码");
		
		final EditText password = (EditText) dialog.findViewById(R.id.password);
		password.setHint("请输入修改价格密码");
		
		Button pay = (Button) dialog.findViewById(R.id.pay);
		pay.setText("确 定");
		pay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The typed password plus the salt resource is hashed with MD5 at length 32 and
				// compared with the stored hash. On a mismatch the dialog stays open for another
				// try. On a match the prices and the price type go to ModifyPrice as extras, and
				// only then is the dialog dismissed.
				String SECURITY_SALT = getResources().getString(R.string.PASSWORD_SECURITY_SALT);
				if (password.getText().toString().equals("")) {
					ToastUtil.showMessage(MainScreen.this, "请输入改价密码");
				} else if (payBean != null && !MD5.Encryption(password.getText().toString()+SECURITY_SALT, 32).equals(payBean.getSuperPwd())) {
					ToastUtil.showMessage(MainScreen.this, "密码错误");
				} else if (payBean != null && MD5.Encryption(password.getText().toString()+SECURITY_SALT, 32).equals(payBean.getSuperPwd())) {
					Intent intent = new Intent(MainScreen.this, ModifyPrice.class);
					intent.putExtra("price1", payBean.getPrice1());
					intent.putExtra("price2", payBean.getPrice2());
					intent.putExtra("price3", payBean.getPrice3());
					intent.putExtra("priceType", payBean.getPriceType());
					startActivity(intent);
					dialog.dismiss();
				}	
			}
		});
		dialog.show();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Each button acts on ACTION_DOWN and shows its hover drawable, and ACTION_UP restores the
		// normal drawable. So a single press starts the action before the finger lifts.
		switch (v.getId()) {
		case R.id.scanRCode:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				v.setBackgroundResource(R.drawable.scanbuttonhover);
				Intent intent = new Intent(this, CameraTestActivity.class);
				intent.putExtra("bUserName", user.getName());
				startActivity(intent);
				finish();
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				v.setBackgroundResource(R.drawable.scanbutton);
			}
			
			break;
		case R.id.priceChange:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				v.setBackgroundResource(R.drawable.pricechangebuttonhover);
				// The price-adjust call runs on the shared thread pool. A reply is tagged 4 with
				// the raw JSON in obj; any exception is tagged -1 with obj left empty.
				ThreadPoolFactory.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						Message msg = handler.obtainMessage();
						String action = getResources().getString(R.string.action_bizzAdjust);
						// The request body is a JSON object that holds only the session id.
						String param = "{\"sid\":\""+ user.getSid()+"\"}";
						try {
							String json = HttpClient.sendPOSTRequestForInputStream(action, param);
							msg.arg1 = 4;
							msg.obj = json;
							msg.sendToTarget();
						} catch (Exception e) {
							e.printStackTrace();
							msg.arg1 = -1;
							msg.sendToTarget();
						}
					}
				});
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				v.setBackgroundResource(R.drawable.pricechangebutton);
			}

			break;
		case R.id.history:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				v.setBackgroundResource(R.drawable.settingbuttonhover);
				// The history request uses a fresh thread rather than the pool. Its reply is
				// tagged 3.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = handler.obtainMessage();
						try {
							String action = getResources().getString(R.string.action_orderlist);
							String param = "{\"sid\":\""+ user.getSid()+"\"}";
							String json = HttpClient.sendPOSTRequestForInputStream(action, param);
							msg.arg1 = 3;
							msg.obj = json;
							msg.sendToTarget();
						} catch (Exception e) {
							e.printStackTrace();
							msg.arg1 = -1;
							msg.sendToTarget();
						}
					}
				}).start();
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				v.setBackgroundResource(R.drawable.settingbutton);
			}
			break;
		case R.id.backButton:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				AlertDialog.Builder dialog= new AlertDialog.Builder(this);
				dialog.setTitle("确定退出？");
				// A null listener still closes the dialog on tap, so Cancel just returns to the
				// menu.
				dialog.setNegativeButton("取消", null);
				
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.show();
			}
			break;

		default:
			break;
		}
		// Returning false leaves the touch unconsumed, so the view's own default handling still
		// runs.
		return false;

	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This shows the same confirm dialog as the on-screen back button. Returning true consumes
		// the key, so super does not finish the activity before the user confirms.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			AlertDialog.Builder dialog= new AlertDialog.Builder(this);
			dialog.setTitle("确定退出？");
			dialog.setNegativeButton("取消", null);
			
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.show();
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	class Myhandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// For -1 messages obj is null, and that cast is harmless because no -1 branch reads
			// json.
			String json = (String) msg.obj;
			switch (msg.arg1) {
			case -1:
				ToastUtil.showMessage(MainScreen.this, "网络异常，请重试");
				break;
			case 3:
				// The raw order JSON is passed along unparsed, and OrderListScreen parses it. This
				// screen then finishes, which is why OrderListScreen starts a new MainScreen to go
				// back.
				Intent intent = new Intent(MainScreen.this, OrderListScreen.class);
				intent.putExtra("orderList", json);
				intent.putExtra("bUserName", bUserName);
				startActivity(intent);
				finish();
				break;
			case 4:
				ParseJson.getPriceAdjust(json, payBean);
				// A flag of 0 opens the password dialog. Any other value only shows a toast saying
				// an earlier price application is still awaiting a reply.
				if (payBean.getApplyPriceFlag() == 0) {
					showModifyPricePasswordDialog();
				} else {
					ToastUtil.showMessage(MainScreen.this, "您以提交过申请，请等待答复");
				}
				
				break;
			default:
				break;
			}
		}
	}
}

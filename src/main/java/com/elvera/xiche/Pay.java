/*
 * Shows the payment page for a scanned car-wash code: a worker thread posts the code from the
 * launching Intent, along with the session id, to the scan-info action, and Myhandler fills the
 * screen from the parsed reply on the main thread. Myhandler also receives tilt messages from the
 * accelerometer listener, and the arg1 value picks the case: 3 for a reply, -1 for a network
 * failure, and 1 or 2 for a tilt. The option dialog sets payLevel1234 and the cash field from the
 * reply's prices. The OK button forwards the chosen level, the amount, the token and the survey id
 * to ConfirmPay. The back button, the back key and every card-error reply return to
 * CameraTestActivity and close this page.
 */
package com.elvera.xiche;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvera.bean.BusinessUser;
import com.elvera.bean.PayPageBean;
import com.elvera.bean.Survey;
import com.elvera.client.HttpClient;
import com.elvera.utils.DialogUtils;
import com.elvera.utils.MD5;
import com.elvera.utils.ParseJson;
import com.elvera.utils.ToastUtil;

import org.json.JSONObject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class Pay extends RoboActivity implements OnClickListener,SensorEventListener {

	
	/**
	 * RoboGuice binds these views when setContentView runs, so they can only be used after that
	 * call in onCreate.
	 */
	@InjectView(R.id.back) Button back;
	@InjectView(R.id.text) TextView text;
	@InjectView(R.id.option) Button option;
	@InjectView(R.id.mobile) TextView mobile;
	@InjectView(R.id.cash) EditText cash;
	@InjectView(R.id.ok) Button confirm;
	@InjectView(R.id.remain) TextView remain;
	@InjectView(R.id.charge_list) TextView charge_list;
	private String carCode;
	private PayPageBean payBean;
	private Object[] ScanRet;
	private int optionIdSel;
	private int[] width;
	private Animation leftAnim,rightAnim;
	/**
	 * A value of 1 lets a tilt in that direction post a message. Each handled tilt clears its own
	 * flag and sets the opposite one, so repeated tilts the same way post nothing until the device
	 * tilts back.
	 */
	private int leftMoveEnd = 0, rightMoveEnd = 1;//向左或者向右滑动结束标识控制
	private ImageView image;
	private SensorManager sensorManager;
	private Sensor sensor;
	private float x,y,z;
	private Myhandler handler;
	private Dialog dialog;
	private Survey sur;
	private BusinessUser user;
	/**
	 * The values 1 to 3 are the fixed price tiers, and 4 is a custom price or card type 1. The
	 * default of 1 matches the price1 that is put into cash when the reply loads.
	 */
	private int payLevel1234 = 1;
	private double cashAmount = 0.0;
	/**
	 * This turns true only when the reply allows custom prices, and it gates the "other" button in
	 * the option dialog.
	 */
	private boolean enableCustomPrice = false;
	private MediaPlayer player;
	private String surveyId;
	private String token;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before initView, because initView touches the injected
		// views.
		setContentView(R.layout.pay);
		initView();
	}

	
	
	private void initView() {
		// The handler is created here on the main thread, so messages sent from the worker thread
		// and the sensor callback run where views may be changed.
		handler = new Myhandler();
		carCode = getIntent().getStringExtra("Code");
		user = (BusinessUser) getApplicationContext();
		// The first message handled, of any kind, dismisses this loading dialog.
		dialog = DialogUtils.buildLoadingDialog(this);
		dialog.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The message is obtained before the try, so the success and failure paths send
				// the same object with different arg1 values.
				Message msg = handler.obtainMessage();
				 String action = getResources().getString(R.string.action_scaninfo);
				 // The body is built by hand: carCode goes through JSONObject.quote, so its quotes
				 // and backslashes are escaped, while the sid is inserted as is.
				 String param = "{\"sid\":\""+user.getSid()+"\",\"qrCode\":"+JSONObject.quote(carCode)+"}";
				 try {
					String json = HttpClient.sendPOSTRequestForInputStream(action, param);
					msg.arg1=3;
					msg.obj = json;
					msg.sendToTarget();
				} catch (Exception e) {
					 e.printStackTrace();
					 msg.arg1=-1;
					 msg.sendToTarget();
				}
			}
		}).start();
		text.setText("支付");
		confirm.setOnClickListener(this);
		back.setOnClickListener(this);
		mobile.setText("");
		option.setOnClickListener(this);
		
		// MediaPlayer.create can return null, which is why onDestroy checks the player before
		// releasing it.
		player = MediaPlayer.create(this, R.raw.tada);
		// 传感器
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The listener stays registered for the whole life of the activity and is removed only in
		// onDestroy.
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}	

	@Override
	protected void onDestroy() {
		sensorManager.unregisterListener(this);
		if(player!=null) player.release();
		super.onDestroy();
	}

	
	//图片可移动区域
	private int[] screenWidth(WindowManager wm)
	{
    int width = wm.getDefaultDisplay().getWidth();
    int height = wm.getDefaultDisplay().getHeight();
    //获取状体栏的高度，android在Rect中提供了一个top值，就是状态栏的高度了。
    Rect rect = new Rect(); 
    Window window = getWindow();
    window.getDecorView().getWindowVisibleDisplayFrame(rect);  //获取放置Activity的View控制器，再调用getWindowVisibleDisplayFrame()方法获 取(rect)。
    int statusBarHeight = rect.top;
		return new int[]{width,height,statusBarHeight};
	}



	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			// The scanner page is rebuilt with bUserName passed along, and finish() keeps Pay out
			// of the back stack. onKeyDown and startCamera repeat this step.
			Intent intent = new Intent(this,CameraTestActivity.class);
			intent.putExtra("bUserName", getIntent().getStringExtra("bUserName"));
			startActivity(intent);
			finish();
			break;
		case R.id.ok:
			Intent intent2 = new Intent(this,ConfirmPay.class);
			intent2.putExtra("bUserName", getIntent().getStringExtra("bUserName"));
			intent2.putExtra("carCode",carCode);
			intent2.putExtra("payLevel1234", String.valueOf(payLevel1234));
			intent2.putExtra("surveyId", surveyId);
			// The amount is sent as the trimmed text of the field, not as cashAmount. Token and
			// surveyId stay null if the reply has not arrived or failed to parse.
			intent2.putExtra("cashAmount",cash.getText().toString().trim());
			intent2.putExtra("token", token);
			startActivity(intent2);
			finish();
			break;
		case R.id.option:
			showOptionDialog();
			break;
		}
		
	}
	
	/**
	 * This hashes the typed password plus the salt with MD5 at length 32 and compares the result
	 * with superPwd from the reply. On a match it opens ModifyPrice with the three tier prices. If
	 * payBean is null, non-empty input does nothing and the dialog stays open.
	 */
	private void showModifyPricePasswordDialog() {
		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_contentview);
		TextView cashText = (TextView) dialog.findViewById(R.id.cash);
		cashText.setText("请输入修改价格密码");
		final EditText password = (EditText) dialog.findViewById(R.id.password);
		password.setHint("请输入修改价格密码");
		Button pay = (Button) dialog.findViewById(R.id.pay);
		pay.setText("确 定");
		pay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String SECURITY_SALT = getResources().getString(R.string.PASSWORD_SECURITY_SALT);
				if(password.getText().toString().equals("")){
					ToastUtil.showMessage(Pay.this, "请输入改价密码");
				}else if(payBean!=null && !MD5.Encryption(password.getText().toString().concat(SECURITY_SALT), 32).equals(payBean.getSuperPwd())){
					ToastUtil.showMessage(Pay.this, "密码错误");
				}else if (payBean != null && MD5.Encryption(password.getText().toString().concat(SECURITY_SALT), 32).equals(payBean.getSuperPwd())){
					Intent intent = new Intent(Pay.this,ModifyPrice.class);
					intent.putExtra("price1", payBean.getPrice1());
					intent.putExtra("price2", payBean.getPrice2());
					intent.putExtra("price3", payBean.getPrice3());
					startActivity(intent);
					dialog.dismiss();
				}
			}

		
		});
		dialog.show();
	}
	
	private void showOptionDialog(){
		// Prices come from payBean, so the dialog cannot open before a successful reply.
		if(payBean==null) return;
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("请选择结算车型");
		dialog.show();
		// The content is set after show(), and the buttons are looked up from the dialog only
		// after that.
		dialog.setContentView(R.layout.option_dialog);
		Button standard = (Button) dialog.findViewById(R.id.standard);
		Button suv = (Button) dialog.findViewById(R.id.suv);
		Button seven = (Button) dialog.findViewById(R.id.seven);
		Button other = (Button) dialog.findViewById(R.id.other);
		standard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The price is turned into text by concatenation, and turning focus off makes the
				// field read-only for the fixed tiers.
				cash.setText(payBean.getPrice1()+"");
				option.setText(R.string.option1);
				cash.setFocusable(false);
				payLevel1234 = 1;
				cashAmount = 0.0;
			}
		});
		
		suv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				cash.setText(payBean.getPrice2()+"");
				option.setText(R.string.option2);
				cash.setFocusable(false);
				payLevel1234 = 2;
				cashAmount = 0.0;
			}
		});
		
		seven.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				cash.setText(payBean.getPrice3()+"");
				option.setText(R.string.option3);
				cash.setFocusable(false);
				payLevel1234 = 3;
				cashAmount = 0.0;
			}
		});
		other.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The custom path clears cash and makes it editable by touch. It does not reset
				// cashAmount. When custom prices are off, it shows the "experience card" toast and
				// the dialog stays open.
				if(enableCustomPrice){
					dialog.dismiss();
					option.setText(R.string.option4);
					cash.setText("");
					cash.setFocusableInTouchMode(true);
					payLevel1234 = 4;
				}else{
					ToastUtil.showMessage(Pay.this, "体验卡无法使用其他支付方式");
				}
				
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is consumed by returning true, after going to the scanner exactly like the back
		// button.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(this,CameraTestActivity.class);
			intent.putExtra("bUserName", getIntent().getStringExtra("bUserName"));
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For example, x=-5 and z=6 take the first branch and post arg1 1. Readings of x=5 and z=6
		// take the second branch and post 2. With z at 8 or more, neither branch runs.
		x = event.values[SensorManager.DATA_X];
		y = event.values[SensorManager.DATA_Y];
		z = event.values[SensorManager.DATA_Z];
		if(image!=null){
			if (z > 0 && z < 8 && x < -4) {
				if(rightMoveEnd==1){
					Message msg = handler.obtainMessage();
					msg.arg1 = 1;
					msg.sendToTarget();
					
				}
	
			} else if (x > 4 && z < 8) {
				if(leftMoveEnd==1){
					Message msg = handler.obtainMessage();
					msg.arg1 = 2;
					msg.sendToTarget();
				}
			}
		}
	}

	
	class Myhandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			// Tilt messages also dismiss the loading dialog.
			if(dialog!=null)
			   dialog.dismiss();
			switch(msg.arg1){
			// Tilting right selects the survey's second option id and tilting left selects the
			// first one, while the flags swap so only the opposite direction can fire next.
			case 1:
				//向右结束移动
				image.startAnimation(rightAnim);
				image.setVisibility(View.VISIBLE);
				rightMoveEnd = 0;
				leftMoveEnd = 1;
				System.out.println("向右滑动");
				if(sur!=null)
				optionIdSel = sur.getOption_id2();
				break;
			case 2:
				//向左移动结束
				image.startAnimation(leftAnim);
				image.setVisibility(View.VISIBLE); 
				rightMoveEnd = 1;
				leftMoveEnd = 0;
				if(sur!=null)
				optionIdSel = sur.getOption_id1();
				System.out.println("向左滑动");
				break;
			case 3:
				 // ScanRet[0] holds the result code as an Integer. On code 0, index 1 holds the
				 // PayPageBean and index 2 holds the Survey.
				 ScanRet = ParseJson.getScanInfo((String) msg.obj);
				 int ret = (Integer) ScanRet[0];
					switch(ret){
				 case 0:
				 // Any exception while filling the page is only printed, so the fields after the
				 // failing step keep their earlier values.
				 try 
				 {
		                 sur = (Survey) ScanRet[2];
		          
		        payBean = (PayPageBean) ScanRet[1];
		   
		          token = payBean.getToken();
		          mobile.setText(payBean.getMobile());
		          surveyId = String.valueOf(sur.getId());
		          remain.setText("卡内余额："+payBean.getCardBalance());
		          charge_list.setText(getResources().getString(R.string.curr_charge_list)+payBean.getPriceTypeName());
		    
		               // The plate-number array from the reply is copied into a String[] for the
		               // grid adapter.
		               String[] binds = new String[payBean.getPlateNumbers().length()];
		            for (int i = 0; i < binds.length; i++) 
		            {
		                  binds[i] = payBean.getPlateNumbers().getString(i);
		            }
		            ((GridView) findViewById(R.id.gridview)).setAdapter(new GridAdapter(Pay.this, binds));
		          cash.setText(payBean.getPrice1()+"");
		          if(payBean.isEnableCustomPrice())
		              enableCustomPrice = true;
		    
		               if(payBean!=null){
		                 // Card type 1 shows the option1 label but sets level 4, and it fills cash
		                 // with the card balance in place of price1.
		                 if(payBean.getCardType()==1){
		                    option.setText(R.string.option1);
		                    option.setClickable(true);
		                      payLevel1234 = 4;
		                              cash.setText(payBean.getCardBalance()+"");
		                 }
		               }
		          if(sur!=null)
		          optionIdSel = sur.getOption_id1();
		         } 
				 catch (Exception e) 
				 {
			            e.printStackTrace();
				 }
		             
		         break;
					// Each failure code shows its own message and then returns to the scanner. A
					// code not listed here leaves the page loaded but empty.
					case -10: //洗车卡不存在;
						ToastUtil.showMessage(Pay.this, "洗车卡不存在");
						startCamera();
						break;
					case -11: //洗车卡已过期;
						ToastUtil.showMessage(Pay.this, "洗车卡已过期");
						startCamera();
						break;
					case -12: //洗车卡已被冻结;
						ToastUtil.showMessage(Pay.this, "洗车卡已被冻结");
						startCamera();
						break;
					case -13: //洗车卡已被注销
						ToastUtil.showMessage(Pay.this, "洗车卡已被注销");
						startCamera();
						break;	
					case -14: //洗车卡已使用完;
						ToastUtil.showMessage(Pay.this, "洗车卡已使用完");
						startCamera();
						break;
					case -15: //洗车卡已退款处理
						ToastUtil.showMessage(Pay.this, "洗车卡已退款处理");
						startCamera();
						break;
					case -16: //洗车卡余额为0
						ToastUtil.showMessage(Pay.this, "洗车卡余额为0");
						startCamera();
						break;
					 case -17: //超出该卡每日使用次数;
		              ToastUtil.showMessage(Pay.this, "已超出该卡每日使用次数");
		              startCamera();
		              break;
					}
				break;
			// A network failure shows a toast and the page stays open, with no automatic retry.
			case -1:
				ToastUtil.showMessage(Pay.this, "网络异常，请重试");
				break;
			}
		}
	}
	/**
	 * This opens the scanner with bUserName passed along and closes this page.
	 */
	void startCamera() {
		Intent in=new Intent(Pay.this,CameraTestActivity.class);
	    in.putExtra("bUserName", getIntent().getStringExtra("bUserName"));
	    startActivity(in);
	    finish();
	}
	/**
	 * The adapter shows one plate number per grid cell, and its item id is the cell's position.
	 */
	class GridAdapter extends BaseAdapter{

		
		private Context context;
		private String[] args;
		private LayoutInflater inflater;
				
		public GridAdapter(Context context,String[] args){
			this.context=context;
			this.args=args;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return args.length;
		}

		@Override
		public Object getItem(int position) {
			return args[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when no recycled view is given. The holder stored in the
			// tag lets a reused row skip findViewById.
			if(convertView==null){
				holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.grid_item, null);
					holder.chepai = (TextView) convertView.findViewById(R.id.chepai);
					
					convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.chepai.setText(args[position]);
				
			return convertView;
		}
		
		class ViewHolder{
			private TextView chepai;
		}
	}

}

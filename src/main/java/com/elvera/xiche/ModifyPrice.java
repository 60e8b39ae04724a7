/*
 * Screen for applying to change three prices. Current values and the price type come in as intent
 * extras and are shown; on OK, check collects new values plus a reason and fills blank fields with
 * the current price. modifyPrice then shows a loading dialog and POSTs on a new thread. The worker
 * reads the newMinimumCharge fields that check wrote, so check must run first. MyHandler, on the
 * main thread, dismisses the dialog and toasts the result.
 */
package com.elvera.xiche;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvera.bean.BusinessUser;
import com.elvera.bean.PayPageBean;
import com.elvera.client.HttpClient;
import com.elvera.utils.DialogUtils;
import com.elvera.utils.ParseJson;
import com.elvera.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class ModifyPrice extends RoboActivity implements View.OnClickListener{
	
	@InjectView(R.id.back)
	Button back;
	@InjectView(R.id.ok)
	Button ok;
	@InjectView(R.id.stander)
	TextView stander;
	@InjectView(R.id.suv)
	TextView suv;
	@InjectView(R.id.seven)
	TextView seven;
	@InjectView(R.id.info)
	EditText info;
	@InjectView(R.id.text)
	TextView text;
	@InjectView(R.id.current_charge_modify_name)
	TextView current_charge_modify_name;
	@InjectView(R.id.modify_stander)
	EditText modify_stander;
	@InjectView(R.id.modify_suv)
	EditText modify_suv;
	@InjectView(R.id.modify_seven)
	EditText modify_seven;
    
	/**
	 * A local copy built from the intent extras, so this screen does not depend on MainScreen's
	 * bean.
	 */
	private PayPageBean payBean;
	private BusinessUser user;

	private Dialog dialog;	
	private String newMinimumCharge1;
	private String newMinimumCharge2;
	private String newMinimumCharge3;
	private MyHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_price);
		initView();
	}

	private void initView() {
		// Missing extras default to 0, so an empty intent shows 0.0 for every price.
		double price1 = getIntent().getDoubleExtra("price1", 0);
		double price2 = getIntent().getDoubleExtra("price2", 0);
		double price3 = getIntent().getDoubleExtra("price3", 0);
		int priceType = getIntent().getIntExtra("priceType", 0);
		
		payBean = new PayPageBean();
		payBean.setPrice1(price1);
		payBean.setPrice2(price2);
		payBean.setPrice3(price3);
		payBean.setPriceType(priceType);
		user = (BusinessUser)getApplicationContext();

		
		back.setOnClickListener(this);
		ok.setOnClickListener(this);
		text.setText("修改价格");
		
		// Doubles are joined to the unit as text, so a price of 25 shows as "25.0元".
		stander.setText(payBean.getPrice1()+"元");
		suv.setText(payBean.getPrice2()+"元");
		seven.setText(payBean.getPrice3()+"元");
		current_charge_modify_name.setText(this.getResources().getString(R.string.curr_charge_modify_name,payBean.getPriceTypeName()));
		handler = new MyHandler();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			check();
			break;

		default:
			break;
		}
	}

	private void check() {
		newMinimumCharge1 = modify_stander.getText().toString().trim();
		newMinimumCharge2 = modify_suv.getText().toString().trim();
		newMinimumCharge3 = modify_seven.getText().toString().trim();
		
		// When all three fields are blank, only a prompt appears and nothing is sent. The else-if
		// is the exact opposite, so any filled field reaches it. For example, if only the first
		// field holds "30", fields two and three become the current prices as text, such as
		// "20.0", and all three are sent.
		if (newMinimumCharge1.equals("") && newMinimumCharge2.equals("") && newMinimumCharge3.equals("")) {
			ToastUtil.showMessage(this, "请输入要修改的价格");
		} else if (!newMinimumCharge1.equals("") || !newMinimumCharge2.equals("") || !newMinimumCharge3.equals("")) {
			if(newMinimumCharge1.equals(""))
				newMinimumCharge1 = payBean.getPrice1()+"";
			if(newMinimumCharge2.equals(""))
				newMinimumCharge2 = payBean.getPrice2()+"";
			if(newMinimumCharge3.equals(""))
				newMinimumCharge3 = payBean.getPrice3()+"";
			modifyPrice();
		}	
	}

	
	private void modifyPrice() {
		// The loading dialog is built once and reused on later submits.
		if (dialog == null) {
			dialog = DialogUtils.buildLoadingDialog(this);
		}
		dialog.show();
		new Thread(new Runnable() {		
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				String action = getResources().getString(R.string.action_modifyprice);
				// user input is quoted so it cannot break the JSON body
				String param = "{\"sid\":\""+ user.getSid()+"\",\"newMinimumCharge1\":"+JSONObject.quote(newMinimumCharge1)+",\"newMinimumCharge2\":"+JSONObject.quote(newMinimumCharge2)+",\"newMinimumCharge3\":"+JSONObject.quote(newMinimumCharge3)+",\"applyReason\":"+JSONObject.quote(info.getText().toString().trim())+"}";
				try {
					String jsonStr = HttpClient.sendPOSTRequestForInputStream(action, param);
					msg.arg1 = 1;
					msg.obj = jsonStr;
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					msg.arg1 = -1;
					msg.sendToTarget();
				}
			}
		}).start();
	}
	
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed first for every message, so it also closes after a network
			// failure.
			if(dialog != null) dialog.dismiss();
			
			int errCode;
			switch (msg.arg1) {
			case -1:
				ToastUtil.showMessage(ModifyPrice.this, "网络错误，请重试");
				break;
			case 1:
				// An errCode of 0 means the application was accepted. An errCode of -2 shows the
				// server's own "info" text, and if that JSON cannot be parsed, the error is only
				// printed and no toast appears. Any other code gets a generic failure toast.
				errCode = ParseJson.getModifyPriceRet((String)msg.obj);
				if(errCode == 0){
					ToastUtil.showMessage(ModifyPrice.this, "申请调价成功，请等待审核");
				}else if(errCode == -2){
					try {
						JSONObject jo = new JSONObject(msg.obj.toString());
						ToastUtil.showMessage(ModifyPrice.this, jo.getString("info"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else
					ToastUtil.showMessage(ModifyPrice.this, "申请调价失败");
				break;
			default:
				break;
			}
		}
	}
	
}

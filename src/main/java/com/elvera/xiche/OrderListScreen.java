/*
 * Lists recent orders parsed from the JSON string that MainScreen passes in, using ListAdapter
 * with one row layout. The back button starts a fresh MainScreen carrying the user name and then
 * finishes, because MainScreen closed itself when it opened this screen.
 */
package com.elvera.xiche;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elvera.bean.OrderEntity;
import com.elvera.utils.ListAdapter;
import com.elvera.utils.ParseJson;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class OrderListScreen extends RoboActivity implements View.OnClickListener,View.OnTouchListener{

	@InjectView(R.id.backButton)
	Button backButton;
	@InjectView(R.id.text)
	TextView text;
	
	/**
	 * This starting one-element array is replaced in onCreate by the parsed result before anything
	 * reads it.
	 */
	OrderEntity[] orders = new OrderEntity[]{
			new OrderEntity("13000000000","12","2013-09-01 12:00:00"),
	};
	public String bUserName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String ordersStr = getIntent().getStringExtra("orderList");
		bUserName = getIntent().getStringExtra("bUserName");
		// The parsed array is checked for null below. On null no adapter is set and the list stays
		// empty.
		orders = ParseJson.getOrderInfo(ordersStr);
		setContentView(R.layout.order_list);

		if(orders != null){
			ListView listview = (ListView) findViewById(R.id.list_view);
			ListAdapter adapter = new ListAdapter(this,R.layout.list_view,orders);
			listview.setAdapter(adapter);
		}
		backButton.setOnTouchListener(this);
		text.setText("账单(最近10笔)");
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.backButton:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				v.setBackgroundResource(R.drawable.backhover);
				// A new MainScreen is started instead of simply finishing, since no earlier
				// MainScreen instance remains to return to.
				Intent intent = new Intent(OrderListScreen.this, MainScreen.class);
				intent.putExtra("bUserName", bUserName);
				startActivity(intent);
				finish();
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				v.setBackgroundResource(R.drawable.back);
			}			
			break;
		default:
			break;
		}
		// Returning false lets the touch continue to the view's default handling.
		return false;
	}
	
	
}

/*
 * Fills one row per OrderEntity from the layout passed to the constructor, writing the phone,
 * amount and date-time into the row's three TextViews.
 */
package com.elvera.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvera.bean.OrderEntity;
import com.elvera.xiche.R;

/**
 * Shows each order in the given row layout: phone, amount and date-time.
 */
public class ListAdapter extends ArrayAdapter<OrderEntity> {
	/**
	 * The row layout to inflate, kept because ArrayAdapter does not hand it back to getView.
	 */
	private int resource;

	public ListAdapter(Context context, int resource, OrderEntity[] orders) {
		super(context, resource, orders);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused as it is; a new row is inflated with attachToRoot false
			// because the list itself adds it to parent.
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		OrderEntity order = getItem(position);
		((TextView) convertView.findViewById(R.id.cellphone)).setText(order.getCellphone());
		((TextView) convertView.findViewById(R.id.cost)).setText(order.getCost());
		((TextView) convertView.findViewById(R.id.datetime)).setText(order.getDatetime());
		return convertView;
	}
}

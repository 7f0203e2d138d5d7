/*
 * Adapter that binds each CallBean of the list it was given to one inflated row, with one TextView
 * per field.
 */
package com.selveren;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralario.bean.CallBean;

import java.util.List;

/**
 * History rows: destination name, number, cost and duration of each CallBean.
 */
public class CallAdapter extends ArrayAdapter<CallBean> {

	private int resource;

	public CallAdapter(Context context, int resource, List<CallBean> calls) {
		super(context, resource, calls);
		// Kept because ArrayAdapter's own copy of the layout id is not visible here for inflation.
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows arrive as convertView and are rebound, not inflated again.
		if (convertView == null) {
			// attachToRoot false: the row takes its layout params from parent, but the ListView
			// adds it itself.
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		// Every field is set on each call, so a recycled row never keeps text from a previous
		// call.
		CallBean bean = getItem(position);
		((TextView) convertView.findViewById(R.id.txtName)).setText(bean.getDestinationName());
		((TextView) convertView.findViewById(R.id.txtNumber)).setText(bean.getNumber());
		((TextView) convertView.findViewById(R.id.txtCost)).setText(bean.getCost());
		((TextView) convertView.findViewById(R.id.txtDuration)).setText(bean.getDuration());
		return convertView;
	}
}

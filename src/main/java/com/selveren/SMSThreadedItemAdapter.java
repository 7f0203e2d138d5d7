/*
 * Shows a list of SMSBean messages as chat-style rows, each with the creation text above the
 * message body. The adapter reads the list it was given and changes that same list through add and
 * remove. It does not notify the view itself, so callers call notifyDataSetChanged afterwards.
 */
package com.selveren;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.db.SMSBean;

import java.util.List;

public class SMSThreadedItemAdapter extends BaseAdapter {

	protected List<SMSBean> _messages;

	protected LayoutInflater _inflater;

	public SMSThreadedItemAdapter(Context context,
			List<SMSBean> messages) {
		_inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_messages = messages;
	}

	@Override
	public int getCount() {
		return _messages.size();
	}

	@Override
	public Object getItem(int position) {
		return _messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids start at 1, so position 0 has id 1.
		return position + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.sms_thread_list_item,
					null);
		}
		TextView created = (TextView) convertView.findViewById(R.id.id);
		TextView message = (TextView) convertView.findViewById(R.id.item);
		
		// New layout params are built on every call because a recycled row would otherwise keep
		// the margins of the message it last showed.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		
		SMSBean localbean = (SMSBean) getItem(position);
		
		created.setText(localbean.created());
		message.setText(localbean.message());
		
		// inbound messages are indented from the left, outbound from the right
		if(localbean.inboundFlag()){
			// Gravity and margins are set in both branches, so a recycled row never keeps the
			// alignment of the other direction.
			llp.setMargins(90, 5, 5, 5);
			message.setGravity(Gravity.RIGHT);
		}else{
			llp.setMargins(5, 5, 90, 5);
			message.setGravity(Gravity.LEFT);
		}
		message.setLayoutParams(llp);

		return convertView;
	}
	
	public void remove(SMSBean localbean) {
		_messages.remove(localbean);
	}
	
	public void add(SMSBean localbean) {
		_messages.add(localbean);
	}
	
}

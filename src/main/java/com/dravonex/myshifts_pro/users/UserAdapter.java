/*
 * Binds a list of users to rows inflated from the given layout, showing each user's id in
 * parentheses, then Epon and Ono. getView reuses recycled rows and keeps their TextViews in a
 * holder stored as the row's tag, so findViewById runs only when a row is first inflated.
 */
package com.dravonex.myshifts_pro.users;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.models.myUser;

import java.util.ArrayList;

public class UserAdapter extends ArrayAdapter<myUser> {
	private final Context context;
	private final int layoutResourceId;
	private final ArrayList<myUser> data;

	static class UserHolder {
		TextView txtId;
		TextView txtEpon;
		TextView txtOno;
		int id;
	}

	public UserAdapter(Context context, int layoutResourceId,
                       ArrayList<myUser> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		UserHolder holder = null;

		if (row == null) {
			// The context passed to the constructor must be an Activity, since its inflater is
			// taken through this cast.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new UserHolder();

			holder.txtId = row.findViewById(R.id.txtId);
			holder.txtEpon = row.findViewById(R.id.txtEpon);
			holder.txtOno = row.findViewById(R.id.txtOno);

			row.setTag(holder);
		} else {
			holder = (UserHolder) row.getTag();
		}

		// A user with id 7 is shown as (7).
		holder.txtId.setText("("+String.valueOf(data.get(position).id)+")");
		holder.txtEpon.setText(data.get(position).Epon);
		holder.txtOno.setText(data.get(position).Ono);
		holder.id = data.get(position).id;
		return row;
	}

}

/*
 * Turns each VIP live tip into a list row that shows the tip text, plus a date and a time cut from
 * its timestamp, reusing a recycled row when the list supplies one.
 */
package com.zalriro.livebettinggoal.ui.vip_live_tips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalriro.livebettinggoal.R;

import java.util.ArrayList;

public class VipLiveTipsAdapter extends ArrayAdapter<VipLiveTipsViewModel> {

    public VipLiveTipsAdapter
            (Context context,
             int resource,
             ArrayList<VipLiveTipsViewModel> vipLiveTipsViewModels) {
        super(context, resource, vipLiveTipsViewModels);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        VipLiveTipsViewModel vipLiveTipsViewModel = getItem(position);
        // A row is inflated only when none is recycled; a reused row keeps its layout and just
        // gets new text.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.single_live_tip, parent, false);
        }
        TextView tip = convertView.findViewById(R.id.tip);
        TextView date = convertView.findViewById(R.id.date);
        TextView time = convertView.findViewById(R.id.time);

        tip.setText(vipLiveTipsViewModel.tip);
        // The timestamp is split by position. Characters 0 to 9 are the date and 11 to 15 are the
        // hours and minutes, so "YYYY-MM-DD HH:MM:SS" shows "YYYY-MM-DD" and "HH:MM". A string
        // shorter than 16 characters makes substring throw.
        date.setText(vipLiveTipsViewModel.timestamp.substring(0, 10));
        time.setText(vipLiveTipsViewModel.timestamp.substring(11, 16));
        return convertView;
    }
}

/*
 * Adapts the action bar spinner that picks a media source: a fixed local entry at the top, one row
 * per cloud account from the CloudAccountCenter, and a fixed add-cloud entry at the end. getView
 * builds the collapsed spinner label, whose title depends on photo or video mode, while
 * getDropDownView builds each list row. setAccounts replaces the account list and refreshes the
 * spinner.
 */
package com.teltario.mediapicker;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActionBarSpinnerAdapter extends BaseAdapter{	
	private LayoutInflater inflater;
	private Activity activity;
	private ArrayList<CloudAccountCenter.PickerAccount>accounts;
	private String title;
	
	
	public ActionBarSpinnerAdapter(Activity _activity, String Title){
		activity = _activity;
		title = Title;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The account center is given the context before the list is read from it.
		CloudAccountCenter.defaultChenter().setContext(activity);
		accounts = CloudAccountCenter.defaultChenter().getAccountList();
	}
	
	@Override
	public int getCount() {
		// Two extra rows surround the accounts: with two accounts the count is 4, positions 1 and
		// 2 map to accounts 0 and 1, and position 3 is add new.
		return accounts.size() + 2;
	}

	@Override
	public Object getItem(int position) {
        if (position == 0) {
            return "local";
        } else if (position == accounts.size() + 1) {
        	return "add new";
        } else {
            return "cloud";
        }
	}
	
	@Override
    public long getItemId(int position) {
        long typeId;
        if (position == 0) {
            typeId = ("local").hashCode();
        } else if (position == accounts.size() + 1) {
        	typeId = ("add new").hashCode();
        } else {
            CloudAccountCenter.PickerAccount account = accounts.get(position - 1);
            typeId = account.hashCode();
        }

        return typeId;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retval = convertView;
		// Reuses the recycled view when one is given and inflates a new one only otherwise.
		if(retval == null){
			retval = inflater.inflate(
                    R.layout.actionbar_spinner, null);
		}
		
		TextView mainTitleText = (TextView)retval.findViewById(R.id.label_spinner_title);
		
		if(Tool.getIsVideoshow()){
			mainTitleText.setText(activity.getResources().getString(R.string.select_videos));
		}
		else{
			mainTitleText.setText(activity.getResources().getString(R.string.select_photos));
		}
		
		TextView subTitleText = (TextView)retval.findViewById(R.id.label_spinner_subtitle);
		ImageView icon = (ImageView) retval.findViewById(R.id.spinner_icon);
		
		if(position == 0){
			if(Tool.getIsVideoshow()){
				subTitleText.setText(activity.getResources().getString(R.string.my_video));
			}
			else{
				subTitleText.setText(activity.getResources().getString(R.string.my_photo));
			}
			if(icon != null){
				icon.setImageResource(R.drawable.asus_ic_my_picture);
			}
		}
		else if(position == accounts.size()+1){
			subTitleText.setText(activity.getResources().getString(R.string.add_cloud_title));
			
			if(icon != null)
				icon.setImageResource(R.drawable.asus_w_microfilm_ic_cloud);
		}
		else{
			// Only Drive and Facebook accounts set a subtitle and icon here; Drive shows the
			// account name and Facebook a fixed label.
			CloudAccountCenter.PickerAccount account = accounts.get(position - 1);
			if(account.getCloudType() == FolderView.CloudType.Drive.value()){
				subTitleText.setText(account.getAccountName());
				if(icon != null){
					icon.setImageResource(R.drawable.drive_icon);
				}
			}
			else if(account.getCloudType() == FolderView.CloudType.Facebook.value()){
				subTitleText.setText("Facebook");
				if(icon != null){
				    icon.setImageResource(R.drawable.facebook_icon);
				}
			}
		}
		
		// In microfilm style the new marker is hidden once a spinner selection has been recorded
		// in preferences.
		if(Tool.getAppStyle(activity) ==  Tool.MICROFILM_STYLE){
			ImageView newicon = (ImageView)retval.findViewById(R.id.extra_new);
			if(!TextUtils.isEmpty(SharedPrefUtils.getSpinnerSelected(activity)) && newicon != null){
				newicon.setVisibility(View.INVISIBLE);
			}	
		}
		return retval;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Each row is inflated fresh rather than recycled, because rows use different layouts.
		View retval = null;
		
		if(position == 0){
			retval = inflater.inflate(
                    R.layout.actionbar_spinner_dropdown, null);
			TextView dropDownText = (TextView)retval.findViewById(R.id.label_spinner_dropdown);
			ImageView dropDownNew = (ImageView)retval.findViewById(R.id.label_dropdown_new);
			ImageView icon = (ImageView) retval.findViewById(R.id.dropdown_icon);
			
			if(Tool.getIsVideoshow()){
				dropDownText.setText(activity.getResources().getString(R.string.my_video));
			}
			else{
				dropDownText.setText(activity.getResources().getString(R.string.my_photo));
			}
			
		    icon.setImageResource(R.drawable.asus_ic_my_picture);
			
			if(dropDownNew != null){
				dropDownNew.setVisibility(View.INVISIBLE);
			}
		}
		else if(position == accounts.size()+1){
			retval = inflater.inflate(
                    R.layout.actionbar_spinner_dropdown, null);
			ImageView dropDownNew = (ImageView)retval.findViewById(R.id.label_dropdown_new);
			TextView dropDownText = (TextView)retval.findViewById(R.id.label_spinner_dropdown);
			ImageView icon = (ImageView) retval.findViewById(R.id.dropdown_icon);
			icon.setImageResource(R.drawable.asus_w_microfilm_ic_cloud);
			View line = (View) retval.findViewById(R.id.dropdown_line);
			
			dropDownText.setText(activity.getResources().getString(R.string.add_cloud_title));
			// The divider is hidden on the add-cloud row, which is the last one in the list.
			if(line != null){
				line.setVisibility(View.GONE);
			}
			// The new marker stays visible on this row until an add-cloud selection has been
			// stored.
			if(dropDownNew != null && !TextUtils.isEmpty(SharedPrefUtils.getAddCloudSelected(activity))){
				dropDownNew.setVisibility(View.INVISIBLE);
			}

		}
		else{
			CloudAccountCenter.PickerAccount account = accounts.get(position - 1);
			if(account.getCloudType() == FolderView.CloudType.Drive.value()){
				// Drive rows use the two-line layout to show the account name under the Drive
				// label.
				retval = inflater.inflate(
                        R.layout.actionbar_spinner_dropdown_twoline, null);
				TextView dropDownText = (TextView)retval.findViewById(R.id.label_spinner_dropdown);
				TextView dropDownSubtitle = (TextView)retval.findViewById(R.id.label_subtitle_spinner_dropdown);
				ImageView icon = (ImageView) retval.findViewById(R.id.dropdown_icon);
				
				icon.setImageResource(R.drawable.drive_icon);
				
				dropDownText.setText("Drive");
				dropDownSubtitle.setText(account.getAccountName());

			}
			else if(account.getCloudType() == FolderView.CloudType.Facebook.value()){
				retval = inflater.inflate(
                        R.layout.actionbar_spinner_dropdown, null);
				ImageView dropDownNew = (ImageView)retval.findViewById(R.id.label_dropdown_new);
				TextView dropDownText = (TextView)retval.findViewById(R.id.label_spinner_dropdown);
				ImageView icon = (ImageView) retval.findViewById(R.id.dropdown_icon);
				icon.setImageResource(R.drawable.facebook_icon);
				dropDownText.setText("Facebook");
				if(dropDownNew != null){
					dropDownNew.setVisibility(View.INVISIBLE);
				}
			}
		}
			
		return retval;
	}
	
	/**
	 * Replaces the list reference without copying it and redraws the spinner.
	 */
	public void setAccounts(ArrayList<CloudAccountCenter.PickerAccount> _accounts){	
		accounts = _accounts;
		notifyDataSetChanged();
	}
}

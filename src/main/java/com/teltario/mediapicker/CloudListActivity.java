/*
 * Screen for choosing a cloud service to add: Drive is always the first row, and Facebook is the
 * second row only while no Facebook account is saved in CloudAccountCenter. Choosing Drive opens
 * the Google account chooser limited to accounts not yet added, records the chosen name and
 * returns the Drive cloud type. Choosing Facebook returns the Facebook cloud type at once, and the
 * caller reads the type from the selected_cloud_service extra. On each resume it checks
 * permissions and re-syncs saved accounts, rebuilding the rows when the account count changed.
 * Permission results set a flag that recreates the activity once the window has focus again.
 */
package com.teltario.mediapicker;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.ArrayList;
import java.util.List;

public class CloudListActivity extends Activity {

	CloudItemAdapter adapter;
	ListView listView;
	/**
	 * Set by the CloudItemAdapter constructor, which onCreate runs, so it is non-null by the time
	 * onResume reads it.
	 */
	Context mContext;
    private GoogleAccountCredential mCredential;
    /**
     * Set from permission results; onWindowFocusChanged recreates the activity when this is true
     * and the window has focus.
     */
    private boolean mNeedRecreate = false;

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        switch (requestCode){
            case 800:
                if(resultCode == RESULT_OK){
                    // The chosen name is saved through Tool and, when a credential exists, set on
                    // it before Drive is returned; a null name leaves the activity open.
                    String accountName = data.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME);
                    if(accountName != null){
                        Tool.saveUserAccount(this, accountName);
                        if(mCredential != null){
                            mCredential.setSelectedAccountName(accountName);
                        }

                        Intent intent = new Intent();
                        Bundle extraBundle = new Bundle();
                        extraBundle.putInt("selected_cloud_service", FolderView.CloudType.Drive.value());
                        intent.putExtras(extraBundle);

                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }else {
                    // Cancelling the chooser leaves this screen as if Back was pressed.
                    onBackPressed();
                }
                break;
            case 52314:
                // Once a recreate is pending, later results cannot clear it.
                if (!mNeedRecreate) {
                    mNeedRecreate = PermissionCheck.PermissionCheckOnResult(this);
                }
                break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cloud_list);
        getActionBar().setTitle( Html.fromHtml("<font color='" +getResources().getColor(R.color.main_text)+"'>"+
                getResources().getText(R.string.add_cloud_title)+"</font>"));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);

        setTitle(R.string.select_photos);
        this.updateStatusBar();

		this.listView = (ListView)this.findViewById(R.id.cloud_list);
		ArrayList<String>  items = new ArrayList<String>();
		items.add("Drive");
        // The account center needs a context before getFBIndex can see saved accounts; its cache
        // loads here if it is empty.
        CloudAccountCenter.defaultChenter().setContext(this);
        // Row order matters: the click handler treats position 0 as Drive and position 1 as
        // Facebook.
        if (CloudAccountCenter.defaultChenter().getFBIndex() == -1) {
            // There is no Facebook in Picker account
            items.add("Facebook");
        }
		adapter = new CloudItemAdapter(this, R.layout.cloud_service_item, items);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this.onItemClickListener);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumedEvent = false;
		
		if(item.getItemId() == android.R.id.home) {			
			this.onBackPressed();
			consumedEvent = true;
		}
		else {
			consumedEvent = super.onOptionsItemSelected(item);
		}
		
		return consumedEvent;
	}

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent data = new Intent();
            Bundle extraBundle = new Bundle();

            if (position == 0) {

                // Builds a credential with full Drive and app-data scopes and leaves out accounts
                // already added, so the chooser offers only new Google accounts.
                try {
                    ArrayList<String> apiScope = new ArrayList<String>();
                    apiScope.add("https://www.googleapis.com/auth/drive");
                    apiScope.add("https://www.googleapis.com/auth/drive.appdata");
                    mCredential = GoogleAccountCredential.usingOAuth2(CloudListActivity.this, apiScope);
                    ArrayList<Account> allowableAccounts = new ArrayList<Account>();
                    Account[] found = mCredential.getAllAccounts();
                    for(Account account : found){
                        if(!CloudAccountCenter.defaultChenter().isGoogleAccountInList(account.name)){
                            allowableAccounts.add(account);
                        }
                    }
                    // Passing true shows the chooser even when only one account is allowed; the
                    // answer arrives in onActivityResult with request 800.
                    Intent intent = AccountPicker.newChooseAccountIntent(
                            null, allowableAccounts, new String[]{"com.google"}, true, null, null, null, null);
                    startActivityForResult(intent, 800);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else if (position == 1) {
                extraBundle.putInt("selected_cloud_service", FolderView.CloudType.Facebook.value());
                data.putExtras(extraBundle);

                CloudListActivity.this.setResult(RESULT_OK, data);
                CloudListActivity.this.finish();
            }
        }
    };

	@Override
	protected void onResume() {
		super.onResume();
        // Runtime permissions exist only from API 23 on.
        if(Build.VERSION.SDK_INT >= 23) {
            StoragePermissionCheck(this);
        }

        // Account syncing is skipped when Tool.isCNSku reports true.
        if(!Tool.isCNSku(mContext)){
            CloudAccountCenter.defaultChenter().setContext(this);
            int oldSize = CloudAccountCenter.defaultChenter().getAccountList().size();
            // syncAccounts drops saved accounts that were removed from the device and stores the
            // result. For example, two saved accounts with one Google account deleted give an old
            // size of 2 and a new size of 1.
            ArrayList<CloudAccountCenter.PickerAccount> availableAccounts = CloudAccountCenter.defaultChenter().syncAccounts();
            int newSize = availableAccounts.size();
            // Only a changed count rebuilds the rows, so when the Facebook entry is dropped its
            // row comes back.
            if (oldSize != newSize) {
                ArrayList<String> items = new ArrayList<String>();
                items.add("Drive");

                CloudAccountCenter.defaultChenter().setContext(this);
                if (CloudAccountCenter.defaultChenter().getFBIndex() == -1) {
                    // There is no Facebook in Picker account
                    items.add("Facebook");
                }

                adapter = new CloudItemAdapter(this, R.layout.cloud_service_item, items);
                if (listView != null)
                    listView.setAdapter(adapter);
            }
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("CloudListActivity", "onRequestPermissionsResult");
        if (Build.VERSION.SDK_INT >= 23) {
            switch (requestCode) {
                // Only request code 0 is handled here; other codes are ignored.
                case 0:
                    mNeedRecreate = PermissionCheck.CheckPermissionResult(this, permissions, grantResults);
                    break;
            }
        }
    }
    /**
     * When ShowAllRequestPermissions returns false, storage is checked first and contacts only
     * once storage is granted, so each call asks for at most one of the two.
     */
    private void StoragePermissionCheck(Activity _act) {
        if (!PermissionCheck.ShowAllRequestPermissions(_act)) {
            if (!PermissionCheck.HasStoragePermission(_act)) {
                Log.e("CloudListActivity", "Storage permission is deny");
                PermissionCheck.ShowStorageRequestPermissions(_act);
            } else {
                Log.d("CloudListActivity", "Storage permission is allow");
                if (!PermissionCheck.HasContactPermission(_act)) {
                    Log.e("CloudListActivity", "Contact permission is deny");
                    PermissionCheck.ShowContactRequestPermissions(_act);
                } else {
                    Log.d("CloudListActivity", "Contact permission is allow");
                }
            }
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Recreating waits for focus, so it happens once the activity is back in front.
        if (hasFocus&&mNeedRecreate) {
            recreate();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        updateStatusBar();
    }

    /**
     * From API 24 on, the activity is fullscreen on its own but shows the status bar in
     * multi-window mode; older versions are left as they are.
     */
    public void updateStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!isInMultiWindowMode())
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

	/**
	 * Draws each row from its service name: Facebook and Drive, matched ignoring case, each get
	 * their own label and icon.
	 */
	private class CloudItemAdapter extends ArrayAdapter<String> {

		private List<String> items;
		private int resource;

		public CloudItemAdapter(Context _context, int _resource, List<String> _items) {
			
			super(_context, _resource, _items);
			
			// Also fills the activity's mContext, which onResume relies on.
			mContext = _context;
			this.items = _items;
			this.resource = _resource;
		}
	      
		@Override
		public View getView(int _position, View _convertView, ViewGroup _parent) {
			
			String item = this.items.get(_position);
			LinearLayout itemView;
			
			// A new row is a LinearLayout wrapping the inflated item layout; a recycled row is
			// cast back to that LinearLayout.
			if (_convertView == null) {
			
		        itemView = new LinearLayout(this.getContext());
		        
				String service = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater li = (LayoutInflater)this.getContext().getSystemService(service);

				li.inflate(this.resource, itemView, true);
			}
			else {
				itemView = (LinearLayout)_convertView;
			}
			
			ImageView cloudIcon = (ImageView)itemView.findViewById(R.id.cloud_icon);
			TextView cloudName = (TextView)itemView.findViewById(R.id.cloud_name_label);
                    
            // A name matching neither service leaves a recycled row's label and icon as they were.
            if(item.equalsIgnoreCase("Facebook")) {
            	cloudName.setText(item);
            	cloudIcon.setImageResource(R.drawable.facebook_icon);
                           	
            }

            else if(item.equalsIgnoreCase("Drive")) {
            	cloudName.setText(item);
            	cloudIcon.setImageResource(R.drawable.drive_icon);
            }
            
            return itemView;
		}
	}
}

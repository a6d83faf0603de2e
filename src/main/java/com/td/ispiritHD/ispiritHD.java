/*
 * Login screen that restores saved credentials, checkbox states and up to three named server
 * addresses from the "login" SharedPreferences, then either logs in at once or waits for the login
 * button. onLoginClick checks the username and address, WriteConfig saves the form, and Login
 * sends USERNAME, PASSWORD and URL to oamain and finishes. The spinner listener, onLoginClick and
 * Login share StrAddress, AddressEntries and Shared. Addresses are edited in Popupwindow; a result
 * code of 1 rebuilds the spinner from preferences. An "error" extra of 1 shows a failed-login
 * alert and blocks auto-login, as does any RELOGIN extra.
 */
package com.td.ispiritHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ispiritHD extends Activity {
	PackageInfo info;
	/**
	 * Assigned by ReadConfig, ReadConfigFromAddress and WriteConfig; Login reads the saved spinner
	 * position from it, so one of these must run first.
	 */
	private SharedPreferences Shared;
	private EditText Username;
	private EditText Password;
	private List<String> AddressList;
	/**
	 * Each map holds the keys "p_name" and "p_address"; index i matches spinner position i.
	 */
	private ArrayList<Map<String, String>> AddressEntries;
	private Spinner Address;
	/**
	 * Set by the spinner listener and emptied when nothing is selected; Login then overwrites it
	 * from the saved position.
	 */
	private String StrAddress;
	private CheckBox Savepwd;
	private CheckBox Autologin;
	private RelativeLayout layoutb;
	private RelativeLayout layoutt;
	/**
	 * Passed to showDialog by onKeyDown and matched in onCreateDialog.
	 */
	private static final int DIALOG_LOGOUT_ID = 0;
	/**
	 * Request code for Popupwindow; onActivityResult looks only at the result code.
	 */
	private static final int EDIT_ADDRESS_CODE = 1;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Keeps the soft keyboard closed when the screen opens, even though it starts on text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent intentCheck = this.getIntent();
		
    	Username = (EditText)this.findViewById(R.id.Username);
    	Password = (EditText)this.findViewById(R.id.Password);
    	Address = (Spinner)this.findViewById(R.id.address);
    	AddressEntries = new ArrayList<Map<String,String>>();
    	layoutb = (RelativeLayout)this.findViewById(R.id.relativeLayout2);
    	layoutt = (RelativeLayout)this.findViewById(R.id.relativeLayout3);
    	// The two panels split the screen height with 20 pixels moved to layoutb: a height of 800
    	// gives layoutb 420 and layoutt 380.
    	int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
    	LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, screenHeight/2+20);
    	LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, screenHeight/2-20);
    	layoutb.setLayoutParams(lpb);
    	layoutt.setLayoutParams(lpt);
    	// A missing extra defaults to 0, so only a caller that reports an error sees the alert.
    	int err = intentCheck.getIntExtra("error", 0);
    	if(err == 1) {erroralert();}
    	Savepwd = (CheckBox)findViewById(R.id.savepwd);
    	Autologin = (CheckBox)findViewById(R.id.autologin);
    	String strRelogin = intentCheck.getStringExtra("RELOGIN");
        // Runs after Savepwd and Autologin are found, because it sets their checked state.
        ReadConfig();
        // Auto-login uses the saved form as it stands, without WriteConfig, and is skipped after a
        // failed login or a requested re-login so the user gets the form back.
        if(Autologin.isChecked()&&strRelogin == null&&err!=1)
        {
        Login();
        }
    }
    
    public void onBackClick(View view) {
		// Hides the keyboard through the username field's window token.
		EditText editUsername = (EditText) findViewById(R.id.Username);
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editUsername.getWindowToken(), 0);
	} 
    
    public void onLoginClick(View view) {
        // Trimming means a username of only spaces counts as empty.
        if ("".equals(Username.getText().toString().trim())) 
        {
			usernamealert();
		} 
        else if (isBlank(StrAddress))
        {
			addressalert();
		} 
        else 
        {
			// Saves first so that the spinner position Login reads back is the current selection.
			WriteConfig();
			Login();
		}
	}
    
    public void onExitClick(View view) {
		exit();
	}
    
    public void Login(){
            	String strName = Username.getText().toString();
                String strPassword = Password.getText().toString();
                // The address comes from the saved spinner position, not from the live selection.
                // onLoginClick writes that position first, so the two agree. A saved position past
                // the list end falls back to the first entry; with no address, it asks for one.
                if (AddressEntries.size()>Shared.getInt("spinnerposition", 0))
                {
                	StrAddress = AddressEntries.get(Shared.getInt("spinnerposition", 0)).get("p_address");
                }else if (AddressEntries.isEmpty()){
                	addressalert();
                	return;
                }else{
                	StrAddress = AddressEntries.get(0).get("p_address");
                }

                // finish() after starting oamain takes the login screen off the back stack.
                Intent intent = new Intent();
                intent.putExtra("USERNAME", strName);
                intent.putExtra("PASSWORD", strPassword);
                intent.putExtra("URL", StrAddress);
                intent.setClass(ispiritHD.this, oamain.class);
                startActivity(intent);
                finish();
    }
    
    private void ReadConfig() {
		// Saved text and flags default to null and false on first run.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Username.setText(Shared.getString("username", null));
		Password.setText(Shared.getString("password", null));
		Savepwd.setChecked(Shared.getBoolean("savepwd", false));
		Autologin.setChecked(Shared.getBoolean("autologin", false));
		AddressList = new ArrayList<String>();
		AddressEntries = new ArrayList<Map<String, String>>();
		String p_name;
		String p_address;
		// Reads slots 1 to 3 and skips those with a blank address, so list positions need not
		// match slot numbers: with slots 1 and 3 filled, slot 3 is position 1.
		for (int i = 1; i < 4; i++) {

			p_name = Shared.getString("p_name" + String.valueOf(i), null);
			p_address = Shared.getString("p_address" + String.valueOf(i), null);
			if (!isBlank(p_address)) {
				// The name is added even when it is null, which keeps AddressList and AddressEntries
				// the same length and in the same order.
				AddressList.add(p_name);
				Map<String, String> map = new HashMap<String, String>();
				map.put("p_name", p_name);
				map.put("p_address", p_address);
				AddressEntries.add(map);
			}

		}

		ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, AddressList);
		spinneradapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Address.setPrompt("请选择网络环境");
		Address.setAdapter(spinneradapter);
		spinneradapter.notifyDataSetChanged();
		// Restores the last saved choice; the stored index is a list position, not a slot number.
		Address.setSelection(Shared.getInt("spinnerposition", 0));
		Log.d("readposition", String.valueOf(Shared.getInt("spinnerposition", 0)));
		Address.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes AddressEntries, which works because it runs parallel to the
				// adapter's AddressList.
				StrAddress = AddressEntries.get(position).get("p_address");
				Log.d("StrAddress", StrAddress);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Clearing the address makes onLoginClick show the address alert.
				StrAddress ="";
			}
			
		});
	}
    
    /**
     * Rebuilds only the address list and spinner after editing, the same way ReadConfig does, and
     * leaves the name, password and checkboxes untouched.
     */
    private void ReadConfigFromAddress() {
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		AddressList = new ArrayList<String>();
		AddressEntries = new ArrayList<Map<String, String>>();
		String p_name;
		String p_address;
		for (int i = 1; i < 4; i++) {

			p_name = Shared.getString("p_name" + String.valueOf(i), null);
			p_address = Shared.getString("p_address" + String.valueOf(i), null);
			if (!isBlank(p_address)) {
				AddressList.add(p_name);
				Map<String, String> map = new HashMap<String, String>();
				map.put("p_name", p_name);
				map.put("p_address", p_address);
				AddressEntries.add(map);
			}

		}

		ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, AddressList);
		spinneradapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Address.setPrompt("请选择网络环境");
		Address.setAdapter(spinneradapter);
		spinneradapter.notifyDataSetChanged();
		Address.setSelection(Shared.getInt("spinnerposition", 0));
		Log.d("readposition", String.valueOf(Shared.getInt("spinnerposition", 0)));
		Address.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				StrAddress = AddressEntries.get(position).get("p_address");
				Log.d("StrAddress", StrAddress);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				StrAddress ="";
			}
			
		});
	}
    
    public void addressedit(View view) {
		// The result arrives in onActivityResult.
		Intent intent = new Intent(this, Popupwindow.class);  
        startActivityForResult(intent,EDIT_ADDRESS_CODE);	
    }
    
    private void WriteConfig() {
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		// Each value is committed in its own edit, so each write reaches storage before the next
		// begins.
		Shared.edit().putString("username", Username.getText().toString())
				.commit();
		// The password is kept only for "记住密码", or for "自动登录", which logs in with it.
		Shared.edit().putString("password", Savepwd.isChecked()||Autologin.isChecked() ? Password.getText().toString() : "")
				.commit();
		// This position is what Login and ReadConfig later read back as "spinnerposition".
		Shared.edit()
				.putInt("spinnerposition", Address.getSelectedItemPosition())
				.commit();
		Shared.edit().putBoolean("savepwd", Savepwd.isChecked()).commit();
		Shared.edit().putBoolean("autologin", Autologin.isChecked()).commit();
	}
    
    public void exit(){
    	// Brings up the home screen first, then ends the whole process with System.exit(0), unlike
    	// the back-key dialog, which only finishes this activity.
    	Intent startMain=new Intent(Intent.ACTION_MAIN);
    	startMain.addCategory(Intent.CATEGORY_HOME);
    	startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(startMain);
    	System.exit(0);
    }
    
    public void usernamealert() {
		// Shown by onLoginClick when the username is blank; the button has no listener, so it only
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("登录失败");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("请输入用户名");

		builder.setPositiveButton("确认", null);
		builder.create().show();
	}
    
    public void addressalert() {
		// Shown by onLoginClick when no address is chosen, and by Login when no address is saved.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("登录失败");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("请输入OA地址");

		builder.setPositiveButton("确认", null);
		builder.create().show();

	}
    
    public void erroralert() {
		// Shown by onCreate when the "error" extra is 1.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("登录失败");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("用户名或密码错误，请重新登录");

		builder.setPositiveButton("确认", null);
		builder.create().show();
	}
    
    // Every key is consumed; back asks for exit confirmation
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
         // Requiring a repeat count of 0 means holding back opens the dialog once, not once per
         // repeat.
         if (keyCode == KeyEvent.KEYCODE_BACK  
                 && event.getRepeatCount() == 0) {  
             showDialog(DIALOG_LOGOUT_ID);  
         }  
         return true;  
     }
    
    /**
     * showDialog creates this dialog on the first request only and reuses it later; any id other
     * than DIALOG_LOGOUT_ID returns null.
     */
    protected Dialog onCreateDialog(int id) {  
        Dialog dialog = null;  
         AlertDialog.Builder builder = null;  
         switch (id) {  
         case DIALOG_LOGOUT_ID:  
             builder = new AlertDialog.Builder(ispiritHD.this);  
             builder.setMessage("确定退出程序吗?");  
             builder.setTitle("提示");  
             builder.setPositiveButton("确认",  
                     new android.content.DialogInterface.OnClickListener() {  
                         public void onClick(DialogInterface dialog, int which) {  
                             dialog.dismiss();  
                             // Confirming only finishes this activity; the process keeps running.
                             finish();  
                         }  
                     });  
             builder.setNegativeButton("取消",  
                     new android.content.DialogInterface.OnClickListener() {  
                         public void onClick(DialogInterface dialog, int which) {  
                             dialog.dismiss();  
                         }  
                     });  
             dialog = builder.create();  
             break;  
         }  
         return dialog;  
     }
    
    public static boolean isBlank(String  str) {
        // True for null, "" and whitespace such as "  "; onLoginClick and both config readers use
        // it.
        return (str == null || str.trim().length() == 0);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Popupwindow signals saved changes with result code 1; any other result leaves the
		// current spinner as it is.
		if(resultCode==1){
		ReadConfigFromAddress();}
	}
}

/*
 * Edits up to three name/address pairs kept in the "login" shared preferences. onCreate loads the
 * six stored strings into the text fields. The button fills in a default name for any row that has
 * an address but no name, saves all six values, returns result code 1 and closes. OnBack closes
 * without saving, and OnBackClick only hides the keyboard.
 */
package com.td.ispiritHD;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class Popupwindow extends Activity{

	private EditText p_name1,p_name2,p_name3;
	private EditText p_address1,p_address2,p_address3;
	private SharedPreferences Shared;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popwindow);
		// The soft keyboard stays hidden when the window opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		p_name1 = (EditText) this.findViewById(R.id.p_name1);
		p_address1 = (EditText) this.findViewById(R.id.p_address1);
		
		p_name2 = (EditText) this.findViewById(R.id.p_name2);
		p_address2 = (EditText) this.findViewById(R.id.p_address2);
		
		p_name3 = (EditText) this.findViewById(R.id.p_name3);
		p_address3 = (EditText) this.findViewById(R.id.p_address3);
		
		
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		// A missing key yields null, which shows as an empty field.
		p_name1.setText(Shared.getString("p_name1",null));
		p_address1.setText(Shared.getString("p_address1",null));
		
		p_name2.setText(Shared.getString("p_name2",null));
		p_address2.setText(Shared.getString("p_address2",null));
		
		p_name3.setText(Shared.getString("p_name3",null));
		p_address3.setText(Shared.getString("p_address3",null));

		
		Button btn = (Button) this.findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
			  // Only rows with an address but an empty name get a numbered default name. Rows with
			  // neither are saved as empty strings.
			  if((p_name1.getText().toString().length()==0)&&(p_address1.getText().toString().length()>0))
			  {
				  p_name1.setText("网络1");
			  }
			  if((p_name2.getText().toString().length()==0)&&(p_address2.getText().toString().length()>0))
			  {
				  p_name2.setText("网络2");
			  }
			  if((p_name3.getText().toString().length()==0)&&(p_address3.getText().toString().length()>0))
			  {
				  p_name3.setText("网络3");
			  }
			    // Each value is committed in its own synchronous write, six in all.
			    Shared = getSharedPreferences("login", MODE_PRIVATE);
				Shared.edit().putString("p_name1",p_name1.getText().toString()).commit();
				Shared.edit().putString("p_address1",p_address1.getText().toString()).commit();
				
				Shared.edit().putString("p_name2",p_name2.getText().toString()).commit();
				Shared.edit().putString("p_address2",p_address2.getText().toString()).commit();
				
				Shared.edit().putString("p_name3",p_name3.getText().toString()).commit();
				Shared.edit().putString("p_address3",p_address3.getText().toString()).commit();
				 Intent data=new Intent( );
	             // Result code 1 tells the caller the values were saved; finishing through OnBack
	             // sets no result, so the caller gets the default cancelled code.
	             setResult(1,data);
				finish();
		}
		});
	}
	public void OnBackClick(View v)
	{ 
		 // The name field's window token is used only to identify the window whose keyboard should
		 // be hidden.
		 EditText e = (EditText)findViewById(R.id.p_name1);
		 InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(e.getWindowToken(), 0);   
	     
	}
	
	public void OnBack(View v)
	{
		// Finishes without writing anything, so unsaved edits are discarded.
		finish();
	}
}

/*
 * Displays one user's details, looked up by the id passed under INTENT_KEY_ID, in either a person
 * panel or a company panel.
 */
package com.obronix.expositionapp;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronix.bean.User;

public class HuiHuiPersonDtailActivity extends BaseActivity {

	public static final String INTENT_KEY_ID = "persongdetailid";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_user_detail);
		User user = User.get(getIntent().getStringExtra(INTENT_KEY_ID));
		((TextView)findViewById(R.id.detail_title)).setText(user.Name);
		// UserType 0 shows the person panel and 1 shows the company panel, where Gender fills the
		// link field and Signature fills the intro. Any other value leaves both panels as the
		// layout sets them.
		if(user.UserType==0){
			findViewById(R.id.person_lin).setVisibility(View.VISIBLE);
			findViewById(R.id.company_lin).setVisibility(View.GONE);

			((TextView)findViewById(R.id.person_name)).setText(user.Name);
			((TextView)findViewById(R.id.person_gender)).setText(user.Gender);
			((TextView)findViewById(R.id.person_signature)).setText(user.Signature);
		}
		else if(user.UserType==1){
			findViewById(R.id.person_lin).setVisibility(View.GONE);
			findViewById(R.id.company_lin).setVisibility(View.VISIBLE);
			
			((TextView)findViewById(R.id.company_name)).setText(user.Name);
			((TextView)findViewById(R.id.company_link)).setText(user.Gender);
			((TextView)findViewById(R.id.company_intro)).setText(user.Signature);
		}
	}
	
}

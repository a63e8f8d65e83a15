package com.v1.v1golf2.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.ReviewBillingService;
import com.flurry.android.FlurryAgent;

/**
 * The billing screen for an account at an academy (extras AccountID and AcademyID), opened for an
 * "[Unbilled]" swing and by Upload, which reads result 1 as "paid, go on". The billing service
 * itself is not rebuilt: this screen asks the billing stand-in (ReviewBillingService), which
 * answers unpaid unless a test marked the account paid at the academy.
 */
public class Billing extends Activity {

	private String accountID;
	private String academyID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			accountID = extras.getString("AccountID");
			academyID = extras.getString("AcademyID");
		}

		setContentView(R.layout.billing);
		// Without extras both IDs stay null, and isPaid is asked with nulls.
		boolean paid = ReviewBillingService.isPaid(accountID, academyID);
		// The result is set before any tap, so leaving by Back still reports it: 1 when paid, 0
		// otherwise.
		setResult(paid ? 1 : 0);

		TextView message = (TextView) findViewById(R.id.billing_message);
		message.setText(getString(paid ? R.string.billing_paid : R.string.billing_unpaid));

		Button ok = (Button) findViewById(R.id.billing_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The result is already set in onCreate, so OK only has to close.
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}

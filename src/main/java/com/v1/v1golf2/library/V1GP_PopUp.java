package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The V1 Golf Plus upsell, opened by the store (the V1 Golf Plus item), by Compare_PopUp and by
 * the settings' "Unlock premium" entry. Upgrade opens UpgradeActivity, where the purchase runs;
 * Cancel closes the popup.
 */
public class V1GP_PopUp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v1gp_popup);

		Button upgradeButton = (Button) findViewById(R.id.upgradeButton);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(V1GP_PopUp.this, UpgradeActivity.class));
				// The popup closes once UpgradeActivity opens, so Back from there does not return
				// to it.
				finish();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A caller that started the popup for a result gets RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}

package com.v1.v1golf2.library;

import android.os.Bundle;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.Utils;

/**
 * One help topic, by the "index" Help passes. The topic and its text come from the same one of the
 * three lists (Nook, coach, standard) that Help showed.
 */
public class Help_Item extends BaseActivity_Plain {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		setContentView(R.layout.help_item);

		V1GolfLib application = (V1GolfLib) getApplication();
		int topics, texts;
		// The same choice, in the same order, as Help, so index names the same topic in both
		// arrays.
		if (application.getNonMarketCode() == 2) {
			topics = R.array.help_topics_nook;
			texts = R.array.help_texts_nook;
		} else if (Utils.isProApp(this)) {
			topics = R.array.help_topics_v1pro;
			texts = R.array.help_texts_v1pro;
		} else {
			topics = R.array.help_topics;
			texts = R.array.help_texts;
		}

		// Defaults to the first topic. An index past the end of either array throws, so topics and
		// texts must have the same length.
		int index = getIntent().getIntExtra("index", 0);
		((TextView) findViewById(R.id.help_title)).setText(getResources().getStringArray(topics)[index]);
		((TextView) findViewById(R.id.help_text)).setText(getResources().getStringArray(texts)[index]);
		setTitle(getString(R.string.help));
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

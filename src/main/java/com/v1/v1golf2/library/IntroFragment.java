/*
 * Displays one intro page. newInstance stores the Intro as a serializable argument, onCreate reads
 * it back, and onCreateView inflates the scroll view and fills the image, title and description
 * from it.
 */
package com.v1.v1golf2.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class IntroFragment extends Fragment {
	
	private Intro intro;
	private ImageView mImage;
	private TextView mTitle;
	private TextView mSubtitle;
	private ScrollView viewer;
	
	public static IntroFragment newInstance(Intro intro){
		IntroFragment inf = new IntroFragment();
		Bundle args = new Bundle();
		args.putSerializable("intro", intro);
		inf.setArguments(args);
		return inf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The intro is kept in the arguments, so a page restored after the process was killed
		// still has it.
		intro = (Intro) getArguments().getSerializable("intro");
		// Keeps this instance across configuration changes, so onCreate does not run again and the
		// intro field stays set.
		setRetainInstance(true);
		
	} 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		viewer = (ScrollView) inflater.inflate(R.layout.fragment_intro, container, false);
		mImage = (ImageView) viewer.findViewById(R.id.intro_image);
		mTitle = (TextView) viewer.findViewById(R.id.intro_title);
		mSubtitle = (TextView) viewer.findViewById(R.id.intro_subtitle);
		// Resources are taken from the container, so this expects a non-null parent such as the
		// pager.
		mImage.setImageDrawable(container.getResources().getDrawable(intro.getImageID()));
		mTitle.setText(intro.getTitle());
		mSubtitle.setText(intro.getDescription());
		return viewer;
	}
}

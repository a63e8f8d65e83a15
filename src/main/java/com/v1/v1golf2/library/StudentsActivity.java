/*
 * Runs a students screen: a list of students beside a three-page swipeable pager (bio, video
 * history, lesson history), plus a preview pane that takes the pager's place. Picking a student
 * saves the bio on screen, fills it with the new student, points both history pages at that
 * student's ID and goes back to the bio page. Picking a video shows the preview and hides the
 * pager layout. The shared fragments list is indexed by position, so every cast by index relies on
 * setUpFragments having filled it in order during onCreate. Camera results shrink a headshot file
 * in place, and contact-picker results prefill the bio.
 */
package com.v1.v1golf2.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * One onVideoSelected method answers both history pages, because their listener interfaces declare
 * the same signature.
 */
public class StudentsActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, StudentsFragment_List.OnStudentSelectedListener, StudentsFragment_HistoryLessons.OnVideoSelectedListener, StudentsFragment_HistoryVideos.OnVideoSelectedListener {

	
	/**
	 * Built in setUpFragments over the same list object held in fragments, so getItem and the
	 * index casts see the same instances.
	 */
	private SwipeyTabsPagerAdapter adapter;
	String currentSwingID = "";
	String currentStatusID = "";
	/**
	 * Stays null until a student is picked or a saved bundle restores it; createImageFile and a
	 * cancelled contact pick fall back to it.
	 */
	String currentStudentID = null;
	String fromWhere;
	
	boolean mDualPane;
	SwipeyTabs mTabs;
	CustomViewPager mViewPager;
	FragmentManager fm;
	/**
	 * Position 0 is the bio, 1 the video history and 2 the lesson history; setUpFragments replaces
	 * this empty Vector with the filled one.
	 */
	List<Fragment> fragments = new Vector<Fragment>();
	
	/**
	 * Set by takePicture before the camera starts and read back in onActivityResult; it is not
	 * written to the instance bundle.
	 */
	File imageFile;
	
	private V1GolfLib application;
	
	//shared preferences
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	/**
	 * Static, so it is shared across instances; onCreate loads it from preferences, with "0" when
	 * no user is stored.
	 */
	static String Login_String = "0"; //Login_String is the username
	static String Login_String2 = "0";
	
	/**
	 * Reads as true when the preference has never been written.
	 */
	Boolean paidFlag;
	
	/**
	 * Returns null until a student has been selected or restored.
	 */
	String getStudentID() {
		return currentStudentID;
	}	


	@Override
	public void onStudentSelected(String StudentName, String StudentEmail,
			String StudentPhone, int StudentSMS, String StudentID) {

		// Calls fragments.get(0), so this needs setUpFragments to have run.
		Log.d("V1", "onStudentSelected is Bio Visible=" + fragments.get(0).isVisible() + " / StudentID=" + StudentID + " / Name=" + StudentName);
		
		//hide holder
		TextView holder = (TextView) findViewById(R.id.holder);
		if(holder != null)
			holder.setVisibility(View.GONE);
		
		//if on bio...
		LinearLayout listLayout = (LinearLayout) findViewById(R.id.list_layout);
		// The list collapses only when its layout carries a tag and is showing; a layout with no
		// tag keeps the list beside the pager.
		if(listLayout.getTag() != null && listLayout.getVisibility() == View.VISIBLE) {
			listLayout.setVisibility(View.GONE);
		}
		
		// Turns paging and tab clicks back on after setBio has locked them.
		mViewPager.setPagingEnabled(true); 
		mTabs.setUsable(true);
		
		currentStudentID = StudentID;

		// The bio still holds the student shown before, so it is saved before popuplateFields
		// overwrites it; the save is skipped when the bio page is not visible.
		StudentsFragment_Bio f1 = (StudentsFragment_Bio) fragments.get(0);
		if(fragments.get(0).isVisible()) {
			f1.saveCurrent();
		}
		Log.d("V1", "populate C");
		f1.popuplateFields(StudentName, StudentEmail, 
				StudentPhone, StudentSMS, StudentID);
		
		StudentsFragment_HistoryVideos f2 = (StudentsFragment_HistoryVideos) fragments.get(1);
		// Both history pages requery for the new ID so they match the bio.
		f2.updateCursor(StudentID);

		StudentsFragment_HistoryLessons f3 = (StudentsFragment_HistoryLessons) fragments.get(2);
		f3.updateCursor(StudentID);
		
		StudentsFragment_List frag = (StudentsFragment_List)getSupportFragmentManager().findFragmentById(R.id.students_list_fragment);
		// Reloads the list so it shows whatever the save just wrote.
		frag.refreshLoader();
		
		//go back to bio
		mViewPager.setCurrentItem(0);
		// Moves the pager and reports the page to setPagerPage, in the same order that
		// setUpFragments and setBio use.
		setPagerPage(0, adapter.getItem(0));
		
			
	}

	/**
	 * Hands the save to the bio fragment, which is always at position 0.
	 */
	void saveCurrent() {
		StudentsFragment_Bio f1 = (StudentsFragment_Bio) fragments.get(0);
		f1.saveCurrent();
	
	}
	
	/**
	 * Hides the preview instead of removing it, so onVideoSelected can show the same fragment
	 * again; the pager layout comes back only when a preview exists.
	 */
	void hidePreview() {
		Log.d("V1", "hide preview");
		FragmentManager fm = getSupportFragmentManager();
		Fragment preview = fm.findFragmentById(R.id.students_preview_fragment);
		
		if(preview != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(preview);
			ft.commit();
			LinearLayout default_layout = (LinearLayout) findViewById(R.id.swipey_layout);
			default_layout.setVisibility(View.VISIBLE);
		}	
	}
	
	/**
	 * Builds the path from the given ID, or from currentStudentID when it is null; for example, ID
	 * "42" gives the path for "42_headshot.jpg". The shown code only builds a File object and
	 * creates nothing on disk.
	 */
	private File createImageFile(String myStudentID) throws IOException {

		File image;
		
		if (myStudentID == null)
			image = new File(StorageManager.getProperFilePath(currentStudentID + "_headshot.jpg"));
		else
			image = new File(StorageManager.getProperFilePath(myStudentID + "_headshot.jpg"));

		return image;
	}
	
	/**
	 * These codes route each result in onActivityResult: 0 for the camera and 1 for the contact
	 * picker.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 0;
	static final int PICK_CONTACT = 1;
	
	/**
	 * The camera writes its full-size photo into imageFile through EXTRA_OUTPUT, and
	 * onActivityResult later shrinks it in place; an IOException only logs, and then no camera
	 * starts.
	 */
	void takePicture(String myStudentID) {
		Log.d("V1", "touching hedshot");
		Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			imageFile = createImageFile(myStudentID);
			takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			startActivityForResult(takePicture, REQUEST_IMAGE_CAPTURE);
		} catch (IOException e) {
			e.printStackTrace();
		}

		
	}

	/**
	 * Points both history pages at ID "0"; the size check skips this until all three pages are in
	 * the list.
	 */
	void clearHistory() {
		if(fragments.size() > 2) {
			StudentsFragment_HistoryVideos f2 = (StudentsFragment_HistoryVideos) fragments.get(1);
			f2.updateCursor("0");
			StudentsFragment_HistoryLessons f3 = (StudentsFragment_HistoryLessons) fragments.get(2);
			f3.updateCursor("0");
		}
	}

	/**
	 * Shows the preview with the chosen swing and swaps the pager layout for the preview layout.
	 */
	@Override
	public void onVideoSelected(String SwingID, String Academy, Integer ViewFeeder) {

		FragmentManager fm = getSupportFragmentManager();
		PreviewFragment frag = (PreviewFragment) fm.findFragmentById(R.id.students_preview_fragment);
		Fragment list = getSupportFragmentManager().findFragmentById(R.id.students_list_fragment);
		
		//setup and show preview
		frag.setUpView(SwingID, Academy, ViewFeeder, 0);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.show(frag);
		
		// The show joins the back stack only while the list fragment is not hidden.
		if(!list.isHidden())
			ft.addToBackStack(null);
		ft.commit();
		LinearLayout default_layout = (LinearLayout) findViewById(R.id.swipey_layout);
		LinearLayout preview_layout = (LinearLayout)findViewById(R.id.preview_layout);
		//anytime the preview fragment is 'popped up', switch layouts
		default_layout.setVisibility(View.GONE);
		// Some layouts may have no preview_layout, so it is checked for null; swipey_layout is
		// assumed to be present.
		if(preview_layout != null)
			preview_layout.setVisibility(View.VISIBLE);
		
	}

	/**
	 * The theme must be set before setContentView, and setContentView must come before
	 * setUpFragments, which looks up the pager and tab views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On API 11 and later the Holo theme is applied, unless the package is listed in
		// Consts.appsWithCutomTheme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(!Consts.appsWithCutomTheme.contains(getPackageName())) {
				setTheme(android.R.style.Theme_Holo);
			}
		}

		Log.d("V1", "students activity create");

		// Restores the selected student after recreation; onRestoreInstanceState later sets the
		// same value again.
		if(savedInstanceState != null) {
			Log.d("V1", "save instance not null");
			String bundleStudentID = savedInstanceState.getString("currentStudentID");
			if(bundleStudentID != null) {
				Log.d("V1", "bundleStudentID not null");
				currentStudentID = bundleStudentID;
				Log.d("V1", "bundleStudentID is " + currentStudentID);
			}

		}

	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
        	// Stays null when the launching intent has no extras.
        	fromWhere = (String)extras.getString("fromWhere");
    	}

	    application = (V1GolfLib) getApplication();
		 
		setContentView(R.layout.students_activity_fragment);

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = app_preferences.edit();
	    Login_String = app_preferences.getString("LoggedInUser", "0");
	    Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
	    paidFlag = app_preferences.getBoolean("PaidFlag", true);

		
		loader(getString(R.string.v1pro_students));
		setUpFragments();
		
	}

	/**
	 * Returns the pager page, 0 to 2, matching the fragments list positions.
	 */
	public int getActiveTab() {
		return mViewPager.getCurrentItem();
	}

	public void refreshList() {
		StudentsFragment_List frag = (StudentsFragment_List)getSupportFragmentManager().findFragmentById(R.id.students_list_fragment);
		frag.refreshLoader();
	}
	
	/**
	 * Clears the list's highlighted row by checking position -1, which no row has.
	 */
	public void deselect() {
		StudentsFragment_List frag = (StudentsFragment_List)getSupportFragmentManager().findFragmentById(R.id.students_list_fragment);
		frag.getListView().setItemChecked(-1, true);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        Log.d("V1", "students activity on save instance");
    	// Saved here and read back in both onCreate and onRestoreInstanceState.
    	outState.putString("currentStudentID", currentStudentID);
    	Log.d("V1", "onSaveInstanceState saving id as " + currentStudentID);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.d("V1", "students activity on restore instance");
    	currentStudentID = savedInstanceState.getString("currentStudentID");
    	Log.d("V1", "onRestoreInstanceState restoring id as " + currentStudentID);

    }
    
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("V1", "students activity on resume");
		
		bannerLayoutUpdate();
		
		// Hides any preview each time the activity resumes, so a restored screen opens on the
		// pager; any exception from the transaction is only logged.
		try {
			
			FragmentManager fm = getSupportFragmentManager();
			Fragment preview = fm.findFragmentById(R.id.students_preview_fragment);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if(preview != null)
				ft.hide(preview);
			ft.commit();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
				
	}
	
    @Override
    public void onStart()
    {
        super.onStart();
        // Call the Flurry init method, passing the context and the app's API key.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        // Call the endSession method, passing in the context.
        FlurryAgent.onEndSession(this);
    }
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
		// Camera path: a cancel does nothing. On success the photo is decoded in ARGB_8888; if
		// decoding fails or runs out of memory, the method returns early. Otherwise the photo is
		// scaled to exactly 320x240 whatever its shape and written back to the same file as JPEG
		// at quality 50. A 3264x2448 photo scales evenly; a 2448x3264 portrait is squeezed.
		if(requestCode==REQUEST_IMAGE_CAPTURE) {
			if (resultCode == RESULT_CANCELED) {

			}
			else if(resultCode == RESULT_OK){
				if(imageFile != null) {
					
					BitmapFactory.Options bmpFac = new BitmapFactory.Options();
					bmpFac.inPreferredConfig = Bitmap.Config.ARGB_8888;
					
					
					Bitmap largeResult = null;
					try {
						largeResult = BitmapFactory.decodeFile(imageFile.toString(), bmpFac);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
					if (largeResult == null)
						return;
					Bitmap result = Bitmap.createScaledBitmap(largeResult, 320, 240, true);

					FileOutputStream os = null;
					try {
						os = new FileOutputStream(imageFile);
						result.compress(Bitmap.CompressFormat.JPEG, 50, os);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
				}
				
			}
		}
		
		else if (requestCode == PICK_CONTACT){
			// Any result other than a cancel is taken as a picked contact, and its data is read
			// through three queries.
			if (resultCode != RESULT_CANCELED) {
				String name = "";
				String phone = "";
				String email = "";
				Cursor contact = null;
				Cursor contact2 = null;
				Cursor lookupResult = null;
	
				try {
			        // getData() method will have the Content Uri of the selected contact
			        Uri contactUri = data.getData();
					Log.d("V1", "Got a result: " + contactUri.toString());
					
					// The last segment of the picked contact URI is the contact ID, which all
					// three queries filter on.
					String id = contactUri.getLastPathSegment();
					
					//this query is used to return the email address of the selected contact
			 	   	contact = getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=?",
			 	   	        new String[]{id}, null);	 	   	 			 	   	  
			 	   	int emailIdx = contact.getColumnIndex(
			 	   		      Email.DATA);

	
			 	   	// let's just get the first email
			 	   	if (contact.moveToFirst()) {
			 	   		email = contact.getString(emailIdx);
			 	   		Log.v("V1", "Got email: " + email);
			 	   	} else {
			 	   	    Log.w("V1", "No results");
			 	   	}
			 	   	
			 	   // Reads the display name from the first Data row for the contact, of whatever
			 	   // kind that row is.
			 	   contact2 = getContentResolver().query(Data.CONTENT_URI, null, StructuredName.CONTACT_ID + "=?",
		 	   	        new String[]{id}, null);	
			 	   	
			 	   int nameIdx = contact2.getColumnIndex(
			 	   		StructuredName.DISPLAY_NAME);
			 	   	
			 	   	if (contact2.moveToFirst()) {
			 	   		name = contact2.getString(nameIdx);
			 	   		Log.v("V1", "Got name: " + name);
			 	   	} else {
			 	   	    Log.w("V1", "No results");
			 	   	}
			 	   	
			 	   // Columns 0, 1 and 2 of this query are the display name, the number and the
			 	   // photo row ID, read by index below.
			 	   lookupResult = getContentResolver().query(Phone.CONTENT_URI,
			 			   new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID}, Phone.CONTACT_ID + "=?", new String[] {id}, null);
			 	   
			 	   if (lookupResult != null && lookupResult.moveToFirst()) {
			 		   // The phone row's name is used only when the name is still null; an empty
			 		   // name stays "".
			 		   if (name == null)
			 			   name = lookupResult.getString(0);
			 		   phone = lookupResult.getString(1);
			 		   // The photo row ID goes to queryContactImage; with no photo the bitmap is
			 		   // null and nothing is written.
			 		   Bitmap b = queryContactImage(lookupResult.getInt(2));
			 		   if(b!=null){
			 			   Log.d("V1","height=" + b.getHeight());
			 			   Log.d("V1","width=" + b.getWidth());
			 			  
			                FileOutputStream os = null;
							try {
								// The headshot is saved under the contact's name, since the new
								// student has no ID yet.
								File dest = new File(StorageManager.getProperFilePath(name + "_headshot.jpg"));
								os = new FileOutputStream(dest);
								b.compress(Bitmap.CompressFormat.JPEG, 50, os);
							} catch (Exception e) {
								e.printStackTrace();
							}			                
			 		   }
			 	   }
			 	   
				} finally {
					// The cursors are closed first, and the screen updates still run if a query
					// threw, so the bio gets whatever fields were found.
					if (lookupResult != null)
						lookupResult.close();
					if (contact != null)
						contact.close();
					if (contact2 != null)
						contact2.close();
		
				 	//hide holder
				 	TextView holder = (TextView) findViewById(R.id.holder);
				 	if(holder != null)
				 		holder.setVisibility(View.GONE);
				 	
				 	//if on bio...
				 	LinearLayout listLayout = (LinearLayout) findViewById(R.id.list_layout);
				 	if(listLayout.getTag() != null && listLayout.getVisibility() == View.VISIBLE) {
				 		listLayout.setVisibility(View.GONE);
				 	}
				 	
				 	StudentsFragment_Bio f1 = (StudentsFragment_Bio) fragments.get(0);
				 	// The bio is filled with the found name, email and phone, with the SMS flag 0
				 	// and ID "-1".
				 	f1.popuplateFields(name, email, phone, 0, "-1");
				}
		 	   
		 	   
			}
			else {
				// After a cancelled pick, both history pages requery for the student already
				// selected.
				StudentsFragment_HistoryVideos f2 = (StudentsFragment_HistoryVideos) fragments.get(1);
				f2.updateCursor(currentStudentID);
				StudentsFragment_HistoryLessons f3 = (StudentsFragment_HistoryLessons) fragments.get(2);
				f3.updateCursor(currentStudentID);
			
			}
		}


	}
	
	 /**
	  * Looks up the Data row whose _ID is the photo row ID and decodes its PHOTO blob; it returns
	  * null when there is no cursor, no row or no blob.
	  */
	 private Bitmap queryContactImage(int imageDataRow) {
	        byte[] imageBytes = null;
	        Cursor c = getContentResolver().query(Data.CONTENT_URI, new String[] {
	            Photo.PHOTO
	        }, BaseColumns._ID + "=?", new String[] {
	            Integer.toString(imageDataRow)
	        }, null);
	        if (c != null) {
	            if (c.moveToFirst()) {
	                imageBytes = c.getBlob(0);
	            }
	            c.close();
	        }
	    
	        if (imageBytes != null) {
	            return BitmapFactory.decodeByteArray(imageBytes, 0,
	                    imageBytes.length);
	        } else {
	            return null;
	        }
	    }
	
	/** The "new student" action (item 9 of BaseFragmentActivity's menu) picks the student from the contacts. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 9) {
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * mViewPager must be set before findOrInstantiate, because its tag uses the pager's view ID.
	 * The order of the adds fixes positions 0 to 2.
	 */
	void setUpFragments() {
		mViewPager = (CustomViewPager) findViewById(R.id.viewpager);
		mTabs = (SwipeyTabs) findViewById(R.id.swipeytabs);
		Log.d("V1", "fragments set up enter");
		//creating fragment instance
		fragments = new Vector<Fragment>();
		fragments.add(findOrInstantiate(0, StudentsFragment_Bio.class.getName()));	
		fragments.add(findOrInstantiate(1, StudentsFragment_HistoryVideos.class.getName()));	
		fragments.add(findOrInstantiate(2, StudentsFragment_HistoryLessons.class.getName()));
		
		//creating adapter for pager
		adapter = new SwipeyTabsPagerAdapter(this, getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(adapter);
		mTabs.setAdapter(adapter);

		mViewPager.setOnPageChangeListener(this);
		// A limit of 2 keeps all three pages alive, so the index casts and updateCursor calls
		// reach fragments that have been created.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setCurrentItem(0);
		setPagerPage(0, adapter.getItem(0));
		Log.d("V1", "fragments set up exit");

	}

	private Fragment findOrInstantiate(int position, String className) {
		// FragmentPagerAdapter tags each page "android:switcher:<viewId>:<position>", so after
		// recreation the restored pages are reused instead of new copies that are not attached.
		Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + position);
		return f != null ? f : Fragment.instantiate(this, className);
	}
	
	 /**
	  * Adds the fragment to the preview container under the tag, with a back stack entry; a null
	  * fragment is ignored.
	  */
	 public void switchContent(final Fragment fragment, String tag) {

		 if(fragment != null) {
			 Log.d("V1", "switch content is going");
			 FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			 ft.add(R.id.students_preview_fragment, fragment, tag);
			 ft.addToBackStack(null);
			 ft.commit();
		 }
	 }
	
	/**
	 * Back is handled in three cases. A visible audio-capture fragment is removed and paging comes
	 * back. A visible preview is hidden, the pager returns, the histories reload and the list
	 * selection clears. Otherwise the bio is saved, unless no student is chosen or it still shows
	 * the create-student label, and the list is shown again before the activity itself is closed.
	 */
	@Override
	public void onBackPressed() {
		
		//see if we're dealing with a vid. preview/audio capture situation
		Fragment preview = getSupportFragmentManager().findFragmentById(R.id.students_preview_fragment);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if( preview != null && (preview instanceof CaptureAudioFragment) && preview.isVisible()) {
			 mViewPager.setPagingEnabled(true); 
			 mTabs.setUsable(true);
			 
			 //pop off fragment
			 ft.remove(preview);
			 ft.commit();
		}
		else if(preview != null  && preview.isVisible()) {
		
			//hide fragment
			ft.hide(preview);
			ft.commit();
			
			LinearLayout default_layout = (LinearLayout) findViewById(R.id.swipey_layout);
			default_layout.setVisibility(View.VISIBLE);
			((StudentsFragment_HistoryVideos)fragments.get(1)).refreshLoader();
			((StudentsFragment_HistoryLessons)fragments.get(2)).refreshLoader();
			
			deselect();
		}
		else {
			
			 StudentsFragment_Bio bio = ((StudentsFragment_Bio)fragments.get(0));
			//save current student
			if(bio.selectStudent == null || bio.selectStudent.getText().equals(getString(R.string.create_student))) {
				
			}
			else
				bio.saveCurrent();
			
			//show the student list again
			LinearLayout listLayout = (LinearLayout) findViewById(R.id.list_layout);
			 
			// A collapsed list is shown again first; only a second Back press reaches the default
			// handling.
			if(listLayout.getVisibility() == View.GONE) {
			   listLayout.setVisibility(View.VISIBLE);
			   deselect();
			}
			else
				super.onBackPressed();
		}
		
	}


	/**
	 * Shows the placeholder text and the list, the reverse of what onStudentSelected does.
	 */
	public void showBlank() {
		//show holder
		TextView holder = (TextView) findViewById(R.id.holder);
		if(holder != null)
			holder.setVisibility(View.VISIBLE);
		
		LinearLayout listLayout = (LinearLayout) findViewById(R.id.list_layout);
		listLayout.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Locks the pager on the bio page: paging turns off, page 0 is selected while tabs are still
	 * usable, then tabs lock.
	 */
	public void setBio() {
		mViewPager.setPagingEnabled(false); 
		mViewPager.setCurrentItem(0);
		setPagerPage(0, adapter.getItem(0));
		mTabs.setUsable(false);
		Log.d("V1", "tabs are not clickable");
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		mTabs.onPageScrollStateChanged(state);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}
	
	@Override
	public void onPageSelected(int position) {
	    //only change tabs while they are usable
		if(mTabs.getUsable()) {
			setPagerPage(position, adapter.getItem(position));
			mTabs.onPageSelected(position);
		}
		
	}
	
	/**
	 * Adapts the shared fragments list to both the pager and the tab strip, so both show the same
	 * three pages.
	 */
	private class SwipeyTabsPagerAdapter extends FragmentPagerAdapter implements SwipeyTabsAdapter {

		private final Context mContext;
		private List<Fragment> mFragments;
		
		public SwipeyTabsPagerAdapter(Context context, FragmentManager fm,
				List<Fragment> fragments) {
			super(fm);
			mContext = context;
			mFragments = fragments;
		}
		
		//when a pager page is selected
		@Override
		public Fragment getItem(int position) {
			
			// Returns the stored instance instead of making a new one, so the pager shows the same
			// fragments the activity casts by index.
			return mFragments.get(position);
		}

		//length of adapter
		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public TextView getTab(final int position, SwipeyTabs root) {
			// The three titles match positions 0 to 2 of the fragments list.
			String[] tabs = {getString(R.string.bio).toUpperCase(), getString(R.string.videos).toUpperCase(), getString(R.string.lessons).toUpperCase()};
			LayoutInflater inflater = LayoutInflater.from(mContext);
			TextView tab = (TextView)inflater.inflate(R.layout.swipey_tab_indicator, root, false);
			tab.setText(tabs[position]);
		    // A tab click moves the pager only while tabs are usable, the same gate that
		    // onPageSelected uses.
		    tab.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    //only change tabs while they are usable
				    
				    if(mTabs.getUsable()) {
				    	
						//select current page
						setPagerPage(position, adapter.getItem(position));
						mViewPager.setCurrentItem(position);


						
				    }

					
				}});
		return tab;
		}
		
	}

	
}

/*
 * Shows academies in a list that can be searched. Tapping a row starts an AddAcademy background
 * task with the logged-in user string, the swing id from the launching intent, and that row's id
 * and name. The rows are filled by a BuildAcademyCursor task, which gets the same adapter and list
 * that back the ListView. Typing in the search box runs the adapter's filter: a name matches when
 * the whole name, or any space-separated word in it, starts with the typed text, ignoring case.
 * The cancel button clears the text, restores the full list and hides the keyboard.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.v1.v1golf2.library.tasks.AddAcademy;
import com.v1.v1golf2.library.tasks.BuildAcademyCursor;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AcademySearch extends BaseListActivity {

    /**
     * This one list is shared by the adapter (as both its shown and full lists) and the
     * BuildAcademyCursor task that fills it.
     */
    ArrayList<Academies> academylist = new ArrayList<>();
    SharedPreferences.Editor editor;
    CustomAdapter adapter;
    String Login_String2 = "";
    String swing_id;
    String academy;
    private EditText mSearch;
    private ImageView mCancel;
    SharedPreferences app_preferences = null;
    InputMethodManager imm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_academy);
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = app_preferences.edit();
        // The launching intent must carry extras. Without them, bundle is null and the next line
        // throws.
        Bundle bundle = this.getIntent().getExtras();
        swing_id = bundle.getString("swing_id");
        academy = bundle.getString("academy");

        mSearch = (EditText) findViewById(R.id.etSearch);
        mCancel = (ImageView) findViewById(R.id.closeButton);

        // The default is "0" when no user has been stored.
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

        adapter = new CustomAdapter(this, R.layout.add_academy_list_item,
                academylist);
        // If starting the task throws, the error is swallowed and the list stays empty.
        try {
        	BuildAcademyCursor myTask = new BuildAcademyCursor(AcademySearch.this,adapter,academylist);
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[] {});
        }
        catch(Exception e)
        {
        	
        }
        setListAdapter(adapter); // set the adapter for the ListView

        getListView().setFastScrollEnabled(true);
        // Retrieve a reference to the InputMethodManager.
        imm = (InputMethodManager)getBaseContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // Listeners are attached only when the layout has the search box. The cancel button is
        // then assumed to exist too.
        if (mSearch != null) {
            mSearch.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // When user changed the Text

                        adapter.getFilter().filter(s);

                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });

            mCancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    mSearch.setText("");
                    // Filtering on empty text copies the whole full list back into the shown rows.
                    adapter.getFilter().filter("");
                    hideKeyboard();
                    mSearch.clearFocus();
                }

            });
        }

    }


    /**
     * Hides the soft keyboard through the window of whichever view has focus. It does nothing when
     * no view has focus.
     */
    protected void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            if (this.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        {
            // getItem reads the filtered list, so position refers to the row the user actually
            // sees, not to its place in the full list.
            AddAcademy myTask = new AddAcademy(Login_String2, swing_id,editor,AcademySearch.this);
            myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {adapter.getItem(position).getId(),adapter.getItem(position).getName()});
        }

    }

    /**
     * Keeps two lists. output is what the ListView shows, and fulllist is the source that
     * filtering reads. Both start as the same list object; a filter result replaces output with a
     * new list while fulllist stays the same.
     */
    public class CustomAdapter extends ArrayAdapter<Academies> implements
            Filterable {
        private final Context activity;

        private List<Academies> output = new ArrayList<>();
        private List<Academies> fulllist;

        int layoutResourceId;

        public CustomAdapter(Context context, int resource,
                             List<Academies> objects) {
            super(context, resource, objects);
            layoutResourceId = resource;
            activity = context;

            // Because both names refer to the passed-in list, items added before any filter runs
            // appear at once.
            output = objects;
            fulllist = objects;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = ((Activity) activity)
                        .getLayoutInflater();
                row = inflater.inflate(layoutResourceId, null);
                holder = new ViewHolder();

                holder.academy_name = (TextView) row
                        .findViewById(R.id.academy_name);
                holder.academy_id = (TextView) row.findViewById(R.id.academy_id);
                row.setTag(holder);
            } else {

                holder = (ViewHolder) row.getTag();
            }

            // Rows come from output, not from the superclass's own list, so they follow the
            // current filter.
            Academies ccs = output.get(position);

            holder.academy_name.setText(ccs.getName());
            holder.academy_id.setText(ccs.getId());

            return row;
        }

        /**
         * Appends only to fulllist. After a filter has run, output is a separate list, so the new
         * item is not shown until the filter runs again.
         */
        public void add(Academies object) {
            fulllist.add(object);
            notifyDataSetChanged();
        }

        protected class ViewHolder {
            protected TextView academy_id;
            protected TextView academy_name;

        }

        @Override
        public int getCount() {
            // The count comes from output, so the ListView's size matches the filtered rows.
            return output.size();
        }

        @Override
        public Academies getItem(int position) {
            return output.get(position);
        }

        private Filter mFilter;
        private final Object mLock = new Object();

        @Override
        public Filter getFilter() {
            // A single filter is created lazily and reused for every search.
            if (mFilter == null) {
                mFilter = new CustomFilter();
            }
            return mFilter;
        }

        private class CustomFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                if (prefix == null || prefix.length() == 0) {
                    ArrayList<Academies> list;
                    synchronized (mLock) {
                        list = new ArrayList<Academies>(fulllist);

                    }
                    results.values = list;
                    results.count = list.size();

                    return results;
                } else {
                    final String prefixString = prefix.toString().toLowerCase();

                    ArrayList<Academies> values;
                    synchronized (mLock) {
                        values = new ArrayList<Academies>(fulllist);

                    }

                    final int count = values.size();
                    final ArrayList<Academies> newValues = new ArrayList<Academies>();

                    // Example: the prefix "gol" matches "Golf Academy" on the whole name and "Pine
                    // Golf Club" on its second word, but not "Pinegolf".
                    for (int i = 0; i < count; i++) {

                        final Academies value = values.get(i);
                        final String valueText = value.getName().toString()
                                .toLowerCase();
                        // First match against the whole, non-splitted value
                        if (valueText.startsWith(prefixString)) {
                            newValues.add(value);
                        } else {
                            // Splitting on single spaces yields empty strings for repeated spaces.
                            // An empty word never starts with the non-empty prefix, so it never
                            // matches.
                            final String[] words = valueText.split(" ");
                            final int wordCount = words.length;

                            // Start at index 0, in case valueText starts with
                            // space(s)
                            for (int k = 0; k < wordCount; k++) {
                                if (words[k].startsWith(prefixString)) {
                                    newValues.add(value);
                                    break;
                                }
                            }

                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();

                    return results;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Runs on the UI thread. An empty result marks the data invalidated instead of
                // changed.
                output = (List<Academies>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

    }

    /**
     * Holds a name and an id. As a non-static inner class, each instance needs an enclosing
     * AcademySearch.
     */
    public class Academies {
        private String name;
        private String id;

        public Academies(String name, String id) {
            this.name = name;
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Returning false keeps the search key from launching a search on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}

/*
 * Lists the books of one store category on top of AbstractBookListFragment. The category comes
 * from the "item" argument; getUri, extraBundle and getBannerParameters all read it. The nested
 * activity opens with that category in its extras, titles its action bar with the category name
 * and passes the extras on as the fragment's arguments.
 */
package com.rallavan.androidtiendaalemana.view;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.rallavan.model.StoreCategory;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoryBookListFragment extends AbstractBookListFragment {

  /**
   * Assigned in onCreate; every override below dereferences it.
   */
  private StoreCategory category;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public CategoryBookListFragment() {
  }


  @Override
  public String getUri() {
    // Server id 7 gives "store/books/category/7.xml"; Locale.US keeps the digits ASCII.
    return String.format(Locale.US, "store/books/category/%d.xml", category.getServerId());
  }


  @Override
  protected Bundle extraBundle() {
    // Copies the parent's bundle and then sets "title" to the category name.
    Bundle out = new Bundle(super.extraBundle());
    out.putString("title", category.getName());
    return out;
  }



  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Read before super.onCreate, so the category is already set if the parent's onCreate calls
    // any of the overrides.
    category = getArguments().getParcelable("item");
    super.onCreate(savedInstanceState);
  }

  @Override
  protected List<NameValuePair> getBannerParameters() {
    List<NameValuePair> out = new ArrayList<NameValuePair>();
    out.add(new BasicNameValuePair("section", "category"));
    // Both pairs use the key "section": first the literal "category", then the category's server
    // id as text.
    out.add(new BasicNameValuePair("section", Long.toString(category.getServerId())));
    return out;
  }

  public static class CategoryBookListActivity extends AppCompatActivity {
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // With no category parcel the title stays null.
      StoreCategory category = getIntent().getExtras().getParcelable("item");
      if (category != null) {
        title = category.getName();
      }

      ActionBar ab = getSupportActionBar();
      if (ab == null) {
        setTitle(title);
      } else {
        ab.setTitle(title);
        ab.setDisplayOptions(
            ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
            ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
            );
      }

      if (savedInstanceState == null) {
        // Create the detail fragment and add it to the activity
        // using a fragment transaction.
        CategoryBookListFragment fragment = new CategoryBookListFragment();
        // Copying the extras hands the category to the fragment under "item".
        fragment.setArguments(new Bundle(getIntent().getExtras()));
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
      }
      // Typing with no view focused starts a local search in this activity.
      setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    }
  }

}

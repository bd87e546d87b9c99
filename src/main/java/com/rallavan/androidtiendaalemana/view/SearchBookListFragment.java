package com.rallavan.androidtiendaalemana.view;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.rallavan.androidtiendaalemana.provider.RecentSearchSuggestionProvider;
import com.rallavan.util.Constants;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Book list for a search query, with the query passed as the "query" argument.
 */
public class SearchBookListFragment extends AbstractBookListFragment {

  private String query;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public SearchBookListFragment() {
  }

  @Override
  public String getUri() {
    // Example: "harry potter" gives "store/books/search/harry%20potter.xml".
    return String.format(Constants.URL_BOOKS_SEARCH, Uri.encode(query));
  }

  @Override
  protected Bundle extraBundle() {
    Bundle out = new Bundle(super.extraBundle());
    out.putString("title", query);
    return out;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate, since the base class may call getUri or extraBundle.
    query = getArguments().getString("query");
    super.onCreate(savedInstanceState);
  }

  @Override
  protected List<NameValuePair> getBannerParameters() {
    List<NameValuePair> out = new ArrayList<NameValuePair>();
    out.add(new BasicNameValuePair("section", "search"));
    return out;
  }

  /**
   * The searchable activity: receives ACTION_SEARCH, remembers the query for the suggestions and
   * shows its results.
   */
  public static class SearchBookListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent intent = getIntent();
      String query = intent.getStringExtra(SearchManager.QUERY);

      ActionBar ab = getSupportActionBar();
      if (ab == null) {
        setTitle(query);
      } else {
        ab.setTitle(query);
        ab.setDisplayOptions(
            ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
            ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
            );
      }

      if (savedInstanceState == null) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
          new SearchRecentSuggestions(this, Constants.LM_SEARCH_CONTENT_RESOLVER_AUTHORITY,
              RecentSearchSuggestionProvider.MODE).saveRecentQuery(query, null);
        }
        SearchBookListFragment fragment = new SearchBookListFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
      }
      // Typing on this screen starts another search.
      setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
      // Up in the action bar just closes this screen.
      if (item.getItemId() == android.R.id.home) {
        finish();
        return true;
      }
      return super.onOptionsItemSelected(item);
    }
  }

}

/*
 * Lists store authors by filling in the hooks of AbstractStoreListFragment. It names the remote
 * path "store/authors.xml" and the item resource, builds each row's StoreAuthor from a cursor, and
 * names AuthorDetailsActivity as the activity class. It also adds a "title" and an "author" banner
 * section. Once the activity exists it turns on an options menu built by MenuHelper and passes
 * activity results to MenuHelper's account handling.
 */
package com.rallavan.androidtiendaalemana.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.model.StoreAuthor;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class AuthorListFragment extends AbstractStoreListFragment {

  @Override
  protected Class<? extends FragmentActivity> getActivityClass() {
    return AuthorDetailsFragment.AuthorDetailsActivity.class;
  }


  @Override
  protected Parcelable getObjectFromCursor(Cursor cursor) {
    // Row conversion is left to StoreAuthor.fromXmlCursor, so the column layout is fixed there,
    // not here.
    return StoreAuthor.fromXmlCursor(cursor);
  }

  @Override
  protected Bundle extraBundle() {
    // Copies the parent's bundle before adding "title", so the parent's entries remain and its own
    // bundle is not modified.
    Bundle out = new Bundle(super.extraBundle());
    out.putString("title", getString(R.string.authors));
    return out;
  }

  @Override
  protected List<NameValuePair> getBannerParameters() {
    List<NameValuePair> out = new ArrayList<NameValuePair>();
    out.add(new BasicNameValuePair("section", "author"));
    return out;
  }

  @Override
  protected List<NameValuePair> getExtraParams() {
    // No extra query parameters; an empty list rather than null.
    return new ArrayList<NameValuePair>(0);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    MenuHelper.inflate((AppCompatActivity) getActivity(), menu, null, true, true);
    MenuHelper.inflateMyBooks(getActivity(), menu);
    MenuHelper.inflateUserAccount(this, menu);
    MenuHelper.inflatePreferences(getActivity(), menu);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // MenuHelper sees the result before the parent, which gets every result as well.
    MenuHelper.onUserAccountActivityResult(getActivity(), requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Hosts the list as the activity's whole content; the fragment is added only on first creation,
   * so recreation does not duplicate it.
   */
  public static class AuthorListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState == null) {
        // Create the list fragment and add it as our sole content.
        AuthorListFragment fragment = new AuthorListFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
      }
    }
  }


  @Override
  public int getItemResource() {
    return R.xml.lm_author;
  }

  @Override
  public String getUri() {
    return "store/authors.xml";
  }

}

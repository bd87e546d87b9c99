/*
 * Lists store categories by filling in the hooks of AbstractStoreListFragment. It names the remote
 * path "store/categories.xml" and the item resource, builds each row's StoreCategory straight from
 * cursor columns, and names CategoryBookListActivity as the activity class. It also adds a
 * "categories" banner section. Once the activity exists it enables an options menu assembled by
 * MenuHelper and forwards activity results to MenuHelper's account handling before the parent.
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
import com.rallavan.model.StoreCategory;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class CategoryListFragment extends AbstractStoreListFragment {


  @Override
  protected Parcelable getObjectFromCursor(Cursor cursor) {
    // Column 3 is read as a long and columns 2 and 1 as strings, passed in that order to the
    // constructor; this depends on the cursor's column layout.
    return new StoreCategory(cursor.getLong(3), cursor.getString(2), cursor.getString(1));
  }

  @Override
  protected Class<? extends FragmentActivity> getActivityClass() {
    // The parceled category returned above is what CategoryBookListActivity reads back from its
    // extras under "item".
    return CategoryBookListFragment.CategoryBookListActivity.class;
  }

  @Override
  protected List<NameValuePair> getBannerParameters() {
    List<NameValuePair> out = new ArrayList<NameValuePair>();
    out.add(new BasicNameValuePair("section", "categories"));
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
    // MenuHelper adds its entries in order: general items, my books, user account, then
    // preferences.
    MenuHelper.inflate((AppCompatActivity) getActivity(), menu, null, true, true);
    MenuHelper.inflateMyBooks(getActivity(), menu);
    MenuHelper.inflateUserAccount(this, menu);
    MenuHelper.inflatePreferences(getActivity(), menu);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    MenuHelper.onUserAccountActivityResult(getActivity(), requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Hosts the category list as the activity's only content, added only on first creation.
   */
  public static class CategoryListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState == null) {
        // Create the list fragment and add it as our sole content.
        CategoryListFragment fragment = new CategoryListFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
      }
    }
  }




  @Override
  protected int getItemResource() {
    return R.xml.lm_category;
  }

  @Override
  protected String getUri() {
    return "store/categories.xml";
  }
}

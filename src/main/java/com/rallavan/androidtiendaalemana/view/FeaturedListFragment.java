/*
 * Lists the featured books by pointing the shared book-list base class at the featured XML
 * endpoint, giving it a "featured" title and a banner section parameter. The nested activity hosts
 * the fragment as its whole content.
 */
package com.rallavan.androidtiendaalemana.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rallavan.androidtiendaalemana.R;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class FeaturedListFragment extends AbstractBookListFragment {


    @Override
    protected Bundle extraBundle() {
        // The parent's bundle is copied so its entries are kept, and the title key is added or
        // overwritten.
        Bundle bundle = new Bundle(super.extraBundle());
        bundle.putString("title", getString(R.string.featured));
        return bundle;
    }

    @Override
    protected List<NameValuePair> getBannerParameters() {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // Requests banners for the "featured" section.
        parameters.add(new BasicNameValuePair("section", "featured"));
        return parameters;
    }

    @Override
    public String getUri() {
        // Relative path of the featured book list.
        return "store/books/featured.xml";
    }

    public FeaturedListFragment() {
        super();
    }

    public static class FeaturedListActivity extends AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // On recreation the fragment manager restores the earlier fragment, so adding a new
            // one only when there is no saved state avoids ending up with two.
            if (savedInstanceState == null) {
                // Create the list fragment and add it to the activity
                // using a fragment transaction.
                FeaturedListFragment fragment = new FeaturedListFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment).commit();
            }
        }
    }
}

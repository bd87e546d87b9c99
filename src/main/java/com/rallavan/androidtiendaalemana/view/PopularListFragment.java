package com.rallavan.androidtiendaalemana.view;

import android.os.Bundle;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.util.Constants;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class PopularListFragment extends AbstractBookListFragment {


    @Override
    protected Bundle extraBundle() {
        Bundle bundle = new Bundle(super.extraBundle());
        bundle.putString("title", getString(R.string.top));
        return bundle;
    }

    @Override
    protected List<NameValuePair> getBannerParameters() {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("section", "top"));
        return parameters;
    }

    @Override
    public String getUri() {
        return Constants.URL_BOOKS_POPULAR;
    }
}

/*
 * Shows one store author's detail screen. onCreate takes the StoreAuthor parcel from the
 * arguments, and onCreateView fills the static parts from it: name, genres, country flag, contact
 * buttons and the remote portrait. onActivityCreated nests a book list for the same author. Each
 * onStart builds a fresh HTTP client and requests the author's JSON, and the listener switches the
 * screen between progress, error-with-reload and bio states. onStop cancels that request and
 * releases the client, and the nested activity hosts the fragment using its launch intent's extras
 * as arguments.
 */
package com.rallavan.androidtiendaalemana.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.model.StoreAuthor;
import com.rallavan.util.Constants;
import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.download.StoreAuthorRequestTask;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.view.RemoteImageView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AuthorDetailsFragment extends Fragment {
  private static final String TAG = AuthorDetailsFragment.class.getName();

  /**
   * Set once in onCreate and only read afterwards; the fetched author is shown but never written
   * back here.
   */
  private StoreAuthor storeAuthor;
  /**
   * At most one request is tracked; stopAuthorTask cancels and clears it before any new one is
   * started.
   */
  private StoreAuthorRequestTask authorTask;
  /**
   * Lives from onStart to onStop; each request task receives this instance, so it is released only
   * after the task is stopped.
   */
  private IgnitedHttp client;
  private ProgressBar progressBar;
  private View messageContainer;
  private View detailDescriptionContainer;
  private AppCompatTextView messageTextView;
  private AppCompatTextView bioText;
  private AppCompatButton showMore;
  private ScrollView scrollContainer;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public AuthorDetailsFragment() {
  }

  @Override
  public void onStart() {
    super.onStart();
    // Posted rather than called directly, so the jump to the top runs after the pending layout
    // pass has measured the content.
    scrollContainer.post(new Runnable() {
      @Override
      public void run() {
        scrollContainer.fullScroll(ScrollView.FOCUS_UP);
      }
    });
    client = new IgnitedHttp(getActivity(), true);
    // Responses are kept in a disk cache named "rest", in the SD card cache mode, so reopening an
    // author can reuse an earlier reply.
    client.enableResponseDiskCache(getActivity(), MemoryAndDiskLruCache.DISK_CACHE_SDCARD, "rest");
    client.setGzipEncodingEnabled(true);
    // Runs on every start, so coming back to the screen fetches the author again.
    startAuthorTask();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The task is cancelled and detached before the client it was given is released.
    stopAuthorTask();
    if (client != null) {
      client.release();
      client = null;
    }
  }

  private void startAuthorTask() {
    // Clears any earlier request, so repeated reload taps never leave two listeners updating the
    // same views.
    stopAuthorTask();
    // For server id 42 the relative path is "store/authors/42.json", which StoreUrl turns into a
    // full store URL; Locale.US keeps the digits ASCII.
    String url =
        StoreUrl.storeUrlFromRelativeUrlString(
            String.format(Locale.US, "store/authors/%d.json", storeAuthor.getServerId()),
            getActivity());
    authorTask =
        new StoreAuthorRequestTask(new StoreAuthorRequestTask.StoreAuthorRequestListener() {

          @Override
          public void onSuccess(StoreAuthor author) {
            // The reply can arrive after the fragment left its activity; its views are then not
            // touched.
            if (!AuthorDetailsFragment.this.isAdded()) {
              return;
            }
            progressBar.setVisibility(View.GONE);
            messageContainer.setVisibility(View.GONE);
            detailDescriptionContainer.setVisibility(View.VISIBLE);
            // A null or empty bio hides both the text and the "show more" button.
            if (TextUtils.isEmpty(author.getBio())) {
              bioText.setVisibility(View.GONE);
              showMore.setVisibility(View.GONE);
            } else {
              bioText.setVisibility(View.VISIBLE);
              bioText.setText(author.getBio());
              // The line count is known only after the text is laid out, hence the post. With 4
              // lines or fewer the button is hidden (3 lines → GONE); with 5 or more it keeps its
              // layout visibility.
              bioText.post(new Runnable() {
                @Override
                public void run() {
                  if (bioText.getLineCount() <= 4)
                    showMore.setVisibility(View.GONE);
                }
              });
            }
          }

          @Override
          public void onError(Exception e) {
            if (Constants.DO_LOGGING) {
              Log.e(TAG, "Author task failed", e);
            }
            // The error state shows the message container, whose button restarts the request
            // through the listener set in onCreateView.
            progressBar.setVisibility(View.GONE);
            messageContainer.setVisibility(View.VISIBLE);
            detailDescriptionContainer.setVisibility(View.GONE);
            messageTextView.setText(R.string.error_loading_description);
          }
        }, url, client);
    authorTask = (StoreAuthorRequestTask) authorTask.execute();
  }

  private void stopAuthorTask() {
    if (authorTask != null) {
      // cancel(true) asks for interruption, and removeListener stops a late result from reaching
      // this fragment. Nulling the field lets the next start create a fresh task.
      authorTask.cancel(true);
      authorTask.removeListener();
      authorTask = null;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The argument under "item" must be a StoreAuthor; AuthorDetailsActivity supplies it by
    // copying its intent extras.
    storeAuthor = getArguments().getParcelable("item");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The nested book list gets the same author under the same "item" key.
    AuthorDetailBookListFragment fragment = new AuthorDetailBookListFragment();
    Bundle args = new Bundle();
    args.putParcelable("item", storeAuthor);
    fragment.setArguments(args);
    // Added only on first creation; after recreation the fragment manager restores the existing
    // one, and adding again would show two lists.
    if (savedInstanceState == null) {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.add(R.id.author_details_booklist, fragment);
      ft.commit();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.author_details_view, container, false);
    // Must be assigned here because onStart posts the scroll-to-top to it.
    scrollContainer = (ScrollView)view.findViewById(R.id.author_details_scroll_container);

    bioText = (AppCompatTextView) view.findViewById(R.id.frame_details_description);
    detailDescriptionContainer = view.findViewById(R.id.frame_detail_description_container);
    progressBar = (ProgressBar) view.findViewById(R.id.frame_progress_bar);
    messageTextView = (AppCompatTextView) view.findViewById(R.id.frame_message_txt);
    messageContainer = view.findViewById(R.id.frame_message_container);
    AppCompatButton reloadButton = (AppCompatButton) view.findViewById(R.id.frame_message_btn);
    // Reload resets the screen to the progress state and then starts a new request.
    reloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        progressBar.setVisibility(View.VISIBLE);
        messageContainer.setVisibility(View.GONE);
        detailDescriptionContainer.setVisibility(View.GONE);
        startAuthorTask();
      }
    });


    AppCompatTextView genresText = (AppCompatTextView) view.findViewById(R.id.author_details_genres);

    genresText.setText(storeAuthor.getGenres());
    AppCompatTextView fullnameText = (AppCompatTextView) view.findViewById(R.id.author_details_name);
    fullnameText.setText(storeAuthor.getFullname());

    AppCompatImageView countryImage = (AppCompatImageView) view.findViewById(R.id.details_country);
    // An empty country hides the flag. Otherwise the lowercased code is used as a drawable name,
    // so "DE" looks up drawable "de" in this package.
    countryImage.setVisibility(TextUtils.isEmpty(storeAuthor.getCountry()) ? View.GONE : View.VISIBLE);
    if (!TextUtils.isEmpty(storeAuthor.getCountry())) {
      int id = getResources().getIdentifier(storeAuthor.getCountry().toLowerCase(Locale.US), "drawable", getActivity().getPackageName());
      countryImage.setImageResource(id);
    }
    showMore = (AppCompatButton) view.findViewById(R.id.frame_details_descriptionbtn);



    AppCompatImageButton twitter = (AppCompatImageButton) view.findViewById(R.id.details_twitter);
    twitter.setVisibility(TextUtils.isEmpty(storeAuthor.getTwitter()) ? View.GONE : View.VISIBLE);
    twitter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String twitter = storeAuthor.getTwitter();
        if (twitter.indexOf("twitter") < 0) {
          twitter = "http://www.twitter.com/"+twitter;
        }
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(twitter));
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(getActivity(), R.string.no_activity_found, Toast.LENGTH_LONG).show();
        }

      }
    });
    AppCompatImageButton facebook = (AppCompatImageButton) view.findViewById(R.id.details_facebook);
    facebook.setVisibility(TextUtils.isEmpty(storeAuthor.getFacebook()) ? View.GONE : View.VISIBLE);
    facebook.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String facebook = storeAuthor.getFacebook();
        if (facebook.indexOf("facebook") < 0) {
          facebook = "http://www.facebook.com/profile.php?id="+facebook;
        }
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebook));
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(getActivity(), R.string.no_activity_found, Toast.LENGTH_LONG).show();
        }
      }
    });
    AppCompatImageButton mail = (AppCompatImageButton) view.findViewById(R.id.details_mail);
    mail.setVisibility(TextUtils.isEmpty(storeAuthor.getEmail()) ? View.GONE : View.VISIBLE);
    mail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // EXTRA_EMAIL takes an array, here holding the single author address as the recipient.
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("plain/text");
          intent.putExtra(Intent.EXTRA_EMAIL, new String[] { storeAuthor.getEmail() });
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(getActivity(), R.string.no_mail_activity_found, Toast.LENGTH_LONG).show();
        }
      }
    });
    AppCompatImageButton web = (AppCompatImageButton) view.findViewById(R.id.details_web);
    web.setVisibility(TextUtils.isEmpty(storeAuthor.getWeb()) ? View.GONE : View.VISIBLE);
    web.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // The web value is parsed exactly as stored, with no scheme or host added.
          Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(storeAuthor.getWeb()));
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(getActivity(), R.string.no_activity_found, Toast.LENGTH_LONG).show();
        }
      }
    });
    genresText.setVisibility(TextUtils.isEmpty(storeAuthor.getGenres()) ? View.GONE : View.VISIBLE);
    showMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showMore.setVisibility(View.GONE);
        // Lifting the line limit shows the whole bio; the button hides itself because it has
        // nothing more to reveal.
        bioText.setMaxLines(Integer.MAX_VALUE);
      }
    });

    RemoteImageView cover = (RemoteImageView) view.findViewById(R.id.author_details_image);
    List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    // The requested image size is the cover's layout width from its layout params; a width of 200
    // gives "size=200".
    queryParams.add(new BasicNameValuePair("size", Integer.toString(cover.getLayoutParams().width)));
    cover.setErrorDrawable(ContextCompat.getDrawable(getContext(), R.drawable.noimage));
    cover.loadImageFromUrl(StoreUrl.storeUrlFromRelativeUrlStringWithParams(
        storeAuthor.getIconUrl(), queryParams, getActivity()), true, true);

    return view;
  }

  /**
   * Hosts AuthorDetailsFragment full screen and titles the action bar with the author's name.
   */
  public static class AuthorDetailsActivity extends AppCompatActivity {
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // With no author parcel the title stays null.
      StoreAuthor author = getIntent().getExtras().getParcelable("item");
      if (author != null) {
        title = author.getFullname();
      }

      ActionBar ab = getSupportActionBar();
      if (ab == null) {
        setTitle(title);
      } else {
        ab.setTitle(title);
        // The same value is used as flags and mask, so only up-navigation and title display are
        // switched on, and other options are left alone.
        ab.setDisplayOptions(
            ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
            ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
            );
      }

      // Only on first creation; on recreation the tagged fragment is restored by the fragment
      // manager.
      if (savedInstanceState == null) {
        // Create the detail fragment and add it to the activity
        // using a fragment transaction.
        AuthorDetailsFragment fragment = new AuthorDetailsFragment();
        // Copies the extras so the fragment finds the author under "item" in its onCreate.
        fragment.setArguments(new Bundle(getIntent().getExtras()));
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "FRAGMENT_CONTENT").commit();
      }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      // Up simply finishes this activity, returning to whatever screen launched it.
      if (id == android.R.id.home) {
        finish();
        return true;
      }
      return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuHelper.inflateMyBooks(this, menu);
      MenuHelper.inflateUserAccount(this, this, menu, false);
      MenuHelper.inflatePreferences(this, menu);
      return true;
    }
  }


}

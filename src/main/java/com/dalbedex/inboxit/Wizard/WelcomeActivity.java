/*
 * Runs a first-launch setup wizard as a ViewPager of pages, then hands off to MainActivity. If the
 * wizard was already completed it goes straight to MainActivity. Otherwise initFragments builds
 * the page list, with a welcome page and a final page always present and the permission and
 * account pages added only if their isDone checks fail. The adapter exposes just the first
 * progress pages, so later pages stay out of reach until updateWizardProgress raises that count.
 * It raises the count after the accounts permission is granted and after a test send succeeds. The
 * AsyncSendEmailTask.Observer callbacks report the test send's outcome; each failure re-enables
 * the verify button and reveals a skip button that leaves the wizard.
 */
package com.dalbedex.inboxit.Wizard;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.dalbedex.inboxit.AsyncSendEmailTask;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.MainActivity;
import com.dalbedex.inboxit.MyPreferenceManager;
import com.dalbedex.inboxit.R;

import java.util.ArrayList;

import static android.util.Log.INFO;
import static android.util.Log.WARN;

public class WelcomeActivity extends AppCompatActivity implements
        AsyncSendEmailTask.Observer {

	private final static String TAG = "WelcomeActivity";

	/**
	 * Request codes compared in onRequestPermissionsResult and onActivityResult; of these, this
	 * class itself starts only the authorization intent.
	 */
	private static final int REQUEST_PICK_ACCOUNT                    = 1000;
	private static final int REQUEST_GMAIL_SEND_REPORT_AUTHORIZATION = 1001;
	private static final int REQUEST_GOOGLE_PLAY_SERVICES            = 1002;
	private static final int PERMISSION_READ_EXTERNAL_STORAGE        = 1003;
	private static final int PERMISSION_GET_ACCOUNTS                 = 1004;

	private ViewPager                viewPager;
	private Button                   btnSkip;
	private Button                   btnNext;
	private LinearLayout            dotsLayout;
	private TextView[]               dots;
	private MyPagerAdapter          pagerAdapter;
	private MyPreferenceManager prefManager;
	/**
	 * Every page in display order; the adapter reads from here but exposes only the first progress
	 * entries.
	 */
	private ArrayList<Fragment>      fragments            = new ArrayList<>();
	/**
	 * Page positions in fragments; 0 means the page was not added, since position 0 is always the
	 * welcome page.
	 */
	private int                      INDEX_FRAGMENT_READ_STORAGE     = 0;
	private int                      INDEX_FRAGMENT_GET_ACCOUNTS     = 0;
	private int                      INDEX_FRAGMENT_SELECT_ACCOUNT   = 0;
	private int                      INDEX_FRAGMENT_ALL_COMPLETED    = 0;
	/**
	 * Number of pages the pager currently exposes and the number of bottom dots drawn; only ever
	 * raised after initFragments sets it.
	 */
	private int                      progress                        = 0;
	/**
	 * Kept in step with fragments, so the entry at a page position holds that page's dot colors.
	 */
	private ArrayList<DotColor>      dotColors                       = new ArrayList<>();

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		Logger.log( INFO, TAG, "Starting welcomeActivity" );

		// Checking for first time launch - before calling setContentView()
		prefManager = new MyPreferenceManager(this);
		// Checked before any layout work so a completed wizard never inflates its views.
		if ( prefManager.isWizardCompleted() ) {
			finishWizardAndStartMain();
			return;
		}

		// Lay out the content behind the status bar
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility( uiOptions );
		}

		setContentView( R.layout.activity_wizard );
		viewPager = findViewById( R.id.view_pager );
		dotsLayout = findViewById( R.id.layoutDots );
		btnNext = findViewById( R.id.btn_next );
		btnSkip = findViewById(R.id.btn_skip);
		// Hidden at start; enableSkipWizardButton reveals it after a failed send.
		btnSkip.setVisibility( View.GONE );

		// Must run before the adapter is attached, because getCount returns progress, which
		// initFragments sets.
		initFragments();
		makeNotificationBarTransparent();
		pagerAdapter = new MyPagerAdapter( getSupportFragmentManager() );
		viewPager.setAdapter( pagerAdapter );
		viewPager.addOnPageChangeListener( viewPagerPageChangeListener );

		btnNext.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// checking for last page
				// if last page home screen will be launched
				int current = viewPager.getCurrentItem() + 1;
				// At the last exposed page, Next leaves the wizard instead of paging.
				if ( current < fragments.size() ) {
					// move to next screen
					viewPager.setCurrentItem( current, true );
				} else {
					finishWizardAndStartMain();
				}
			}
		} );

		// set up the first page
		viewPagerPageChangeListener.onPageSelected( 0 );
	}

	/**
	 * Builds the page list and the initial progress. Pages after an unfinished accounts step start
	 * locked. With nothing done, the list is welcome 0, read storage 1, get accounts 2, select
	 * account 3 and all completed 4, and progress is 3. With only get accounts already done, the
	 * list is welcome, read storage, select account 2 and all completed 3, and progress is 3. The
	 * dot color arrays are indexed by page kind, 0 to 4, not by position.
	 */
	private void initFragments() {
		int[] dotActive = getResources().getIntArray( R.array.array_dot_active );
		int[] dotInactive = getResources().getIntArray( R.array.array_dot_inactive );
		// welcome fragment is always shown
		fragments.add( new WelcomeFragment() );
		dotColors.add( new DotColor( dotActive[0], dotInactive[0] ) );
		progress++;

		// The read storage page never locks later pages, so it always counts toward progress.
		if ( !ReadStorageFragment.isDone( this ) ) {
			INDEX_FRAGMENT_READ_STORAGE = fragments.size();
			fragments.add( new ReadStorageFragment() );
			dotColors.add( new DotColor( dotActive[1], dotInactive[1] ) );
			progress++;
			Logger.log( INFO, TAG, "added readStorage fragment=" + INDEX_FRAGMENT_READ_STORAGE );
		} else {
			Logger.log( INFO, TAG, "readStorage granted, not adding fragment" );
		}

		if ( !GetAccountsFragment.isDone( this ) ) {
			INDEX_FRAGMENT_GET_ACCOUNTS = fragments.size();
			fragments.add( new GetAccountsFragment() );
			dotColors.add( new DotColor( dotActive[2], dotInactive[2] ) );
			progress++;
			Logger.log( INFO, TAG, "added getAccount fragment=" + INDEX_FRAGMENT_GET_ACCOUNTS );
		} else {
			Logger.log( INFO, TAG, "getAccount granted, not adding fragment" );
		}

		if ( !SelectAccountsFragment.isDone( this ) ) {
			INDEX_FRAGMENT_SELECT_ACCOUNT = fragments.size();
			fragments.add( new SelectAccountsFragment() );
			dotColors.add( new DotColor( dotActive[3], dotInactive[3] ) );
			// Select account counts only when no get accounts page exists to gate it. Otherwise
			// the permission grant unlocks it.
			if ( INDEX_FRAGMENT_GET_ACCOUNTS == 0 ) {
				// if getAccounts is already granted, its fragment wont appear, so increment the progress in advance
				progress++;
			}
			Logger.log( INFO, TAG, "added selectAccount fragment=" + INDEX_FRAGMENT_SELECT_ACCOUNT );
		} else {
			Logger.log( INFO, TAG, "selectAccount granted, not adding fragment" );
		}

		INDEX_FRAGMENT_ALL_COMPLETED = fragments.size();
		fragments.add( new AllCompletedFragment() );
		dotColors.add( new DotColor( dotActive[4], dotInactive[4] ) );
		// All completed counts only if neither gating page exists; otherwise sendSucceeded unlocks
		// it.
		if ( INDEX_FRAGMENT_GET_ACCOUNTS == 0 && INDEX_FRAGMENT_SELECT_ACCOUNT == 0 ) {
			// if getAccounts & selectAcount are already granted, its fragment wont appear so increment progress
			progress++;
		}
		Logger.setCustomKey("index_fragment_read_storage",    INDEX_FRAGMENT_READ_STORAGE);
		Logger.setCustomKey("index_fragment_get_accounts",    INDEX_FRAGMENT_GET_ACCOUNTS);
		Logger.setCustomKey("index_fragment_select_account",  INDEX_FRAGMENT_SELECT_ACCOUNT);
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		// An empty result array means the request ended without an answer, so there is nothing to
		// read at index 0.
		if ( grantResults.length == 0 ) {
			Logger.logAsNonFatalException( this, TAG, "grantResult array is empty" );
			return;
		}

		// The list is empty when onCreate returned early for a completed wizard, so index lookups
		// below would fail.
		if ( fragments.isEmpty() ) {
			boolean isFinishing = this.isFinishing();
			// the activity may already be going away, so there is nothing to handle
			Logger.logAsNonFatalException( this, TAG, "no fragments, activity being destroyed?, isFinishing=" + isFinishing );
			return;
		}
		switch ( requestCode ) {
			case PERMISSION_READ_EXTERNAL_STORAGE:
				try {
					// If this page was not added, its position is 0 and the lookup returns the
					// welcome page, raising the ClassCastException caught below.
					ReadStorageFragment readStorageFragment = (ReadStorageFragment) fragments.get( INDEX_FRAGMENT_READ_STORAGE );
					if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
						readStorageFragment.permissionGranted();
						// A denial leaves the user on this page, where Next stays visible.
						viewPager.setCurrentItem( INDEX_FRAGMENT_READ_STORAGE + 1, true );
					}
				} catch ( ClassCastException cce ) {
					Logger.logNonFatalException( this, TAG, "Result for PERMISSION_READ_EXTERNAL_STORAGE, INDEX_FRAGMENT_READ_STORAGE=" + INDEX_FRAGMENT_READ_STORAGE, cce );
				}
				break;
			case PERMISSION_GET_ACCOUNTS:
				try {
					GetAccountsFragment getAccountsFragment = (GetAccountsFragment) fragments.get( INDEX_FRAGMENT_GET_ACCOUNTS );
					if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
						// Raises the page count to include select account. With nothing done that
						// is 4, exposing position 3. This runs before the fragment is told about
						// the grant.
						updateWizardProgress( INDEX_FRAGMENT_SELECT_ACCOUNT + 1 );
						getAccountsFragment.permissionGranted();
					}
				} catch ( ClassCastException cce ) {
					Logger.logNonFatalException( this, TAG, "Result for PERMISSION_GET_ACCOUNTS, INDEX_FRAGMENT_GET_ACCOUNTS=" + INDEX_FRAGMENT_GET_ACCOUNTS, cce );
				}
				break;
			default:
				Logger.log( WARN, TAG, "Unexpected requestedCode=" + requestCode );
		}
	}


	/**
	 * Handles the results of activities started for a result by this activity or its fragments
	 * @param requestCode code given when calling to startActitivityForResult
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		switch( requestCode ) {
			case REQUEST_PICK_ACCOUNT:
				// Only a successful pick that carries extras is used; a cancelled pick is logged.
				if ( resultCode == RESULT_OK && data != null && data.getExtras() != null ) {
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if ( accountName != null ) {
						( (SelectAccountsFragment) fragments.get( INDEX_FRAGMENT_SELECT_ACCOUNT ) ).accountSelected( accountName, this, null );
					}
				} else {
					Logger.logAsNonFatalException(this, TAG, "AccountPicker result not valid, resultCode: " + resultCode);
				}
				break;
			case REQUEST_GMAIL_SEND_REPORT_AUTHORIZATION:
				// After the user grants Gmail access, the same test send is retried.
				if ( resultCode == RESULT_OK ) {
					// try sending again
					( (SelectAccountsFragment) fragments.get( INDEX_FRAGMENT_SELECT_ACCOUNT ) ).sendTest();
				} else {
					Logger.log(WARN, TAG, "RequestAuthorization result not OK, resultCode=" + resultCode );
					enableSkipWizardButton();
					( (SelectAccountsFragment) fragments.get( INDEX_FRAGMENT_SELECT_ACCOUNT ) ).enableVerifyButton(null);
				}
				break;
			case REQUEST_GOOGLE_PLAY_SERVICES:
				// A non-OK result here only shows a persistent message; the wizard does not
				// advance.
				if ( resultCode != RESULT_OK ) {
					showMessage( getString(R.string.missing_play_services), true );
				}
		}
	}

	/**
	 * Never lowers progress, so repeated or late callbacks cannot hide pages already reached.
	 * notifyDataSetChanged is needed so the pager rereads getCount before the jump.
	 */
	private void updateWizardProgress( int _progressTo ) {
		// only update if progressTo is higher
		if ( _progressTo > progress ) {
			progress = _progressTo;
			pagerAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem( _progressTo, true );
		}
	}

	// adding bottom dots
	private void addBottomDots( int currentPage ) {
		// One dot per exposed page, rebuilt from scratch on every page change.
		dots = new TextView[progress];

		dotsLayout.removeAllViews();
		for ( int i = 0; i < dots.length; i++ ) {
			dots[i] = new TextView( this );
			dots[i].setText( Html.fromHtml( "&#8226;" ) );
			dots[i].setTextSize( 35 );
			// All dots take the current page's inactive color, so the whole row changes hue per
			// page.
			dots[i].setTextColor( dotColors.get( currentPage ).inactive );
			dotsLayout.addView( dots[i] );
		}

		// progress is at least 1 after initFragments, so this guard only matters before it runs.
		if ( dots.length > 0 )
			dots[currentPage].setTextColor( dotColors.get( currentPage ).active );
	}

	/**
	 * Finishing removes the wizard from the back stack, so Back from MainActivity does not return
	 * here.
	 */
	private void finishWizardAndStartMain() {
		startActivity( new Intent( WelcomeActivity.this, MainActivity.class ) );
		finish();
	}

	//  viewpager change listener
	private final ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected( int position ) {
			addBottomDots( position );

			// Compared against the full list, not progress, so Finish appears only on the real
			// final page.
			int lastIndex = fragments.size() - 1;
			// changing the next button visibility and text
			btnNext.setText( getString( R.string.next ) );
			if ( position == 0 ) {
				// welcome page
				btnNext.setVisibility( View.VISIBLE );
				btnNext.setTextColor( getResources().getColor( R.color.colorPrimary ) );

			} else {
				// set actual text color as white
				btnNext.setTextColor( getResources().getColor( android.R.color.white ) );
				// Read storage can be declined, so its Next stays visible. Other middle pages hide
				// Next until their own step completes.
				if ( INDEX_FRAGMENT_READ_STORAGE != 0 && position == INDEX_FRAGMENT_READ_STORAGE ) {
					btnNext.setVisibility( View.VISIBLE );
				} else if ( position < lastIndex ) {
					btnNext.setVisibility( View.GONE );
				} else {
					btnNext.setVisibility( View.VISIBLE );
					// last page, show the finish text
					btnNext.setText( getString( R.string.finish ) );
				}
			}

			// Skip stays hidden here until a failed send calls enableSkipWizardButton; once shown,
			// it moves on from this page and leaves the wizard from the others.
			if ( INDEX_FRAGMENT_READ_STORAGE != 0 && position == INDEX_FRAGMENT_READ_STORAGE ) {
				// in the read storage permission section, skip moves to the next page
				btnSkip.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						int currentViewPosition = viewPager.getCurrentItem();
						viewPager.setCurrentItem( currentViewPosition + 1, true );
					}
				} );
			} else if ( btnSkip.getVisibility() == View.VISIBLE ) {
				// Rebinds skip to leave the wizard, replacing the advance-one-page listener set on
				// the read storage page.
				enableSkipWizardButton();
			}
		}

		@Override
		public void onPageScrolled( int arg0, float arg1, int arg2 ) {
		}

		@Override
		public void onPageScrollStateChanged( int arg0 ) {
		}
	};

	// making notification bar transparent
	private void makeNotificationBarTransparent() {
		// The status bar color call exists only from Lollipop on.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			Window window = this.getWindow();
			// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag:
			window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
			window.setStatusBarColor( Color.TRANSPARENT );
		}
	}

	@Override
	public void sendSucceeded() {
		Logger.log(INFO, TAG, "Test send succeeded");
		// A successful test send unlocks every page, including all completed, and marks the wizard
		// done so later launches skip it.
		updateWizardProgress( INDEX_FRAGMENT_ALL_COMPLETED + 1 );
		final SelectAccountsFragment selectAccountsFragment = ( (SelectAccountsFragment) fragments.get( INDEX_FRAGMENT_SELECT_ACCOUNT ) );
		selectAccountsFragment.sendSucceeded( this );
		selectAccountsFragment.stopProgressBar();
		// set wizard completed so the wizard wont be shown again
		prefManager.setWizardCompleted(true);
	}

	@Override
	public void googlePlayServicesUnavailable() {
		Logger.log(WARN, TAG, "GooglePlayService not available, cant proceed, showing alert");
		showMessage( getString(R.string.missing_play_services), true );
		( (SelectAccountsFragment) fragments.get( INDEX_FRAGMENT_SELECT_ACCOUNT ) ).stopProgressBar();
	}

	@Override
	public void handleUserRecoverableAuthIoException( UserRecoverableAuthIOException e ) {
		Logger.log(WARN, TAG, "RecoverableAuthIoException, starting auth intent");
		startActivityForResult( e.getIntent(), REQUEST_GMAIL_SEND_REPORT_AUTHORIZATION );
		( (SelectAccountsFragment) fragments.get( INDEX_FRAGMENT_SELECT_ACCOUNT ) ).stopProgressBar();
	}

	@Override
	public void generalError() {
		Logger.log(WARN, TAG, "General error, enabling skip wizard button");
		showMessage( getString(R.string.failed_verifying), false );
		// All failure callbacks converge on sendFailed; only the message and whether it waits for
		// OK differ.
		sendFailed();
	}

	@Override
	public void noInternet() {
		Logger.log(WARN, TAG, "No internet connection, enabling skip wizard button");
		showMessage( getString( R.string.no_internet ), false );
		sendFailed();
	}

	@Override
	public void reselectAccount() {
		Logger.log(WARN, TAG, "Send failed, asked to re-select account");
		showMessage( getString( R.string.failed_verifying ), false );
		sendFailed();
	}

	@Override
	public void nonGmailAccount() {
		Logger.log(WARN, TAG, "Tried to send using an account with no Gmail service");
		showMessage( getString( R.string.error_non_gmail_account_select_another ), false );
		sendFailed();
	}

	@Override
	public void tryAgainLater() {
		showMessage( getString( R.string.error_please_retry ), false );
		sendFailed();
	}

	@Override
	public void powerSavingOn() {
		showMessage( getString( R.string.error_power_saving_on ), true );
		sendFailed();
	}

	@Override
	public void fileNotFound() {
		// Treated like a general error, with the same message and recovery.
		generalError();
	}


	/**
	 * Restores the select account page for another attempt and offers skipping. The catch covers a
	 * missing or mismatched page so the skip button is still shown.
	 */
	private void sendFailed() {
		try {
			( (SelectAccountsFragment) fragments.get( INDEX_FRAGMENT_SELECT_ACCOUNT ) ).enableVerifyButton(null);
			( (SelectAccountsFragment) fragments.get( INDEX_FRAGMENT_SELECT_ACCOUNT ) ).stopProgressBar();
		} catch ( Exception e ) {
			Logger.logNonFatalException(this, TAG, "Exception while trying to send test mail", e);
		}
		enableSkipWizardButton();
	}

	private void enableSkipWizardButton() {
		btnSkip.setVisibility(View.VISIBLE);
		btnSkip.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				finishWizardAndStartMain();
			}
		} );
	}

	/**
	 * Pages come from the prebuilt list. The count is progress, which is what keeps locked pages
	 * unreachable by swiping.
	 */
	class MyPagerAdapter extends SmartFragmentStatePagerAdapter {

		MyPagerAdapter( FragmentManager fm ) {
			super( fm );
		}

		@Override
		public int getCount() {
			return progress;
		}

		@Override
		public Fragment getItem( int position ) {
			return fragments.get( position );
		}
	}

	private void showMessage( String message, boolean showOkButton ) {
		// With an OK button the message stays until dismissed; otherwise it disappears after the
		// long duration.
		int duration = showOkButton ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG;
		Snackbar snackbar = Snackbar.make( getRootView(), message, duration );
		if ( showOkButton ) {
			snackbar.setAction( android.R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					// ok was clicked, do nothing
				}
			} );
		}
		snackbar.show();
	}

	/**
	 * Get the view to show the SnackBar in.
	 */
	private View getRootView() {
		// The content view is used as the Snackbar parent.
		return getWindow().getDecorView().findViewById( android.R.id.content );
	}


	/**
	 * Active and inactive dot colors for one page.
	 */
	class DotColor {
		final int active;
		final int inactive;

		DotColor( int _active, int _inactive ) {
			this.active = _active;
			this.inactive = _inactive;
		}
	}
}

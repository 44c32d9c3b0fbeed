/*
 * Hosts the three-page auto-upload wizard in a pager that ignores swipe moves, so pages change
 * only through the back and next buttons or the system back key. onPostCreate attaches the
 * WizardPagerAdapter and registers the activity as page listener, and each page change relabels
 * the buttons through a(). Going back from the first page leaves the wizard. Pressing next on the
 * last page starts the upload through that page's fragment, turns photo upload on in the
 * preferences and finishes.
 */
package com.lanladex.android.activity.autouploadwizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.lanladex.android.R;
import com.lanladex.android.activity.BaseFragmentActivity;
import com.lanladex.android.AppPreferences;

public class AutoUploadWizardActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {
	
	private WizardPagerAdapter pagerAdapter;
	private NonScrollableViewPager viewPager;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.autouploadwizard_master_layout);

            viewPager = findViewById(R.id.autouploadwizard_master_layout_viewpager);
      }
      
      
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The adapter is built here rather than in onCreate, and it must exist before the a() call
		// below because a() reads its getCount.
		this.pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
		this.viewPager.setAdapter(this.pagerAdapter);
		
        this.viewPager.setOnPageChangeListener(this);
        // Sets the labels for page 0 now, since no page selection has been reported yet.
        this.a();
	}
    @Override
    public void onBackPressed() {
            this_showPreviousPage();
    }
    
    /**
     * On page 0 this falls back to the normal back handling, which closes the wizard; on any other
     * page it moves one page left.
     */
    private void this_showPreviousPage() {
        if (this.viewPager.getCurrentItem() == 0) {
                super.onBackPressed();
        } else {
                this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() - 1);
        }
}
    
    public void onBackButtonClicked(View view) {
            this_showPreviousPage();
    }

    /**
     * With three pages the last index is 2, and pressing next there casts that page to
     * StartAllPageFragment, so the adapter's page order must keep that fragment last.
     */
    public void onNextButtonClicked(View view) {
            // check whether the last page is shown
            if (this.viewPager.getCurrentItem() == this.pagerAdapter.getCount() - 1) {
            	((StartAllPageFragment)this.pagerAdapter.getItem(this.viewPager.getCurrentItem())).startAutoUpload();
            	
            	AppPreferences.setPhotoUploadEnabled(this, true);
            	
            	this.finish();
            } else {
            	this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() + 1);
            }
    }
    
    /**
     * Updates the texts of the buttons, depending on the current page
     */
    @Override
    public final void onPageSelected(int position) {
        a();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    final void a() {
    	int currentPage = this.viewPager.getCurrentItem();
    	
    	Button b = this.findViewById(R.id.autouploadwizard_master_layout_button_back);
    	Button n = this.findViewById(R.id.autouploadwizard_master_layout_button_next);
    	
    	if (currentPage == 0) {
    		b.setText(R.string.autouploadwizard_button_cancel);
    		n.setText(R.string.autouploadwizard_button_next);
    	} else if (currentPage == (this.pagerAdapter.getCount() - 1)) {
    		b.setText(R.string.autouploadwizard_button_back);
    		n.setText(R.string.autouploadwizard_button_finish);
    	} else {
    		b.setText(R.string.autouploadwizard_button_back);
    		n.setText(R.string.autouploadwizard_button_next);
    	}
    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}

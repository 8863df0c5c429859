package com.calretro.busquerysystemsfm.nearby;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.Translation;

import java.io.InputStream;
import java.net.URL;

// Street View at a stop; started by BasicMapDemoActivity and AdaptorBusStop (lagitude, logitude, Title, Language)
// and NearbyDetailActivity: the Street View picture at the place, turned by 90 degrees with the arrows
public class NearbyStreetViewActivity extends Activity {
	double mLat, mLog;
	String mTitle, mLanguage;
	int mHeading = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_streetview);
		try {
			getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {}
		mLat = getIntent().getDoubleExtra("lagitude", 0);
		mLog = getIntent().getDoubleExtra("logitude", 0);
		mTitle = getIntent().getStringExtra("Title");
		mLanguage = getIntent().getStringExtra("Language");
		if (mTitle == null) mTitle = "";
		if (mLanguage == null) mLanguage = "Zh_tw";
		setTitle(mTitle + " - " + Translation.translation(mLanguage, "街景", "Street View"));
		findViewById(R.id.btnStreetViewLeft).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHeading = (mHeading + 270) % 360;
				showStreetView();
			}
		});
		findViewById(R.id.btnStreetViewRight).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHeading = (mHeading + 90) % 360;
				showStreetView();
			}
		});
		showStreetView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// the picture looking towards mHeading, downloaded off the main thread
	void showStreetView() {
		((TextView) findViewById(R.id.tvStreetViewTitle)).setText(mTitle + "\n" + String.format("%.5f, %.5f", mLat, mLog) + "  "
				+ Translation.translation(mLanguage, "方向:", "Heading:") + mHeading + "°");
		final String url = StreetViewAPI.getPhotoUrl(600, 400, mLat, mLog, mHeading, 0);
		new Thread(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				try {
					if (!url.isEmpty()) {
						InputStream in = new URL(url).openStream();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap picture = bmp;
				runOnUiThread(new Runnable() {
					public void run() {
						ImageView iv = (ImageView) findViewById(R.id.ivStreetView);
						if (picture != null)
							iv.setImageBitmap(picture);
						else
							iv.setImageResource(R.drawable.noimage256);
					}
				});
			}
		}).start();
	}
}

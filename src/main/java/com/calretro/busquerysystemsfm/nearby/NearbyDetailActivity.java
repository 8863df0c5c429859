package com.calretro.busquerysystemsfm.nearby;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyDetailInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.Translation;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;

// Detail of one nearby place; started by MapSearchActivity (lagitude, logitude, placelagitude, placelogitude,
// speechinput = placeId, Title, address = the NearbyInfo, Language, querytype, query): its picture, address, phone,
// rating, opening hours and reviews (Places details; a map layer's item from NearbyAPI's cache), its street view
public class NearbyDetailActivity extends Activity {
	double mLat, mLog, mPlaceLat, mPlaceLog;
	String mPlaceId, mTitle, mLanguage;
	NearbyInfo mPlace;
	NearbyDetailInfo mDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_detail);
		try {
			getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {}
		Intent intent = getIntent();
		mLat = intent.getDoubleExtra("lagitude", 0);
		mLog = intent.getDoubleExtra("logitude", 0);
		mPlaceLat = intent.getDoubleExtra("placelagitude", 0);
		mPlaceLog = intent.getDoubleExtra("placelogitude", 0);
		mPlaceId = intent.getStringExtra("speechinput");
		mTitle = intent.getStringExtra("Title");
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null) mLanguage = "Zh_tw";
		if (mPlaceId == null) mPlaceId = "";
		try {
			mPlace = (NearbyInfo) intent.getSerializableExtra("address");
		} catch (Exception e) {}
		setTitle(mTitle);

		mDetail = queryDetail();
		showDetail();

		Button btn = (Button) findViewById(R.id.btnNearbyDetailStreetView);
		btn.setText(Translation.translation(mLanguage, "街景", "Street View"));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent(NearbyDetailActivity.this, NearbyStreetViewActivity.class);
				in.putExtra("lagitude", mPlaceLat);
				in.putExtra("logitude", mPlaceLog);
				in.putExtra("Title", mTitle);
				in.putExtra("Language", mLanguage);
				startActivity(in);
			}
		});
		btn = (Button) findViewById(R.id.btnNearbyDetailRoute);
		btn.setText(Translation.translation(mLanguage, "路線規劃", "Directions"));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowDetailInfo.showLocationRoute(NearbyDetailActivity.this, mLanguage, "USELATLOG", mLat, mLog, mPlaceLat, mPlaceLog, mTitle);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// a map layer's item from the cache its query filled, else the Places details with the maker's review rule
	NearbyDetailInfo queryDetail() {
		String cityCode = (Config.cityId != null && Config.cityId.size() > 0) ? Config.cityId.get(0) : "";
		NearbyAPI nearbyAPI = new NearbyAPI(mLanguage, cityCode);
		if (mPlaceId.startsWith("speedcamera")) return nearbyAPI.getSpeedCameraDetail(mPlaceId);
		if (mPlaceId.startsWith("toilet")) return nearbyAPI.getToiletDetail(mPlaceId);
		if (mPlaceId.startsWith("parkinglot")) return nearbyAPI.getParkingLotDetail(mPlaceId);
		if (mPlaceId.startsWith("TAXISTAND")) return nearbyAPI.getTaxiStandDetail(mPlaceId);
		if (mPlaceId.startsWith("bike")) return nearbyAPI.getBikeDetail(mPlaceId);
		if (mPlaceId.startsWith("luggage")) return nearbyAPI.getLuggageDetail(mPlaceId);
		if (mPlaceId.startsWith("BusPosition")) return nearbyAPI.getBusPositionDetail(mPlaceId);
		if (mPlaceId.startsWith("MASK")) return nearbyAPI.getMaskDetail(mPlaceId);
		if (mPlaceId.contains(":") || mPlaceId.isEmpty()) return null;   // a camera: its own picture
		try {
			JSONObject json = nearbyAPI.queryPlaceDetail(mPlaceId);
			if (json != null)
				return nearbyAPI.parseNearbyDetailInfo(cityCode, json, Config.mSerialNo);
		} catch (Exception e) {}
		return null;
	}

	void showDetail() {
		String name = mDetail != null ? mDetail.name : mTitle;
		StringBuilder info = new StringBuilder();
		double d = GPSDistance.GetDistance(mLat, mLog, mPlaceLat, mPlaceLog);
		info.append(Translation.translation(mLanguage, "距離:", "Distance:") + String.format("%.0f", d) + Translation.translation(mLanguage, "公尺", "m"));
		String address = mDetail != null ? mDetail.address : (mPlace != null ? mPlace.address : "");
		if (address != null && !address.isEmpty())
			info.append("\n" + Translation.translation(mLanguage, "地址: ", "Address: ") + address.replace("@@", "\n"));
		if (mDetail != null) {
			if (mDetail.rating > 0)
				info.append("\n" + Translation.translation(mLanguage, "評分: ", "Rating: ") + mDetail.rating);
			if (mDetail.tel != null && !mDetail.tel.isEmpty())
				info.append("\n" + Translation.translation(mLanguage, "電話: ", "Phone: ") + mDetail.tel);
			if (mDetail.webSite != null && !mDetail.webSite.isEmpty())
				info.append("\n" + mDetail.webSite);
		}
		((TextView) findViewById(R.id.tvNearbyDetailName)).setText(name);
		((TextView) findViewById(R.id.tvNearbyDetailInfo)).setText(info.toString());

		StringBuilder hours = new StringBuilder();
		StringBuilder reviews = new StringBuilder();
		if (mDetail != null) {
			for (Object o : mDetail.openHours)
				if (!("" + o).isEmpty())
					hours.append(hours.length() == 0 ? Translation.translation(mLanguage, "營業時間:\n", "Opening hours:\n") : "\n").append(o);
			for (Object o : mDetail.reviews) {
				String review = "" + o;
				if (review.equals("SHOWLINK"))
					review = "<a href=\"" + mDetail.url + "\">" + Translation.translation(mLanguage, "在 Google 地圖上看評論", "Reviews on Google Maps") + "</a>";
				reviews.append(reviews.length() == 0 ? "" : "<br>").append(review);
			}
		}
		((TextView) findViewById(R.id.tvNearbyDetailOpenHours)).setText(hours.toString());
		TextView tvReviews = (TextView) findViewById(R.id.tvNearbyDetailReviews);
		tvReviews.setText(Html.fromHtml(reviews.toString()));
		tvReviews.setMovementMethod(LinkMovementMethod.getInstance());

		// the place's photo, a camera's own picture, else the street view there
		String imageUrl;
		if (mDetail != null && mDetail.photoReference.size() > 0 && !mPlaceId.contains(":"))
			imageUrl = mDetail.getPhotoUrl(600, 400, (String) mDetail.photoReference.get(0));
		else if (mPlace != null)
			imageUrl = AdaptorNearby.getImageUrl(mPlace);
		else
			imageUrl = StreetViewAPI.getPhotoUrl(600, 400, mPlaceLat, mPlaceLog, 0, 0);
		final String url = imageUrl;
		new Thread(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				try {
					if (url != null && !url.isEmpty()) {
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
						ImageView iv = (ImageView) findViewById(R.id.ivNearbyDetailPhoto);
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

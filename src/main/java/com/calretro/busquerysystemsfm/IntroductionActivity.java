package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calretro.busquery.util.FileUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

// Help and copyright of the app; a sample query picked here goes back to MainActivity as the String extra "query".
// Extras: CopyRightD (the copyright text of the city), Language
// The lines of the raw text (CopyRightD names it, else the intro; its "en" twin in English), one row each; a help
// row's topic (before '：') is the query sent back.
public class IntroductionActivity extends Activity {
	String mLanguage = "Zh_tw";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		if (intent.getStringExtra(MainActivity.LANGUAGE) != null)
			mLanguage = intent.getStringExtra(MainActivity.LANGUAGE);
		String copyright = intent.getStringExtra(MainActivity.COPYRIGHT);
		String type = (copyright == null) ? Config.introMainFile : copyright;
		getActionBar().setTitle(copyright == null ? Translation.translation(mLanguage, "使用說明", "Help") : Translation.translation(mLanguage, "版權宣告", "Copyright"));

		int id = 0;
		if (mLanguage.equals("En"))
			id = getResources().getIdentifier(type + "en", "raw", getPackageName());
		if (id == 0)
			id = getResources().getIdentifier(type, "raw", getPackageName());
		if (id == 0)
			id = getResources().getIdentifier("copyright", "raw", getPackageName());
		InputStream inputStream = getResources().openRawResource(id);
		String[] lines = FileUtil.readLine(inputStream);
		ArrayList<String> items = new ArrayList<String>();
		if (lines != null)
			items.addAll(Arrays.asList(lines));

		ListView lv = (ListView) findViewById(R.id.lvIntroductionDetailInfo);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		if (copyright == null) {
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String line = (String) parent.getItemAtPosition(position);
					Intent result = new Intent();
					result.putExtra(MainActivity.QUERY, line.split("[：:]")[0].trim());
					setResult(RESULT_OK, result);
					finish();
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

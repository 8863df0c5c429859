package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.ToastCompat;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.RecentArrivalServiceAlert;
import com.calretro.busquerysystemsfm.recentinfo.RecentXiaoMiServiceAlert;

// The notices of the alarm services, for AdaptorBusStop and for the screens that have none (BasicMapDemoActivity, AdaptorCarInfo)
public class ServiceAlertDialog {
	static Dialog dialogXiaoMi;

	public static void showArrivalServiceAlertXiaoMiHint(final Activity activity, final Context mContext, String mLanguage, String msgTC, String msgEng)
	{
		try {
		 AlertDialog.Builder adb =new AlertDialog.Builder(mContext);
		 LayoutInflater mLayoutInflater = activity.getLayoutInflater();
		 adb.setCancelable(false);
		 adb.create();
		 View confirmView=mLayoutInflater.inflate(R.layout.adaptor_confirmdialog, null);
		 adb.setView(confirmView);
		  
		 ((TextView) confirmView.findViewById(R.id.tvAdaptorConfirmText)).setText(Translation.translation(mLanguage, msgTC,msgEng));
		
		 CheckBox checkbox=((CheckBox)confirmView.findViewById(R.id.cbAdaptorConfigm));
		 checkbox.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
		
		 Button btnConfirm =(Button) confirmView.findViewById(R.id.btnAdaptorConfirm);
		 btnConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
		 btnConfirm.setTag(checkbox);
			
		 btnConfirm.setOnClickListener(new Button.OnClickListener()
		 {@Override public void onClick(View v) {
			CheckBox isCheck=(CheckBox)((Button) v).getTag();
			//保存此值
			if(isCheck.isChecked())
			{
				RecentXiaoMiServiceAlert.writeRecentLanguage("1");
			}
			dialogXiaoMi.dismiss();
			onDisplayPopupPermission(mContext);
		}});
	
		View title = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
		TextView dialogTitle=(TextView) title.findViewById(R.id.tvCustomDialogTitleMain);
		dialogTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
		adb.setCustomTitle(title);
		dialogXiaoMi=adb.show();
		} catch (final Exception e) {}
	}

	public static void showArrivalServiceAlertMessage(Activity activity, Context mContext, String mLanguage, String msgTC, String msgEng)
	{
		showArrivalServiceAlertMessage(activity, mContext, mLanguage, msgTC, msgEng, false);
	}

	public static void showArrivalServiceAlertMessage(Activity activity, Context mContext, String mLanguage, String msgTC, String msgEng, boolean bToastIfNeverShow)
	{
		try {if(RecentArrivalServiceAlert.readRecentLanguage()!=null) {
			// the user chose 'never show again': a toast still tells where the information is, when asked
			if(bToastIfNeverShow)
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "公車資訊已顯示於通知狀態列中", "Bus information is shown on notification toolbar"), Toast.LENGTH_SHORT).show();
			return;
		}
		
		 AlertDialog.Builder adb =new AlertDialog.Builder(mContext);
		 LayoutInflater mLayoutInflater = activity.getLayoutInflater();
		 adb.setCancelable(false);
		 adb.create();
		 View confirmView=mLayoutInflater.inflate(R.layout.adaptor_confirmdialog, null);
		 adb.setView(confirmView);
		  
		 ((TextView) confirmView.findViewById(R.id.tvAdaptorConfirmText)).setText(Html.fromHtml(Translation.translation(mLanguage, msgTC,msgEng)));
		
		 CheckBox checkbox=((CheckBox)confirmView.findViewById(R.id.cbAdaptorConfigm));
		 checkbox.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
		
		 Button btnConfirm =(Button) confirmView.findViewById(R.id.btnAdaptorConfirm);
		 btnConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
		 btnConfirm.setTag(checkbox);
			
		 btnConfirm.setOnClickListener(new Button.OnClickListener()
		 {@Override public void onClick(View v) {
			CheckBox isCheck=(CheckBox)((Button) v).getTag();
			//保存此值
			if(isCheck.isChecked())
			{
				RecentArrivalServiceAlert.writeRecentLanguage("1");
			}
			dialogXiaoMi.dismiss();
		}});

         try{
			if(Config.notificationHintPicture!=null)
			{
			String notificationHintPicPath=Gr.getNotificationHintPicPath(Config.getNotificationHintPicture("notification"), mLanguage);
			if(notificationHintPicPath!=null)
			{
				LinearLayout webViewLayout = ((LinearLayout)confirmView.findViewById(R.id.llConfirmDialogWebView));
				webViewLayout.setVisibility(View.VISIBLE);
				WebView webView=(WebView)confirmView.findViewById(R.id.wvConfirmDialog);
				ShowDetailInfo.showWebView(webView, notificationHintPicPath);
			}
			}
         }catch(Exception e){
         }
	
		View title = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
		TextView dialogTitle=(TextView) title.findViewById(R.id.tvCustomDialogTitleMain);
		dialogTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
		adb.setCustomTitle(title);
		dialogXiaoMi=adb.show();
		} catch (final Exception e) {}
	}

	  /**
	   * ******************************************** 開啟MIUI權限設定，失敗則開啟應用程式詳細資訊 *************************************************
	   */
	  static void onDisplayPopupPermission(Context mContext) {
	    try {
	      Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
	      intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
	      intent.putExtra("extra_pkgname", mContext.getPackageName());
	      mContext.startActivity(intent);
	    } catch (Exception ex) {
	      try {
	        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
	        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
	        intent.putExtra("extra_pkgname", mContext.getPackageName());
	        mContext.startActivity(intent);
	      } catch (Exception ex1) {
	        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
	        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
	        mContext.startActivity(intent);
	      }
	    }
	  }
}

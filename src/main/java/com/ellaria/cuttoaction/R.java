package com.ellaria.cuttoaction;

public final class R {
	private R() {}

	public static final class anim {
		public static int noaction=0x7f01001f;
		private anim() {}
	}

	public static final class drawable {
		public static int downloadimageh=0x7f060071;
		public static int icon=0x7f06007a;
		public static int notify_panel_notification_icon_bg=0x7f060087;
		private drawable() {}
	}

	public static final class id {
		public static int appIcon=0x7f070041;
		public static int approveCellular=0x7f070042;
		public static int buttonRow=0x7f070049;
		public static int cancelButton=0x7f07004a;
		public static int description=0x7f07005c;
		public static int downloaderDashboard=0x7f07005f;
		public static int notificationLayout=0x7f070083;
		public static int pauseButton=0x7f07008a;
		public static int progressAsFraction=0x7f07008b;
		public static int progressAsPercentage=0x7f07008c;
		public static int progressAverageSpeed=0x7f07008d;
		public static int progressBar=0x7f07008e;
		public static int progressTimeRemaining=0x7f07008f;
		public static int progress_bar=0x7f070090;
		public static int progress_bar_frame=0x7f070091;
		public static int progress_text=0x7f070094;
		public static int resumeOverCellular=0x7f070096;
		public static int statusText=0x7f0700b4;
		public static int textPausedParagraph1=0x7f0700c8;
		public static int textPausedParagraph2=0x7f0700c9;
		public static int time_remaining=0x7f0700cd;
		public static int title=0x7f0700ce;
		public static int wifiSettingsButton=0x7f0700dc;
		private id() {}
	}

	public static final class layout {
		public static int downloader_progress=0x7f0a001d;
		public static int status_bar_ongoing_event_progress_bar=0x7f0a0032;
		private layout() {}
	}

	public static final class string {
		public static int PERM_Caption_PermRequired=0x7f0b0000;
		public static int PERM_Info_ApproveSettings=0x7f0b0001;
		public static int PERM_Info_android_permission_GET_ACCOUNTS=0x7f0b0002;
		public static int PERM_Info_android_permission_READ_EXTERNAL_STORAGE=0x7f0b0003;
		public static int PERM_Info_android_permission_WRITE_EXTERNAL_STORAGE=0x7f0b0004;
		public static int PERM_OK=0x7f0b0005;
		public static int PERM_Quit=0x7f0b0006;
		public static int PERM_Settings=0x7f0b0007;
		public static int PERM_SettingsName_android_permission_GET_ACCOUNTS=0x7f0b0008;
		public static int PERM_SettingsName_android_permission_READ_EXTERNAL_STORAGE=0x7f0b0009;
		public static int PERM_SettingsName_android_permission_WRITE_EXTERNAL_STORAGE=0x7f0b000a;
		public static int app_id=0x7f0b0027;
		public static int app_name=0x7f0b0028;
		public static int kilobytes_per_second=0x7f0b0042;
		public static int notification_download_complete=0x7f0b0043;
		public static int notification_download_failed=0x7f0b0044;
		public static int state_completed=0x7f0b0047;
		public static int state_connecting=0x7f0b0048;
		public static int state_downloading=0x7f0b0049;
		public static int state_failed=0x7f0b004a;
		public static int state_failed_cancelled=0x7f0b004b;
		public static int state_failed_fetching_url=0x7f0b004c;
		public static int state_failed_sdcard_full=0x7f0b004d;
		public static int state_failed_unlicensed=0x7f0b004e;
		public static int state_fetching_url=0x7f0b004f;
		public static int state_idle=0x7f0b0050;
		public static int state_paused_by_request=0x7f0b0051;
		public static int state_paused_network_setup_failure=0x7f0b0052;
		public static int state_paused_network_unavailable=0x7f0b0053;
		public static int state_paused_roaming=0x7f0b0054;
		public static int state_paused_sdcard_unavailable=0x7f0b0055;
		public static int state_paused_wifi_disabled=0x7f0b0056;
		public static int state_paused_wifi_unavailable=0x7f0b0057;
		public static int state_unknown=0x7f0b0058;
		public static int text_button_cancel=0x7f0b005a;
		public static int text_button_cancel_verify=0x7f0b005b;
		public static int text_button_pause=0x7f0b005c;
		public static int text_button_resume=0x7f0b005d;
		public static int text_button_resume_cellular=0x7f0b005e;
		public static int text_button_wifi_settings=0x7f0b005f;
		public static int text_paused_cellular=0x7f0b0060;
		public static int text_paused_cellular_2=0x7f0b0061;
		public static int text_validation_complete=0x7f0b0062;
		public static int text_validation_failed=0x7f0b0063;
		public static int text_verifying_download=0x7f0b0064;
		public static int time_remaining=0x7f0b0065;
		public static int time_remaining_notification=0x7f0b0066;
		private string() {}
	}

	public static final class style {
		public static int ButtonBackground=0x7f0c00a1;
		public static int NotificationText=0x7f0c00a2;
		public static int NotificationTextSecondary=0x7f0c00a3;
		public static int NotificationTextShadow=0x7f0c00a4;
		public static int NotificationTitle=0x7f0c00a5;
		public static int Theme_Black_AppCompat_NoActionBar_FullScreen=0x7f0c0114;
		public static int UnrealBaseTheme=0x7f0c011f;
		public static int UnrealSplashTheme=0x7f0c0120;
		private style() {}
	}

}

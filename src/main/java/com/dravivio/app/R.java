package com.dravivio.app;

/** Generated application resource identifiers. */
public final class R {
	private R() { }
	public static final class color {
		private color() { }
		public static int qmgs_splash_background = 2131034212;
	}
	public static final class drawable {
		private drawable() { }
		public static int icon = 2131165373;
		public static int push = 2131165396;
		public static int qmgs_splash_icon = 2131165397;
		public static int splash = 2131165413;
	}
	public static final class string {
		private string() { }
		public static int app_name = 2131623964;
		public static int dcloud_privacy_prompt_accept_button_text = 2131624204;
		public static int dcloud_privacy_prompt_message = 2131624206;
		public static int dcloud_privacy_prompt_refuse_button_text = 2131624207;
		public static int dcloud_privacy_prompt_title = 2131624208;
		public static int dcloud_second_privacy_prompt_accept_button_text = 2131624215;
		public static int dcloud_second_privacy_prompt_message = 2131624216;
		public static int dcloud_second_privacy_prompt_refuse_button_text = 2131624217;
		public static int dcloud_second_privacy_prompt_title = 2131624218;
	}
	public static final class style {
		private style() { }
		public static int DCloudActivityTheme = 2131689636;
		public static int TranslucentTheme = 2131689766;
	}
	public static final class xml {
		private xml() { }
		public static int qmgs_backup_rules = 2131820546;
		public static int qmgs_data_extraction_rules = 2131820547;
	}
}

package com.lorlarix.res;

public final class R {
	private R() {
	}

	public static final class bool {

		public static final int ga_autoActivityTracking = 2131034118;
		public static final int ga_reportUncaughtExceptions = 2131034119;

		private bool() {
		}
	}

	public static final class drawable {

		public static final int app_icon = 2131230862;
		public static final int notify_icon_small = 2131231039;

		private drawable() {
		}
	}

	public static final class integer {

		public static final int google_play_services_version = 2131427334;

		private integer() {
		}
	}

	public static final class string {

		public static final int app_id = 2131886169;
		public static final int app_name = 2131886170;
		public static final int ga_trackingId = 2131886222;

		private string() {
		}
	}

}

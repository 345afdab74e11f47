package kr.renvozo.order;

public final class R {

	private R() {
	}

	public static final class color {

		private color() {
		}

		/**
		 * Resource color 'gold'.
		 */
		public static int gold = 0x7f020004;

		/**
		 * Resource color 'icon_back'.
		 */
		public static int icon_back = 0x7f020005;

		/**
		 * Resource color 'ink'.
		 */
		public static int ink = 0x7f020006;

		/**
		 * Resource color 'paper'.
		 */
		public static int paper = 0x7f020009;
	}

	public static final class drawable {

		private drawable() {
		}

		/**
		 * Resource drawable 'badge'.
		 */
		public static int badge = 0x7f040000;

		/**
		 * Resource drawable 'icon_front'.
		 */
		public static int icon_front = 0x7f040008;
	}

	public static final class mipmap {

		private mipmap() {
		}

		/**
		 * Resource mipmap 'renvozo'.
		 */
		public static int renvozo = 0x7f080000;
	}

	public static final class raw {

		private raw() {
		}

		/**
		 * Resource raw 'dingdong'.
		 */
		public static int dingdong = 0x7f090000;
	}

	public static final class style {

		private style() {
		}

		/**
		 * Resource style 'App'.
		 */
		public static int App = 0x7f0b0000;
	}

	public static final class xml {

		private xml() {
		}

		/**
		 * Resource xml 'files'.
		 */
		public static int files = 0x7f0d0000;

		/**
		 * Resource xml 'network'.
		 */
		public static int network = 0x7f0d0001;
	}
}

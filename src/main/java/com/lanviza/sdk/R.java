package com.lanviza.sdk;

public final class R {
	private R() {}

	public static final class style {
		public static final int LanviZaDialog = 0x7f100107;

		private style() {}
	}
}

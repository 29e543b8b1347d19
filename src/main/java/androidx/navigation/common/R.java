package androidx.navigation.common;

public final class R {

	private R() {}

	public static final class attr {
		private attr() {}
		public static int action = 2130968576;
		public static int argType = 2130968627;
		public static int destination = 2130968697;
		public static int enterAnim = 2130968728;
		public static int exitAnim = 2130968729;
		public static int launchSingleTop = 2130968779;
		public static int mimeType = 2130968803;
		public static int nullable = 2130968811;
		public static int popEnterAnim = 2130968827;
		public static int popExitAnim = 2130968828;
		public static int popUpTo = 2130968829;
		public static int popUpToInclusive = 2130968830;
		public static int popUpToSaveState = 2130968831;
		public static int restoreState = 2130968853;
		public static int route = 2130968856;
		public static int startDestination = 2130968905;
		public static int uri = 2130968969;
	}

	public static final class styleable {
		private styleable() {}
		public static int[] NavAction = { 16842960, 2130968697, 2130968728, 2130968729, 2130968779, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968853 };
		public static int NavAction_android_id = 0;
		public static int NavAction_destination = 1;
		public static int NavAction_enterAnim = 2;
		public static int NavAction_exitAnim = 3;
		public static int NavAction_launchSingleTop = 4;
		public static int NavAction_popEnterAnim = 5;
		public static int NavAction_popExitAnim = 6;
		public static int NavAction_popUpTo = 7;
		public static int NavAction_popUpToInclusive = 8;
		public static int NavAction_popUpToSaveState = 9;
		public static int NavAction_restoreState = 10;
		public static int[] NavArgument = { 16842755, 16843245, 2130968627, 2130968811 };
		public static int NavArgument_android_name = 0;
		public static int NavArgument_android_defaultValue = 1;
		public static int NavArgument_argType = 2;
		public static int NavArgument_nullable = 3;
		public static int[] NavDeepLink = { 16844014, 2130968576, 2130968803, 2130968969 };
		public static int NavDeepLink_android_autoVerify = 0;
		public static int NavDeepLink_action = 1;
		public static int NavDeepLink_mimeType = 2;
		public static int NavDeepLink_uri = 3;
		public static int[] NavGraphNavigator = { 2130968905 };
		public static int NavGraphNavigator_startDestination = 0;
		public static int[] Navigator = { 16842753, 16842960, 2130968856 };
		public static int Navigator_android_label = 0;
		public static int Navigator_android_id = 1;
		public static int Navigator_route = 2;
	}

}

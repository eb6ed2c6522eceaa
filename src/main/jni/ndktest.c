/*
 * ndktest: the settings that MainActivity and SettingActivity read through their native methods.
 * Each function returns one plain string. SERVICE_URL, the karaoke service's address (web site,
 * pairing and update checks, SignalR hub), comes from the build setting service.url.
 */
#include <jni.h>

#define SETTING(activity, method, value) \
	JNIEXPORT jstring JNICALL Java_net_evrora_EvroRaPlus_karaoke_##activity##_##method(JNIEnv *env, jobject self) \
	{ \
		return (*env)->NewStringUTF(env, value); \
	}

/* Values that two places read must agree. */
#define PREFERENCES "AutoUpdateApk"
#define MD5_TIME_KEY "apkmd5time"
#define DEVICE_ID_FORMAT "%08X"
#define DEVICE_ID_PREFIX "KP"
#define HUB_NAME "PlayerHub"
#define ACCEPT_PAIR "1"

SETTING(MainActivity, linkab, SERVICE_URL)
SETTING(MainActivity, hvn1000, SERVICE_URL)
SETTING(MainActivity, hvn1001, HUB_NAME)
SETTING(MainActivity, hvn1002, MD5_TIME_KEY)
SETTING(MainActivity, hvn1003, PREFERENCES)
SETTING(MainActivity, hvn1004, DEVICE_ID_FORMAT)
SETTING(MainActivity, hvn1005, "RegisterPlayer")
SETTING(MainActivity, hvn1006, "deviceid")
SETTING(MainActivity, hvn1007, "devicename")
SETTING(MainActivity, hvn1008, "sessionid")
SETTING(MainActivity, hvn1009, "appversion")
SETTING(MainActivity, hvn1010, SERVICE_URL "api/pair?")
SETTING(MainActivity, hvn1011, "POST")
SETTING(MainActivity, hvn1012, "Content-Type")
SETTING(MainActivity, hvn1013, "application/x-www-form-urlencoded")
SETTING(MainActivity, hvn1014, "Accept")
SETTING(MainActivity, hvn1015, "application/json")
SETTING(MainActivity, hvn1016, "none")
SETTING(MainActivity, hvn1017, "pair")
SETTING(MainActivity, hvn1018, "request")
SETTING(MainActivity, hvn1019, "devicename")
SETTING(MainActivity, hvn1020, "pairid")
SETTING(MainActivity, hvn1021, "extra")
SETTING(MainActivity, hvn1022, "pairRequest")
SETTING(MainActivity, hvn1023, "AcceptPair")
SETTING(MainActivity, hvn1024, "DeclinePair")
SETTING(MainActivity, hvn1025, DEVICE_ID_PREFIX)
SETTING(MainActivity, hvn1026, "SessionId")
SETTING(MainActivity, hvn1033, "MD5")
SETTING(MainActivity, hvn1034, "0")
SETTING(MainActivity, hvn1050, "ReportPair")
SETTING(MainActivity, hvn1051, ACCEPT_PAIR)
SETTING(MainActivity, hvn1052, "RefusePair")
SETTING(MainActivity, hvn1053, "Đồng ý")
SETTING(MainActivity, hvn1054, "Từ chối")
SETTING(MainActivity, hvn1055, "pkgname")
SETTING(MainActivity, hvn1056, "versioncode")
SETTING(MainActivity, hvn1057, "md5")
SETTING(MainActivity, hvn1058, SERVICE_URL "api/update?")
SETTING(MainActivity, hvn1059, "none")
SETTING(MainActivity, hvn1060, "status")
SETTING(MainActivity, hvn1061, "link")
SETTING(MainActivity, hvn1062, "update")
SETTING(MainActivity, hvn1063, "0")
SETTING(MainActivity, hvn1064, "/hatvoinhauplayer.apk")
SETTING(MainActivity, hvn1065, "hatvoinhauplayer.apk")
SETTING(MainActivity, hvn1066, "apkmd5")
SETTING(MainActivity, hvn1067, MD5_TIME_KEY)
SETTING(MainActivity, hvn1068, "application/vnd.android.package-archive")

SETTING(SettingActivity, hvn1069, ACCEPT_PAIR)
SETTING(SettingActivity, hvn1070, SERVICE_URL)
SETTING(SettingActivity, hvn1071, HUB_NAME)
SETTING(SettingActivity, hvn1072, DEVICE_ID_FORMAT)
SETTING(SettingActivity, hvn1073, DEVICE_ID_PREFIX)
SETTING(SettingActivity, hvn1074, "CancelPair")

/*
 * Holds the absolute base addresses of the app's web services on its main host, login host and
 * client host. The fields are public, static and not final, so any class can read or reassign
 * them.
 */
package app.api;

public class Urls {

	public static String CLIENT_JSON_URL = "https://app-host.example/clientjson";
	public static String BASE_URL = "https://app-host.example/";
	public static String HOST_URL = "https://app-host.example";
	public static String APP_URL = "https://app-host.example/app/";
	
	public static String REGISTER_URL = "https://login.app-host.example/app/register";
	public static String FORGOT_PASSWORD_URL = "https://login.app-host.example/app/forgotpassword";
	public static String LOGIN_APP_URL = "https://login.app-host.example/app/";

	public static String CLIENT_HOST_URL = "https://client.app-host.example/";

}

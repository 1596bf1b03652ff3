package quarivia;

/*
 * Set-up before HTTP work (HttpFileUploader and the HTTP requests of the API).
 */
public class Utils {
	public static void prepare() {
		// connections are not kept open between uploads
		System.setProperty("http.keepAlive", "false");
	}
}

package cn.sharesdk.instapaper;

import android.content.Context;
import android.text.TextUtils;

/**
 * The sign-in page shown in the authorize page. Its form loads the authorize url with the marker
 * and the u and p values, which InstapaperWebClient intercepts.
 */
public class LoginHtml {
	public static String loginPage(Context context) {
		// errorPage fills the empty red paragraph and the empty u value by text replacement, so
		// that markup must stay exactly as written.
		return "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head><body>"
			+ "<h3>Sign in to Instapaper</h3><p style=\"color:red\"></p>"
			+ "<form method=\"get\" action=\"instapaper://auth/\">"
			+ "<input type=\"hidden\" name=\"ID_SIGN\" value=\"OWELJSFPWECSFEW\"/>"
			+ "<p>Email or username<br/><input type=\"text\" name=\"u\" value=\"\"/></p>"
			+ "<p>Password<br/><input type=\"password\" name=\"p\"/></p>"
			+ "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
	}

	/**
	 * The form again with the user name filled in and why signing in failed: status -1 is a local
	 * failure with its error text, any other status is the server's answer.
	 */
	public static String errorPage(Context context, int status, String error, String username) {
		// For example, status 401 or 403 gives the wrong-credentials text, and 500 gives "(status
		// 500)".
		String msg = status == -1 ? "Could not sign in: " + error
			: status == 401 || status == 403 ? "Wrong email, username or password."
			: "Instapaper refused to sign you in (status " + status + ").";
		// Both inserts are HTML-encoded so they can't break the markup; a null username leaves the
		// field empty.
		return loginPage(context).replace("red\">", "red\">" + TextUtils.htmlEncode(msg))
			.replace("\"u\" value=\"", "\"u\" value=\"" + TextUtils.htmlEncode(username == null ? "" : username));
	}
}

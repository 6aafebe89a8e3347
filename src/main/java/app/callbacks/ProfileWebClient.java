/*
 * Routes link clicks and page loads for a WebView hosted by either a DoctorActivity or a
 * VendorActivity, with mode choosing which one. shouldOverrideUrlLoading sends matching support
 * and messaging links out as Android intents through the host and lets the WebView load everything
 * else. onPageFinished checks the page origin against the list for the current mode. On a match,
 * it reads the cached profile from the "nomad_auth_cache" preferences. It then builds a JavaScript
 * snippet that stores the profile in localStorage, fills name and email elements, and keeps
 * reapplying them as the DOM changes.
 */
package app.callbacks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.torbezo.genetics.DoctorActivity;
import com.torbezo.genetics.VendorActivity;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * The host and mode fields are set once in the constructor and never change, so one instance
 * always takes the same branch in both callbacks.
 */
public final class ProfileWebClient extends WebViewClient {
    // The portals' own origins, the only pages that get the cached profile
    private static final List<String> VENDOR_ORIGINS = Arrays.asList("https://vendor-portal.example", "https://sales-tools.example");
    private static final List<String> DOCTOR_ORIGINS = Collections.singletonList("https://doctor-portal.example");

    /**
     * A mode of 0 selects DoctorActivity and DOCTOR_ORIGINS; any other value selects
     * VendorActivity and VENDOR_ORIGINS.
     */
    public final int mode;
    /**
     * The host is cast to the class that mode implies. The constructor does not check that the two
     * agree.
     */
    public final AppCompatActivity host;

    /**
     * Nothing is validated here. A host whose class does not match mode only fails later, at the
     * cast inside the callbacks.
     */
    public ProfileWebClient(AppCompatActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    // An intent:// link as the intent it names, in the safe form: browsable, with no component or selector
    private static Intent parseIntentLink(String urlString) throws URISyntaxException {
        Intent intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME);
        // With the BROWSABLE category added, the system resolves the intent only to activities
        // that declare that category.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The component and selector are cleared after parsing because parseUri may have set them
        // from the link. The system then resolves the intent by action, data and category instead
        // of by a named target.
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    // Support and WhatsApp links are handed to external apps instead of the WebView
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both branches apply the same rules. They differ only in which activity class the host is
        // cast to before startActivity.
        switch (mode) {
            case 0:
                // A null request, URL or URL string returns false, so the WebView loads the
                // navigation itself.
                if (request != null) {
                    Uri url = request.getUrl();
                    if (url != null) {
                        String urlString = url.toString();
                        if (urlString != null) {
                            if (
                                urlString.contains("helpdesk.example/device-upload") ||
                                urlString.startsWith("whatsapp://") ||
                                urlString.startsWith("intent://") ||
                                urlString.contains("api.whatsapp.com")
                            ) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                                    if (urlString.startsWith("intent://")) intent = parseIntentLink(urlString);
                                    ((DoctorActivity) host).startActivity(intent);
                                    // Returning true tells the WebView that the navigation was
                                    // handled, so the page does not leave its current URL.
                                    return true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Links that do not match, and matched links whose launch failed, are
                            // left to the base WebViewClient to decide.
                            return super.shouldOverrideUrlLoading(view, request);
                        }
                    }
                }
                // This is reached only when the request, its URL or the URL text is null.
                return false;
            // Every mode other than 0 lands here, not just one particular value.
            default:
                // These null checks behave exactly like the mode 0 branch, returning false when
                // any value is missing.
                if (request != null) {
                    Uri url = request.getUrl();
                    if (url != null) {
                        String urlString = url.toString();
                        if (urlString != null) {
                            if (
                                urlString.contains("helpdesk.example/device-upload") ||
                                urlString.startsWith("whatsapp://") ||
                                urlString.startsWith("intent://") ||
                                urlString.contains("api.whatsapp.com")
                            ) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                                    if (urlString.startsWith("intent://")) intent = parseIntentLink(urlString);
                                    ((VendorActivity) host).startActivity(intent);
                                    return true;
                                } catch (Exception e) {
                                    // A failure is logged and control reaches the base class call
                                    // below, so the link may still load inside the WebView.
                                    e.printStackTrace();
                                }
                            }
                            return super.shouldOverrideUrlLoading(view, request);
                        }
                    }
                }
                return false;
        }
    }

    // Injects the cached user profile into the loaded page when it is one of the portal's own
    @Override
    public final void onPageFinished(WebView view, String url) {
        // The base class runs first. Every early return below then skips only the profile
        // injection.
        super.onPageFinished(view, url);
        Uri page = Uri.parse(url == null ? "" : url);
        // getEncodedAuthority keeps any user info and port, which makes the origin check stricter
        // than a comparison on the host alone.
        String origin = page.getScheme() + "://" + page.getEncodedAuthority();
        // Pages from any origin outside the mode's list return here, so they never receive the
        // cached profile.
        if (!(mode != 0 ? VENDOR_ORIGINS : DOCTOR_ORIGINS).contains(origin)) return;

        if (mode != 0) {
            VendorActivity activity = (VendorActivity) host;
            try {
                // Both modes read the same "nomad_auth_cache" preferences file, so a profile
                // stored there is shared by both portals.
                SharedPreferences prefs = activity.getSharedPreferences("nomad_auth_cache", Context.MODE_PRIVATE);
                // current_uid is the only key read with a null default. Its absence means no
                // signed-in user, and nothing is injected.
                String uidVal = prefs.getString("current_uid", null);
                UserProfile profile;
                if (uidVal == null) {
                    profile = null;
                } else {
                    // The remaining fields default to empty strings. Each is also checked for null
                    // again, so UserProfile always receives non-null strings.
                    String roleVal = prefs.getString("current_role", "");
                    if (roleVal == null) roleVal = "";
                    String usernameVal = prefs.getString("current_username", "");
                    if (usernameVal == null) usernameVal = "";
                    String firstNameVal = prefs.getString("current_first_name", "");
                    if (firstNameVal == null) firstNameVal = "";
                    String lastNameVal = prefs.getString("current_last_name", "");
                    if (lastNameVal == null) lastNameVal = "";
                    String emailVal = prefs.getString("current_email", "");
                    if (emailVal == null) emailVal = "";
                    profile = new UserProfile(uidVal, roleVal, usernameVal, firstNameVal, lastNameVal, emailVal);
                }
                // This returns when no uid was cached, leaving the page's localStorage and DOM
                // untouched.
                if (profile == null) return;

                // Every value is passed through VendorActivity.escapeForJs before it is placed
                // inside a single-quoted JavaScript string literal in the script below.
                String uidEsc = VendorActivity.escapeForJs(profile.uid);
                String name = profile.displayName();
                // When displayName() returns an empty string, the username is used. For example,
                // empty first and last names with the username "jdoe" give "jdoe".
                String displayName = name.length() != 0 ? name : profile.username;

                String script = StringsKt.trimIndent(
                        "(function(){\n" +
                        "              try{\n" +
                        "                localStorage.setItem('nomad_profile_uid', '" + uidEsc + "');\n" +
                        "                localStorage.setItem('nomad_profile_name', '" + VendorActivity.escapeForJs(displayName) + "');\n" +
                        "                localStorage.setItem('nomad_profile_email', '" + VendorActivity.escapeForJs(profile.email) + "');\n" +
                        "                localStorage.setItem('nomad_profile_username', '" + VendorActivity.escapeForJs(profile.username) + "');\n" +
                        "                localStorage.setItem('nomad_profile_role', '" + VendorActivity.escapeForJs(profile.role) + "');\n" +
                        "\n" +
                        "                if(!window.__nomadProfileObserverInstalled){\n" +
                        "                  window.__nomadProfileObserverInstalled = true;\n" +
                        "\n" +
                        "                  function applyProfile(){\n" +
                        "                    try{\n" +
                        "                      const name = localStorage.getItem('nomad_profile_name') || '';\n" +
                        "                      const email = localStorage.getItem('nomad_profile_email') || '';\n" +
                        "                      const username = localStorage.getItem('nomad_profile_username') || '';\n" +
                        "                      const finalName = (name && name.trim().length) ? name : username;\n" +
                        "\n" +
                        "                      const selectorsName = ['#profileName','.profile-name','.user-name','[data-profile-name]','[data-user-name]'];\n" +
                        "                      const selectorsEmail = ['#profileEmail','.profile-email','.user-email','[data-profile-email]','[data-user-email]'];\n" +
                        "\n" +
                        "                      selectorsName.forEach(sel => {\n" +
                        "                        const el = document.querySelector(sel);\n" +
                        "                        if(el && finalName) el.textContent = finalName;\n" +
                        "                      });\n" +
                        "                      selectorsEmail.forEach(sel => {\n" +
                        "                        const el = document.querySelector(sel);\n" +
                        "                        if(el && email) el.textContent = email;\n" +
                        "                      });\n" +
                        "\n" +
                        "                      document.querySelectorAll('body *').forEach(el => {\n" +
                        "                        if(el.children && el.children.length === 0){\n" +
                        "                          const t = (el.textContent || '').trim();\n" +
                        "                          if(t === 'Usuario demo' && finalName) el.textContent = finalName;\n" +
                        "                          if(t === 'admin@company.example' && email) el.textContent = email;\n" +
                        "                        }\n" +
                        "                      });\n" +
                        "                      \n" +
                        "                      // Ocultar mensajes de \"Escáner disponible en app nativa\"\n" +
                        "                      document.querySelectorAll('div, p, span, a, button').forEach(el => {\n" +
                        "                        if(el.children.length === 0) {\n" +
                        "                          const text = (el.textContent || '').toLowerCase();\n" +
                        "                          if(text.indexOf('nativa') > -1 && text.indexOf('app') > -1) {\n" +
                        "                            el.style.setProperty('display', 'none', 'important');\n" +
                        "                            let parent = el.parentElement;\n" +
                        "                            let steps = 0;\n" +
                        "                            while(parent && steps < 5) {\n" +
                        "                              parent.style.setProperty('display', 'none', 'important');\n" +
                        "                              parent.style.setProperty('opacity', '0', 'important');\n" +
                        "                              if(parent.classList && parent.classList.contains('toast')) {\n" +
                        "                                break;\n" +
                        "                              }\n" +
                        "                              parent = parent.parentElement;\n" +
                        "                              steps++;\n" +
                        "                            }\n" +
                        "                          }\n" +
                        "                        }\n" +
                        "                      });\n" +
                        "                    }catch(e){}\n" +
                        "                  }\n" +
                        "                  window.__nomadApplyProfileOnce = applyProfile;\n" +
                        "\n" +
                        "                  applyProfile();\n" +
                        "                  let timer = null;\n" +
                        "                  const obs = new MutationObserver(() => {\n" +
                        "                    clearTimeout(timer);\n" +
                        "                    timer = setTimeout(applyProfile, 120);\n" +
                        "                  });\n" +
                        "                  obs.observe(document.documentElement || document.body, { childList:true, subtree:true });\n" +
                        "                } else {\n" +
                        "                  if(window.__nomadApplyProfileOnce) window.__nomadApplyProfileOnce();\n" +
                        "                }\n" +
                        "              }catch(e){}\n" +
                        "            })();");
                // The script and the value 1 are handed to VendorScriptRunner, which is posted
                // through runOnUiThread. When onPageFinished is already on the UI thread, that
                // call runs it at once.
                activity.runOnUiThread(new VendorScriptRunner(activity, script, 1));
                return;
            } catch (Exception e) {
                // Any exception while reading preferences or building the script is swallowed. The
                // page stays as loaded, without the profile.
                return;
            }
        } else {
            // This branch mirrors the vendor one but uses DoctorActivity's escapeForJs and
            // EvaluateJsRunnable. Its script differs only in the JavaScript comments it contains.
            DoctorActivity activity = (DoctorActivity) host;
            try {
                // The keys read here are the same as in the vendor branch, so both portals see the
                // same cached user.
                SharedPreferences prefs = activity.getSharedPreferences("nomad_auth_cache", Context.MODE_PRIVATE);
                String uidVal = prefs.getString("current_uid", null);
                UserProfile profile;
                if (uidVal == null) {
                    profile = null;
                } else {
                    String roleVal = prefs.getString("current_role", "");
                    if (roleVal == null) roleVal = "";
                    String usernameVal = prefs.getString("current_username", "");
                    if (usernameVal == null) usernameVal = "";
                    String firstNameVal = prefs.getString("current_first_name", "");
                    if (firstNameVal == null) firstNameVal = "";
                    String lastNameVal = prefs.getString("current_last_name", "");
                    if (lastNameVal == null) lastNameVal = "";
                    String emailVal = prefs.getString("current_email", "");
                    if (emailVal == null) emailVal = "";
                    profile = new UserProfile(uidVal, roleVal, usernameVal, firstNameVal, lastNameVal, emailVal);
                }
                // Without a cached uid the method returns before any script is built or posted.
                if (profile == null) return;

                String uidEsc = DoctorActivity.escapeForJs(profile.uid);
                String name = profile.displayName();
                // An empty display name falls back to the username, as in the vendor branch.
                String displayName = name.length() != 0 ? name : profile.username;

                // This script has the same behaviour as the vendor snippet. Because both use the
                // same window flags, only the first injection into a given window installs the
                // observer.
                String script = StringsKt.trimIndent(
                        "(function(){\n" +
                        "              try{\n" +
                        "                // Guardar perfil en localStorage (por si tu web lo quiere leer)\n" +
                        "                localStorage.setItem('nomad_profile_uid', '" + uidEsc + "');\n" +
                        "                localStorage.setItem('nomad_profile_name', '" + DoctorActivity.escapeForJs(displayName) + "');\n" +
                        "                localStorage.setItem('nomad_profile_email', '" + DoctorActivity.escapeForJs(profile.email) + "');\n" +
                        "                localStorage.setItem('nomad_profile_username', '" + DoctorActivity.escapeForJs(profile.username) + "');\n" +
                        "                localStorage.setItem('nomad_profile_role', '" + DoctorActivity.escapeForJs(profile.role) + "');\n" +
                        "\n" +
                        "                // Inyectar una sola vez y mantenerlo vivo para apps SPA (tabs internos)\n" +
                        "                if(!window.__nomadProfileObserverInstalled){\n" +
                        "                  window.__nomadProfileObserverInstalled = true;\n" +
                        "\n" +
                        "                  function applyProfile(){\n" +
                        "                    try{\n" +
                        "                      const name = localStorage.getItem('nomad_profile_name') || '';\n" +
                        "                      const email = localStorage.getItem('nomad_profile_email') || '';\n" +
                        "                      const username = localStorage.getItem('nomad_profile_username') || '';\n" +
                        "                      const finalName = (name && name.trim().length) ? name : username;\n" +
                        "\n" +
                        "                      // Intentar selectores comunes\n" +
                        "                      const selectorsName = ['#profileName','.profile-name','.user-name','[data-profile-name]','[data-user-name]'];\n" +
                        "                      const selectorsEmail = ['#profileEmail','.profile-email','.user-email','[data-profile-email]','[data-user-email]'];\n" +
                        "\n" +
                        "                      selectorsName.forEach(sel => {\n" +
                        "                        const el = document.querySelector(sel);\n" +
                        "                        if(el && finalName) el.textContent = finalName;\n" +
                        "                      });\n" +
                        "                      selectorsEmail.forEach(sel => {\n" +
                        "                        const el = document.querySelector(sel);\n" +
                        "                        if(el && email) el.textContent = email;\n" +
                        "                      });\n" +
                        "\n" +
                        "                      // Reemplazar textos hardcodeados que suelen venir por defecto\n" +
                        "                      document.querySelectorAll('body *').forEach(el => {\n" +
                        "                        if(el.children && el.children.length === 0){\n" +
                        "                          const t = (el.textContent || '').trim();\n" +
                        "                          if(t === 'Usuario demo' && finalName) el.textContent = finalName;\n" +
                        "                          if(t === 'admin@company.example' && email) el.textContent = email;\n" +
                        "                        }\n" +
                        "                      });\n" +
                        "                      \n" +
                        "                      // Ocultar mensajes de \"Escáner disponible en app nativa\"\n" +
                        "                      document.querySelectorAll('div, p, span, a, button').forEach(el => {\n" +
                        "                        if(el.children.length === 0) {\n" +
                        "                          const text = (el.textContent || '').toLowerCase();\n" +
                        "                          if(text.indexOf('nativa') > -1 && text.indexOf('app') > -1) {\n" +
                        "                            el.style.setProperty('display', 'none', 'important');\n" +
                        "                            let parent = el.parentElement;\n" +
                        "                            let steps = 0;\n" +
                        "                            while(parent && steps < 5) {\n" +
                        "                              parent.style.setProperty('display', 'none', 'important');\n" +
                        "                              parent.style.setProperty('opacity', '0', 'important');\n" +
                        "                              if(parent.classList && parent.classList.contains('toast')) {\n" +
                        "                                break;\n" +
                        "                              }\n" +
                        "                              parent = parent.parentElement;\n" +
                        "                              steps++;\n" +
                        "                            }\n" +
                        "                          }\n" +
                        "                        }\n" +
                        "                      });\n" +
                        "                    }catch(e){}\n" +
                        "                  }\n" +
                        "                  window.__nomadApplyProfileOnce = applyProfile;\n" +
                        "\n" +
                        "                  // Ejecutar ahora y en cada cambio del DOM (SPA)\n" +
                        "                  applyProfile();\n" +
                        "                  let timer = null;\n" +
                        "                  const obs = new MutationObserver(() => {\n" +
                        "                    clearTimeout(timer);\n" +
                        "                    timer = setTimeout(applyProfile, 120);\n" +
                        "                  });\n" +
                        "                  obs.observe(document.documentElement || document.body, { childList:true, subtree:true });\n" +
                        "                } else {\n" +
                        "                  // Si ya existe el observer, solo aplica una vez\n" +
                        "                  if(window.__nomadApplyProfileOnce) window.__nomadApplyProfileOnce();\n" +
                        "                }\n" +
                        "              }catch(e){}\n" +
                        "            })();");
                // The finished script and the value 1 go to EvaluateJsRunnable, posted on the
                // activity's UI thread.
                activity.runOnUiThread(new EvaluateJsRunnable(activity, script, 1));
                return;
            } catch (Exception e) {
                // Failures here are dropped silently, just as in the vendor branch.
                return;
            }
        }
    }
}

/*
 * Probes the signed-in account with a GET to /api/me and sends the user back to login when it is
 * answered with 401.
 */
package app.lines

import com.privivex.tv.MainActivity

internal class CheckAccount(private val activity: MainActivity) {
      suspend operator fun invoke() {
          try {
              // The response body is discarded; only whether the call throws matters.
              activity.account.apiClient().request("GET", "/api/me")
          } catch (unauthorized: ErrorCodeException) {
              if (unauthorized.code == 401) {
                  activity.returnToLogin()
              }
          } catch (ignored: Exception) {
              // Only a rejected sign-in (401) leads back to login.
          }
    }
}

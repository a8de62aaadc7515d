/*
 * Hosts the Flutter UI and answers two method channels: one forwards update checks, downloads and
 * installs to ClientUpdates, the other reports and requests the permissions background navigation
 * needs. Checks and downloads run on plain worker threads and post every reply back through
 * runOnUiThread. Runtime permission requests share pendingPermission and pendingCode:
 * requestNavigationPermission stores the Dart result, and onRequestPermissionsResult answers it
 * when the system dialog returns. Only one such request can be outstanding at a time.
 */
package com.fenrinia.fenrinia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
  /**
   * The Dart reply waiting for the system permission dialog; non-null means a request is in flight
   * and blocks new ones.
   */
  private var pendingPermission: MethodChannel.Result? = null
  /**
   * Request code paired with pendingPermission, so permission callbacks carrying any other code
   * are ignored.
   */
  private var pendingCode: Int? = null

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    // Called on every engine configuration, before either channel handler is registered.
    ClientUpdates.schedule(this)
    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "chinago/client_updates",
    ).setMethodCallHandler { call, result ->
      when (call.method) {
        "version" -> {
          val info = packageManager.getPackageInfo(packageName, 0)
          // Joins versionName with the build number from ClientUpdates.code, for example "1.4 ·
          // сборка 37".
          result.success("${info.versionName} · сборка ${ClientUpdates.code(this)}")
        }
        "cancelDownload" -> {
          ClientUpdates.cancelDownload()
          result.success(true)
        }
        "downloadStatus" -> result.success(ClientUpdates.downloadStatus())
        "installIfAllowed" -> try {
          // Android versions before 8 have no per-app install-sources permission, so install is
          // attempted directly; otherwise install is skipped and false is returned until the user
          // allows it.
          val canInstall =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
              packageManager.canRequestPackageInstalls()
          result.success(if (canInstall) ClientUpdates.install(this) else false)
        } catch (error: Exception) {
          result.error("update_install", error.message, null)
        }
        "check" -> Thread {
          try {
            // A missing or null "force" argument counts as false, because only an explicit true
            // passes the comparison.
            val update = ClientUpdates.check(
              this,
              call.argument<Boolean>("force") == true,
            )
            // A null update replies null; otherwise the reply is the update's toString text.
            runOnUiThread { result.success(update?.toString()) }
          } catch (error: Exception) {
            // Any failure is reported with the same fixed message, whatever its cause.
            runOnUiThread {
              result.error(
                "update_check",
                "Не удалось проверить обновления. Проверьте интернет и попробуйте ещё раз.",
                null,
              )
            }
          }
        }.start()
        "download" -> try {
          // beginDownload runs on the calling thread, so a failure to start is reported by the
          // outer catch before any worker thread exists.
          val session = ClientUpdates.beginDownload()
          Thread {
            try {
              ClientUpdates.download(this, session)
              runOnUiThread { result.success(true) }
            } catch (error: Exception) {
              runOnUiThread {
                // UpdateTransfer.Cancelled gets its own error code, so Dart can tell a
                // cancellation apart from a failed download.
                val code =
                  if (error is UpdateTransfer.Cancelled) "update_cancelled"
                  else "update_download"
                result.error(code, error.message ?: "Не удалось загрузить обновление", null)
              }
            }
          }.start()
        } catch (error: Exception) {
          result.error("update_download", error.message, null)
        }
        "install" -> try {
          result.success(ClientUpdates.install(this))
        } catch (error: Exception) {
          result.error("update_install", error.message, null)
        }
        else -> result.notImplemented()
      }
    }
    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "chinago/background_navigation",
    ).setMethodCallHandler { call, result ->
      when (call.method) {
        "status" -> result.success(
          mapOf(
            "backgroundGranted" to (
              Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                checkSelfPermission(
                  Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
              ),
            "notificationsGranted" to (
              Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                checkSelfPermission(
                  Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
              ),
            "backgroundOptionLabel" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              // On Android 11 and later this is the system's own label for the always-allow
              // option; older versions get fixed text.
              packageManager.backgroundPermissionOptionLabel.toString()
            } else {
              "Разрешить в любом режиме"
            },
          ),
        )
        "requestNotifications" -> {
          // Below Android 13 notifications need no runtime grant, so the call replies true at
          // once.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNavigationPermission(
              Manifest.permission.POST_NOTIFICATIONS,
              2081,
              result,
            )
          } else {
            result.success(true)
          }
        }
        "openBackgroundSettings" -> {
          // Android 10 asks for background location directly; from Android 11 on the app settings page is opened.
          if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            requestNavigationPermission(
              Manifest.permission.ACCESS_BACKGROUND_LOCATION,
              2082,
              result,
            )
          } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
              startActivity(
                Intent(
                  Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                  Uri.parse("package:$packageName"),
                ),
              )
              result.success(true)
            } catch (_: Exception) {
              result.success(false)
            }
          } else {
            // Below Android 10 background location is not a separate permission, so nothing is
            // requested.
            result.success(true)
          }
        }
        else -> result.notImplemented()
      }
    }
  }

  @Suppress("DEPRECATION")
  private fun requestNavigationPermission(
    permission: String,
    code: Int,
    result: MethodChannel.Result,
  ) {
    // An existing grant is answered immediately, without touching the pending state.
    if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
      result.success(true)
      return
    }
    // Only one Result can be stored, so a second request made while a dialog is open is rejected
    // instead of replacing the first.
    if (pendingPermission != null) {
      result.error(
        "permission_busy",
        "Дождитесь ответа на запрос разрешения",
        null,
      )
      return
    }
    pendingPermission = result
    pendingCode = code
    // The stored result is answered later by onRequestPermissionsResult.
    requestPermissions(arrayOf(permission), code)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == pendingCode) {
      val result = pendingPermission
      // Both fields are cleared before replying, so the next request can start.
      pendingPermission = null
      pendingCode = null
      // An empty grantResults array, as from an interrupted dialog, replies false.
      result?.success(
        grantResults.isNotEmpty() &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED,
      )
    }
  }
}

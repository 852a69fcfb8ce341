package com.obnerex.community

import android.app.Activity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.navigation.NavigationPosition
import com.obnerex.community.permissions.Permission
import com.obnerex.community.scopes.AppScope
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch

/**
 * The main activity's permissions, by request code: each system answer goes to the permission that
 * asked under that code. A code no permission holds goes to the shown tab's file chooser.
 */
class CommunitiesWebviewPermissionManager(
    private val navigationPosition: NavigationPosition
) {
    private val permissions = CopyOnWriteArrayList<Permission>()

    /**
     * A permission added again under a code already held replaces the older one.
     */
    fun addPermissions(vararg added: Permission) {
        added.forEach { permission ->
            permissions.removeAll { it.code() == permission.code() }
            permissions.add(permission)
        }
    }

    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        val permission = this.permissions.firstOrNull { it.code() == requestCode }
        if (permission != null) {
            permission.onRequestPermissionsResult(activity, permissions, grantResults)
        } else {
            GlobalServices.logger.i("No permission asked under $requestCode; handing the answer to the file chooser")
            AppScope.launch {
                (navigationPosition.current() as? CommunityWebViewFragment)
                    ?.engine?.webChromeClient?.fileChooserManager?.handlePermissionsResult(requestCode, grantResults)
            }
        }
    }
}

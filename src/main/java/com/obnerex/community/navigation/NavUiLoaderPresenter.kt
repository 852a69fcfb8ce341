/*
 * Builds the activity's content from loaded fragments, either as one web view or as a bottom
 * navigation bar with an optional "More" overflow list. Both build paths run in the activity's
 * coroutine context and open the WebAppLoaded and CommunityLoad markers before the work, closing
 * them after it. Each path adds fragments to the fragment container, sets the view model's content
 * experience, and then asks tabNavigator2 to show tab 0. In the native path, candidates beyond the
 * bar's capacity go to NavMoreItemAdapter, and clicks in that list are routed to selectMoreTab.
 */
package com.obnerex.community.navigation

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.ContentExperience
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.sso.IdpFragment

import java.net.URI

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NavUiLoaderPresenter(
    internal val tabNavigator2: TabNavigator2,
    markerScope: MarkerScope<GlobalMarker>
) : UiLoaderPresenter, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Read from the bottom navigation view on every access, so it always reflects the bar's
     * current capacity.
     */
    private val CommunitiesWebviewActivity.maxTabCount : Int
        get() = binding.bottomNavigation.maxItemCount

    override suspend fun onBuildSingleWebViewExperience(
        activity: CommunitiesWebviewActivity,
        first: CommunityWebViewFragment
    ) {
        // The markers are opened before the fragment is added and closed only after tab 0 is
        // shown, so they span the whole setup.
        withContext(activity.coroutineContext) {
            start(GlobalMarker.WebAppLoaded)
            start(GlobalMarker.CommunityLoad)
            activity.fragmentContainer.addFragment(first)
            activity.viewModel.contentExperience.value = ContentExperience.SingleWebView
            tabNavigator2.showTab(activity, 0)
            end(GlobalMarker.WebAppLoaded) { }
            end(GlobalMarker.CommunityLoad) { }
        }
    }

    override suspend fun onBuildNativeNavigationExperience(
        activity: CommunitiesWebviewActivity,
        candidates: FreezeCandidates,
        firstUrl: URI,
        branding: NavBranding
    ) {
        withContext(activity.coroutineContext) {
            start(GlobalMarker.WebAppLoaded)
            start(GlobalMarker.CommunityLoad)
            val maxTabCount = activity.maxTabCount

            val totalTabCount = candidates.candidates.size
            // Every candidate's fragment is added to the container, including candidates that get
            // no tab in the bar.
            candidates.forEachIndexed { idx, candidate ->
                activity.fragmentContainer.addFragment(candidate.navFragment)
                // With 5 slots and 7 candidates, only indices 0 to 3 get tabs, which keeps the
                // last slot free for More. With 5 or fewer candidates, every candidate gets its
                // own tab.
                if ((totalTabCount <= maxTabCount) || (idx < maxTabCount - 1)) {
                    mark(GlobalMarker.NativeNavigationBeginPreloadTab) { }
                    addTab(candidate, activity, idx)
                }
            }
            // The More tab exists only when the candidates cannot all fit in the bar.
            if(candidates.candidates.size > maxTabCount) {
                addMoreTab(activity, candidates, branding)
            }


            // The overflow fragment is added in every case, after all candidate fragments.
            activity.fragmentContainer.addFragment(candidates.overflow)
            /**
             * Use the bar tint color if it has been set, otherwise use whatever the existing
             * background is
             */
            val backgroundDrawable = branding.barTintColor?.let { ColorDrawable(it) }
                ?: activity.binding.bottomNavigation.background
            activity.binding.bottomNavigation.background = backgroundDrawable
            // Checked and unchecked items take different tints from the branding.
            activity.binding.bottomNavigation.itemIconTintList = buildColorSelector(
                context = activity,
                colorChecked = branding.iconTintColor,
                colorUnchecked = branding.iconTintColorUnselected
            )
            activity.binding.bottomNavigation.itemTextColor = buildColorSelector(
                context = activity,
                colorChecked = branding.textColor,
                colorUnchecked = branding.textColorUnselected
            )
            // The content experience is set before the tab is shown, as in the single web view
            // path.
            activity.viewModel.contentExperience.value = ContentExperience.NativeNavigation
            tabNavigator2.showTab(activity, 0, true)
            end(GlobalMarker.WebAppLoaded) { }
            end(GlobalMarker.CommunityLoad) { }
        }
    }

    private suspend fun addMoreTab(
        activity: CommunitiesWebviewActivity,
        candidates: FreezeCandidates,
        branding: NavBranding
    ) {
        // launch returns at once, so the More item and its list can be attached after the build
        // method has already shown tab 0.
        activity.launch {
            val maxTabCount = activity.maxTabCount
            activity.binding.bottomNavigation.menu.add(Menu.NONE,
                NativeNavigationManager.MORE_ITEM_ID,
                Menu.NONE,
                activity.getString(R.string.native_nav_more_tab_label)
            ).setIcon(AppCompatResources.getDrawable(activity, R.drawable.ic_baseline_more_horiz_24))

            // With 7 candidates and 5 slots this gives 3, which are candidates 4 to 6, exactly
            // those skipped at the tab loop above.
            val numMoreTabs = candidates.candidates.size - maxTabCount + 1

            val navMoreItemAdapter = NavMoreItemAdapter(
                activity,
                branding,
                candidates.candidates.takeLast(numMoreTabs)
            )
            // Items in the More menu follow the tabs shown in the bottom navigation
            navMoreItemAdapter.itemClickListener = { item, position ->
                activity.launch {
                    // position is the index within the More list, not within candidates, so
                    // maxTabCount is passed along with it.
                    selectMoreTab(maxTabCount, position, activity, item)
                }
            }

            activity.binding.navigationMoreMenu.adapter = navMoreItemAdapter
        }
    }

    private suspend fun addTab(
        candidate: FreezeCandidate,
        activity: CommunitiesWebviewActivity,
        idx: Int
    ) {
        // The menu item id is the candidate index. A fragment of any other type gets no menu item,
        // but its index is still used up.
        when (val fragment = candidate.navFragment) {
            is CommunityWebViewFragment -> {
                // A null menuItem gives a menu item with no title and no icon. The icon is built
                // by a suspending call.
                activity.binding.bottomNavigation.menu.add(Menu.NONE,
                    idx,
                    Menu.NONE,
                    candidate.menuItem?.name
                )
                    .setIcon(
                        candidate.menuItem?.iconDetails?.payload?.toDrawable(
                            context = activity
                        )
                    )
            }
            is IdpFragment -> {
                activity.binding.bottomNavigation.menu.add(Menu.NONE,
                    idx,
                    Menu.NONE,
                    activity.resources.getString(R.string.idp_login_button)
                )
                    .setIcon(ContextCompat.getDrawable(activity, fragment.icon))
            }
        }
    }

    /**
     * Lists the overflow candidates in the More menu, each row showing the candidate's icon and
     * name with the branding's unselected tint.
     */
    class NavMoreItemAdapter(
        val activity : CommunitiesWebviewActivity,
        private val branding: NavBranding,
        private val items : List<FreezeCandidate>
        ): RecyclerView.Adapter<NavMoreItemAdapter.NavMoreItemViewHolder>() {
        private val inflater : LayoutInflater = LayoutInflater.from(activity)
        /**
         * Assigned after construction. While it is null, row clicks do nothing.
         */
        var itemClickListener: ((FreezeCandidate, Int) -> Unit)? = null

        class NavMoreItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var iconImageView: ImageView = itemView.findViewById(R.id.native_nav_more_item_icon)
            var nameTextView: TextView = itemView.findViewById(R.id.native_nav_more_item_text)
            var itemLayout: LinearLayout = itemView.findViewById(R.id.native_nav_more_item_root)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavMoreItemViewHolder {
            val view = inflater.inflate(R.layout.native_nav_more_item, parent, false)
            return NavMoreItemViewHolder(view)

        }

        /**
         * The body runs with the candidate at this position as receiver, so menuItem and this
         * refer to that candidate.
         */
        override fun onBindViewHolder(holder: NavMoreItemViewHolder, position: Int) = with(items[position]){
            val payload = menuItem?.iconDetails?.payload
            if (payload == null) {
                // Clearing the image keeps a recycled holder from showing the icon of a previous
                // item.
                holder.iconImageView.setImageResource(android.R.color.transparent)
            } else {
                activity.launch {
                    val icon = payload.toDrawable(context = activity)
                    // A holder reused for another item meanwhile keeps that item's icon.
                    if (holder.bindingAdapterPosition == position) holder.iconImageView.setImageDrawable(icon)
                }
            }
            // The unselected color is used for both states. With no such color, no tint is set.
            branding.iconTintColorUnselected?.let { tintColor ->
                ImageViewCompat.setImageTintList(holder.iconImageView, buildColorSelector(
                    activity, tintColor, tintColor
                ))
            }

            holder.nameTextView.text = menuItem?.name
            // A new background selector is built on each bind, with a transparent unchecked color.
            holder.itemLayout.background = buildBackgroundColorSelector(
                uncheckedColor = activity.getColor(android.R.color.transparent)
            )
            holder.itemLayout.setOnClickListener {
                // Passes the candidate and the position captured when this row was bound.
                itemClickListener?.invoke(this, position)
            }
        }

        override fun getItemCount() = items.size
    }
}

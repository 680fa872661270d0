/*
 * Builds a two-level browser of collections: a vertical outer RecyclerView whose rows are each a
 * horizontal inner list of collection thumbnails. InitCollectionPreview clears the current data
 * and asks DatabaseManager for the preview list. Its handler stores the collection map and the row
 * layouts, reports a CollectionExplorerStat to the listener, and refreshes the outer list.
 * InitRecentCollections works the same way for the optional recents strip. PartGroupAdapter turns
 * each outer row into either a layout or the recents strip, and gives it its own
 * CollectionListAdapter. A tap on an item starts PartActivity for a collection, or a new
 * CollectionExplorerActivity for a group.
 */
package com.talvelio.common.util

import android.content.Intent
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.database.PartData
import com.exception.ELog
import com.manage.DatabaseManager
import com.talvelio.common.CollectionExplorerActivity
import com.talvelio.common.PartActivity
import com.talvelio.common.R

/**
 * act supplies resources, the inflater and ScaleParams. appNum is sent with every request and
 * compared with arg1 of preview replies. listener only hears the outcome of preview requests,
 * never of recents requests.
 */
class CollectionExplorerHelper(private val act : ZActivity, private var appNum : Int, private val collectionsRecyclerView : RecyclerView, private val showRecentCollection : Boolean, private val listener : (CollectionExplorerStat) -> Unit) {

    /**
     * Handles replies to GetCollectionRecentList. A reply with a null array keeps the previous
     * recents, and a reply of any other message type is only logged.
     */
    private val GetRecentCollectionsHandler = { msg : Message? ->
        if (msg != null) {
            if (msg.what == DatabaseManager.MessageType.COLLECTION_RECENT_LIST.ordinal) {
                val collectionList = msg.obj as Array<PartData.PartCommon>?
                if (collectionList != null) {
                    // Keyed by collection id; if two entries share an id, the later one wins. The
                    // refresh below makes PartGroupAdapter recount its rows, so the recents strip
                    // appears or disappears to match.
                    recentCollectionList = collectionList.associate { it.id to it }

                    collectionsRecyclerView.adapter?.notifyDataSetChanged()

                }
            } else {
                ELog.Log("GetRecentCollectionsHandler database manager return another message type: ${msg.what}")
            }
        }
        Unit
    }

    /**
     * Handles replies to GetCollectionPreviewList. On success arg1 carries the app number; when
     * obj is null, arg1 carries a DatabaseManager.Errors ordinal instead.
     */
    private val GetCollectionPreviewHandler = { msg : Message? ->
        if (msg != null) {
            if (msg.what == DatabaseManager.MessageType.MAIN_PAGE_PREVIEW_LIST.ordinal) {
                if (msg.obj != null) {
                    // A successful reply for another app number is dropped without notifying the
                    // listener, for example one still in flight after SetAppNum changed appNum.
                    if (msg.arg1 == appNum) {
                        val t = msg.obj as android.util.Pair<Map<Int, PartData.PartCommon>, List<PartData.CollectionLayout>>
                        collectionList = t.first
                        visualizeLayoutList = t.second

                        // The listener is told OK before the outer list is redrawn with the new
                        // data.
                        listener(CollectionExplorerStat.OK)

                        collectionsRecyclerView.adapter?.notifyDataSetChanged()
                    }
                } else if (msg.arg1 == DatabaseManager.Errors.SERVER_CONNECTION.ordinal) {
                    listener(CollectionExplorerStat.ERROR_CONNECTION)
                } else {
                    // Any error code other than SERVER_CONNECTION, including an unknown one, is
                    // reported as a bad response.
                    listener(CollectionExplorerStat.ERROR_BAD_RESPONSE)
                }
            } else {
                ELog.Log("GetCollectionPreviewHandler database manager return another message type: ${msg.what}")
            }
        }
        Unit
    }

    /**
     * An empty map means PartGroupAdapter shows no recents row.
     */
    private var recentCollectionList : Map<Int, PartData.PartCommon> = mapOf()
    /**
     * Looked up by the ids in each layout's collectionList when a layout is bound.
     */
    private var collectionList : Map<Int, PartData.PartCommon> = mapOf()
    /**
     * One outer row per entry, in this order, plus the recents row when there is one.
     */
    private var visualizeLayoutList : List<PartData.CollectionLayout> = listOf()
    // the group asked of the server (CollectionExplorerActivity's queryParam); empty for the home page
    var queryParam = ""

    /**
     * The outer list is vertical, and its adapter reads the three data fields above directly
     * through this helper.
     */
    init {
        collectionsRecyclerView.layoutManager = LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false)
        collectionsRecyclerView.adapter = PartGroupAdapter(this)
    }

    /**
     * Clears the data and redraws first, so old rows vanish while the request is pending. Set
     * queryParam before calling, because it is read when the request is sent.
     */
    fun InitCollectionPreview() {
        collectionList = mapOf()
        visualizeLayoutList = listOf()
        collectionsRecyclerView.adapter?.notifyDataSetChanged()

        DatabaseManager.GetCollectionPreviewList(appNum, ZActivity.Companion.WeakReferenceHandler(GetCollectionPreviewHandler), queryParam)
    }

    /**
     * Does nothing when showRecentCollection is false, so recentCollectionList stays empty and no
     * recents row is ever shown.
     */
    fun InitRecentCollections() {
        if (showRecentCollection)
            DatabaseManager.GetCollectionRecentList(appNum, ZActivity.Companion.WeakReferenceHandler(GetRecentCollectionsHandler))
    }

    /**
     * Only changes which app later requests use and which preview replies are accepted; it
     * triggers no reload by itself.
     */
    fun SetAppNum(appNum: Int) {
        this.appNum = appNum
    }

    fun GetAppNum() = appNum

    /**
     * Uses the collection's own appNum, not the helper's, so an item is opened under the app it
     * belongs to.
     */
    private fun OpenCollection(collection: PartData.PartCommon, showInfo : Boolean = false) {
        val intent = Intent(act, PartActivity::class.java)
        intent.putExtra("appNum", collection.appNum)
        intent.putExtra("collectionId", collection.id)
        intent.putExtra("showInfo", showInfo)
        act.startActivity(intent)
    }

    //Opens a new explorer activity for the given group
    private fun OpenGroup(groupName: String) {
        val intent = Intent(act, CollectionExplorerActivity::class.java)
        intent.putExtra("queryParam", groupName)
        act.startActivity(intent)
    }

    /**
     * Passed to listener once for each preview reply of the right message type that is not
     * dropped.
     */
    enum class CollectionExplorerStat {
        OK,
        ERROR_CONNECTION,
        ERROR_BAD_RESPONSE
    }

    /**
     * Feeds one inner row. When layout.isCollection is true, items are ids resolved through
     * collections; otherwise they are customItems pairs whose first value is a group name to open
     * and whose second value is the shown item. canBeRemoved enables the long-press menu.
     */
    class CollectionListAdapter(private val explorer: CollectionExplorerHelper,
                                private val collections: Map<Int, PartData.PartCommon>,
                                private val layout: PartData.CollectionLayout,
                                private val showInfoOnOpenning : Boolean = false,
                                private val canBeRemoved : Boolean = false) : RecyclerView.Adapter<CollectionListAdapter.Holder>() {

        /**
         * Set on attach and read in onBindViewHolder for the span count. Binding before attachment
         * would throw UninitializedPropertyAccessException.
         */
        lateinit var parentRecyclerView : RecyclerView

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            parentRecyclerView = recyclerView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // The item layout is picked by name from the topology; for example, topology 2 looks
            // up collection_item_2.
            val key = explorer.act.resources.getIdentifier("collection_item_${layout.topology}", "layout", explorer.act.packageName)
            // getIdentifier returns 0 when no layout exists for this topology
            val itemRes = if (key != 0) key else R.layout.collection_item_0
            val v = explorer.act.layoutInflater.inflate(itemRes, parent, false)
            val holder = Holder(v)
            // Each size is multiplied by ZApplication.despx. A value of zero or less keeps the
            // size set in the inflated layout.
            if (layout.imageSize[0] > 0) {
                holder.thumb.layoutParams.width = (layout.imageSize[0] * ZApplication.despx).toInt()
            }
            if (layout.imageSize[1] > 0) {
                holder.thumb.layoutParams.height = (layout.imageSize[1] * ZApplication.despx).toInt()
            }
            if (layout.rootWidth > 0) {
                holder.root.layoutParams.width = (layout.rootWidth * ZApplication.despx).toInt()
            }
            if (layout.hideSubtitle) {
                holder.subtitle.visibility = View.GONE
            }

            explorer.act.ScaleParams(holder.root, explorer.act.S_SIZE or explorer.act.S_PADDING)
            explorer.act.ScaleParams(holder.thumb, explorer.act.S_SIZE, explorer.act.SF_X)
            explorer.act.ScaleParams(holder.title, explorer.act.S_TEXT_SIZE or explorer.act.S_PADDING)
            explorer.act.ScaleParams(holder.subtitle, explorer.act.S_TEXT_SIZE or explorer.act.S_PADDING)
            explorer.act.ScaleParams(holder.divider, explorer.act.S_HEIGHT or explorer.act.S_MARGIN)

            // Only some item layouts have a gradient background, so its absence is allowed.
            holder.root.findViewById<View>(R.id.gradiantBackground)?.let {
                explorer.act.ScaleParams(it, explorer.act.S_HEIGHT)
            }

            // Any width other than exactly 1f gets rounded corners of 15 scaled by
            // ZApplication.psy. The recents width of 0.25f is rounded; a width of 1f is not.
            if (layout.imageSize[0] != 1f) {
                holder.cornerRoundness = (15 * ZApplication.psy).toInt()
            }

            return holder
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val thisCollection = if (layout.isCollection)
                // The !! throws when an id in collectionList has no entry in collections.
                collections[layout.collectionList!![position]]!!
            else
                layout.customItems!![position].second

            // The click handler captures the position at bind time.
            holder.root.setOnClickListener { onItemClick(position) }
            if (canBeRemoved && thisCollection is PartData.PartCommon) {
                holder.root.setOnLongClickListener { root ->
                    val menu = PopupMenu(explorer.act, root)
                    menu.setOnMenuItemClickListener { menuItem ->
                        when (menuItem.itemId) {
                            R.id.remove -> {
                                // After a remove or an update, recents are fetched again. The
                                // handler then replaces recentCollectionList and redraws every
                                // row, including this strip.
                                DatabaseManager.RemoveCollection(explorer.appNum, thisCollection.id)
                                DatabaseManager.GetCollectionRecentList(explorer.appNum, ZActivity.Companion.WeakReferenceHandler(explorer.GetRecentCollectionsHandler))
                            }
                            R.id.update -> {
                                DatabaseManager.UpdateCollection(thisCollection.appNum, intArrayOf(thisCollection.id))
                                DatabaseManager.UpdateWordDatabase(ZActivity.Companion.WeakReferenceHandler(ZActivity.BackgroundHandler))
                                DatabaseManager.GetCollectionRecentList(explorer.appNum, ZActivity.Companion.WeakReferenceHandler(explorer.GetRecentCollectionsHandler))
                            }
                        }
                        true
                    }
                    menu.menuInflater.inflate(R.menu.popup_collection, menu.menu)
                    menu.show()
                    true
                }
            }

            // Float.compareTo gives -1, 0 or 1 here. A width of 0.5 against a height of 1 picks
            // tall, 1 against 0.5 picks wide, and the recents size of 0.25 by 0.25 picks square.
            val url = when (layout.imageSize[0].compareTo(layout.imageSize[1])) {
                -1 -> thisCollection.thumbUrl.tall
                1 -> thisCollection.thumbUrl.wide
                else -> thisCollection.thumbUrl.square
            }
            // The placeholder thumbnail gets the same transformation, so it has the same crop and
            // corners as the final image.
            if (holder.cornerRoundness != 0) {
                val multiTransform = MultiTransformation(CenterCrop(), RoundedCorners(holder.cornerRoundness))
                val options = RequestOptions().transform(multiTransform)
                Glide.with(explorer.act)
                        .load(url)
                        .apply(options)
                        .thumbnail(Glide.with(explorer.act)
                                .load(R.drawable.placeholder)
                                .apply(RequestOptions().transform(multiTransform)))
                        .into(holder.thumb)
            } else {
                val options = RequestOptions().transform(CenterCrop())
                Glide.with(explorer.act)
                        .load(url)
                        .apply(options)
                        .thumbnail(Glide.with(explorer.act)
                                .load(R.drawable.placeholder)
                                .apply(RequestOptions().transform(CenterCrop())))
                        .into(holder.thumb)
            }

            // Bind data
            holder.title.text = if (layout.isCollection)
                collections[layout.collectionList!![position]]!!.title.value
            else
                layout.customItems!![position].second.title.value

            holder.subtitle.text = if (layout.isCollection)
                collections[layout.collectionList!![position]]!!.subtitle.value
            else
                layout.customItems!![position].second.subtitle.value

            // Both branches set visibility, because recycled holders keep whatever an earlier item
            // left.
            if (layout.hideSubtitle || holder.subtitle.text.isEmpty()) {
                holder.subtitle.visibility = View.GONE
            } else {
                holder.subtitle.visibility = View.VISIBLE
            }

            // A horizontal grid fills each column with spanCount items. With 3 rows, positions 0
            // and 1 show a divider and position 2 hides it. A plain linear list counts as a span
            // of 1, so 0 < 0 is false and no divider is shown.
            val spanCount = (parentRecyclerView.layoutManager as? GridLayoutManager)?.spanCount ?: 1
            if (position % spanCount < spanCount - 1) {
                holder.divider.visibility = View.VISIBLE
            } else {
                holder.divider.visibility = View.GONE
            }
        }

        /**
         * The list that is counted must match the one onBindViewHolder indexes, as chosen by
         * isCollection.
         */
        override fun getItemCount(): Int = if (layout.isCollection) layout.collectionList!!.size else layout.customItems!!.size

        private fun onItemClick(position: Int) {
            if (layout.isCollection)
                explorer.OpenCollection(collections[layout.collectionList!![position]]!!, showInfoOnOpenning)
            else
                explorer.OpenGroup(layout.customItems!![position].first)
        }

        /**
         * cornerRoundness is set once in onCreateViewHolder; 0 means onBindViewHolder loads
         * without rounded corners.
         */
        class Holder(var root: View) : RecyclerView.ViewHolder(root) {
            var thumb = root.findViewById<ImageView>(R.id.thumbnail)
            var title = root.findViewById<TextView>(R.id.title)
            var subtitle = root.findViewById<TextView>(R.id.subtitle)
            var divider = root.findViewById<View>(R.id.divider)

            var cornerRoundness = 0
        }
    }

    /**
     * Chooses the outer row's layout manager, title, padding, snapping and divider.
     */
    enum class GroupType {
        BANNER,
        RECENT,
        LINEAR,
        GRID
    }

    /**
     * Feeds the outer vertical list, one row per layout plus the optional recents row.
     */
    private class PartGroupAdapter(private val explorer: CollectionExplorerHelper) : RecyclerView.Adapter<PartGroupAdapter.Holder>() {
        /**
         * Recomputed in getItemCount and read while binding. Row mapping stays right only if the
         * count is taken after each data change and before rows are bound.
         */
        var hasRecents = false

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = explorer.act.layoutInflater.inflate(R.layout.collection_list, parent, false)
            val holder = Holder(v)

            explorer.act.ScaleParams(holder.root, explorer.act.S_PADDING)
            explorer.act.ScaleParams(holder.title, explorer.act.S_TEXT_SIZE or explorer.act.S_PADDING)
            explorer.act.ScaleParams(holder.divider, explorer.act.S_HEIGHT or explorer.act.S_MARGIN)

            return holder
        }

        override fun onBindViewHolder(holder: Holder, i: Int) {
            var j = i
            // Row 1 is reserved for the recents strip when recent collections exist (row 0 when
            // there are no layouts); rows after it shift back by one so that j indexes
            // visualizeLayoutList. Example: with recents, row 0 maps to layout 0, row 1 is RECENT,
            // and row 2 maps to layout 1.
            val type = if (hasRecents && j == minOf(1, explorer.visualizeLayoutList.size)) GroupType.RECENT else {
                j -= if (hasRecents && j > 0) 1 else 0
                when {
                    // Topology 1 is drawn as a banner. Otherwise, more than one row means a grid,
                    // and everything else is a single horizontal line.
                    explorer.visualizeLayoutList[j].topology == 1 -> GroupType.BANNER
                    explorer.visualizeLayoutList[j].rowCount > 1 -> GroupType.GRID
                    else -> GroupType.LINEAR
                }
            }

            if (type == GroupType.RECENT) {
                holder.title.setText(R.string.recents)
            } else {
                holder.title.text = explorer.visualizeLayoutList[j].title.value
            }

            // Set LayoutManager
            holder.collectionRecyclerView.layoutManager = when (type) {
                GroupType.RECENT, GroupType.BANNER, GroupType.LINEAR -> LinearLayoutManager(explorer.act, LinearLayoutManager.HORIZONTAL, false)
                // In a horizontal grid the span count is the number of rows, so rowCount rows
                // scroll sideways together.
                GroupType.GRID -> GridLayoutManager(explorer.act, explorer.visualizeLayoutList[j].rowCount, RecyclerView.HORIZONTAL, false)
            }

            holder.collectionRecyclerView.adapter = when (type) {
                GroupType.RECENT -> {
                    // The recents row gets a layout built here: one row, square images of size
                    // 0.25, and no subtitles. Its ids come from the map's own keys, so every id
                    // resolves.
                    CollectionListAdapter(explorer,
                            explorer.recentCollectionList,
                            PartData.CollectionLayout(
                                    title = PartData.MixString(explorer.act.resources.getString(R.string.recents), explorer.act.resources.getString(R.string.recents)),
                                    mTopology = 0,
                                    mRowCount = 1,
                                    mCollectionList = explorer.recentCollectionList.keys.toIntArray(),
                                    imageSize = floatArrayOf(0.25f, 0.25f),
                                    hideSubtitle = true),
                            canBeRemoved = true)
                }
                GroupType.BANNER, GroupType.LINEAR, GroupType.GRID -> {
                    // Items from server layouts open with showInfo set to true.
                    CollectionListAdapter(explorer, explorer.collectionList, explorer.visualizeLayoutList[j], true)
                }
            }

            when (type) {
                GroupType.RECENT, GroupType.LINEAR, GroupType.GRID -> {
                    holder.title.visibility = View.VISIBLE
                    // Raw padding of 10 and 20 is set first, then scaled by ScaleParams. Resetting
                    // it on every bind stops the scaling from building up on a recycled holder.
                    holder.collectionRecyclerView.setPadding(10, 0, 10, 20)
                    explorer.act.ScaleParams(holder.collectionRecyclerView, explorer.act.S_PADDING)

                    // A holder recycled from a banner row must lose its pager snapping, or a plain
                    // row would snap one page at a time.
                    holder.snapHelper?.attachToRecyclerView(null)
                    holder.snapHelper = null
                }
                GroupType.BANNER -> {
                    holder.title.visibility = View.GONE
                    holder.collectionRecyclerView.setPadding(0, 0, 0, 0)

                    // The snap helper is attached only once per holder, because attaching a second
                    // one to the same RecyclerView would throw.
                    if (holder.snapHelper == null) {
                        holder.snapHelper = PagerSnapHelper()
                        holder.snapHelper?.attachToRecyclerView(holder.collectionRecyclerView)
                    }
                }
            }

            // The last row and banner rows have no divider under them.
            if (i == itemCount - 1 || type == GroupType.BANNER) {
                holder.divider.visibility = View.GONE
            } else {
                holder.divider.visibility = View.VISIBLE
            }
        }

        /**
         * The recents row counts only when recent collections exist, whether or not any layouts
         * have loaded.
         */
        override fun getItemCount(): Int {
            hasRecents = explorer.recentCollectionList.isNotEmpty()
            return explorer.visualizeLayoutList.size + (if (hasRecents) 1 else 0)
        }

        /**
         * snapHelper is non-null only while the holder last showed a banner.
         */
        class Holder(var root: View) : RecyclerView.ViewHolder(root) {
            var snapHelper : PagerSnapHelper? = null
            var collectionRecyclerView: RecyclerView = root.findViewById(R.id.collectionRecyclerView)
            var title: TextView = root.findViewById(R.id.title)
            var divider: View = root.findViewById(R.id.divider)
        }
    }
}

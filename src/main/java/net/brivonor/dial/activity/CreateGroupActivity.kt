/*
 * Lets the user pick contacts, either to create a new group thread or to add members to an
 * existing one, depending on the title passed in the launching intent. onCreate fixes the mode,
 * wires two lists and loads the candidate contacts from the local database, excluding the user and
 * any existing members. The full list reports picks through the GroupCreateAdapterListener
 * callbacks, which mirror them into a horizontal list of added contacts. The confirm button then
 * sends either an add-member call through ThreadApis or a create-group request through Rester; on
 * success it updates the cache or opens GroupFinalizeActivity, and then closes this screen.
 */
package net.brivonor.dial.activity

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.apis.ThreadApis
import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.helpers.UserNameHelper
import com.jalrilin.ducommcore.model.CreateGroupItem
import com.jalrilin.ducommcore.model.MyDividerItemDecoration
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U

import net.brivonor.dial.R
import net.brivonor.dial.adapter.AddedGroupContactAdapter
import net.brivonor.dial.adapter.GroupCreateAdapter
import net.brivonor.dial.views.RvItemAnimator

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CreateGroupActivity : BaseActivity(), GroupCreateAdapter.GroupCreateAdapterListener {
    /**
     * Set to this activity in onCreate and used for adapters, toasts and API calls; nothing here
     * may read it before onCreate.
     */
    private lateinit var context: Context
    private lateinit var myUserName: String
    private lateinit var contactAdapter: GroupCreateAdapter
    private lateinit var addedContactAdapter: AddedGroupContactAdapter
    private lateinit var title: String
    /**
     * Usernames of the group's current members, as sent in the "users_str" extra; stays null in
     * create mode, so no contact is filtered out as an existing member.
     */
    private var jaUserArray: JSONArray? = null
    /**
     * Target thread for add-member mode; stays the literal text "null" in create mode or when the
     * intent has no "threadId" extra.
     */
    private var threadIdForGroupMemberAdd = "null"
    /**
     * Chooses what the confirm button does: true calls addToGroup, false calls createGroupRequest.
     */
    private var isGroupMemberAdd = false

    override fun getPageTitle(): String {
        // Also stores the title in the lateinit field, which onCreate compares to pick the mode;
        // onCreate throws if it reads the field before this has run.
        title = intent.getStringExtra("title") ?: getString(R.string.app_name)
        return title
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_create_group
    }

    override fun getDisplayHomeAsUpEnabled(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this@CreateGroupActivity
        myUserName = P.getUserName(context)

        //cancel
        findViewById<View>(R.id.btnCancelGroupCreate).setOnClickListener { finish() }
        //finalize
        findViewById<View>(R.id.btnCreateGroupCreate).setOnClickListener {
            if (isGroupMemberAdd) {
                addToGroup()
            } else {
                createGroupRequest()
            }
        }

        // Mode is chosen by matching the page title to the add_new_member string, so a caller must
        // pass exactly that title to get add-member mode.
        if (title == getString(R.string.add_new_member)) {
            isGroupMemberAdd = true

            val btnAdd = findViewById<Button>(R.id.btnCreateGroupCreate)
            btnAdd.text = getString(R.string.add)

            threadIdForGroupMemberAdd = intent.getStringExtra("threadId") ?: "null"
            val jaUserStr = intent.getStringExtra("users_str")
            // Parsed once here; getAllContactList runs later in onCreate and reads this array to
            // hide current members.
            jaUserArray = JSONArray(jaUserStr)
        }

        // Add Group Contact List
        val addedContacts: ArrayList<OiiUser?> = ArrayList()
        // Starts empty and fills only through onContactAdded, so its item count is the number of
        // picks.
        addedContactAdapter = AddedGroupContactAdapter(context, addedContacts)

        val rvAddedContacts = findViewById<RecyclerView>(R.id.rvAddedContactsGroupCreate)
        rvAddedContacts.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rvAddedContacts.itemAnimator = RvItemAnimator()
        rvAddedContacts.adapter = addedContactAdapter

        // All Contact List
        contactAdapter = GroupCreateAdapter(context, ArrayList(), this)
        val rvAllContacts = findViewById<RecyclerView>(R.id.rvAllContactsGroupCreate)
        // Vertical list of every selectable contact; its adapter is filled by getAllContactList
        // and filtered by the search view.
        rvAllContacts.layoutManager = LinearLayoutManager(applicationContext)
        rvAllContacts.itemAnimator = RvItemAnimator()
        rvAllContacts.addItemDecoration(
                MyDividerItemDecoration(
                        context,
                        LinearLayoutManager.VERTICAL,
                        36
                )
        )
        rvAllContacts.adapter = contactAdapter

        getAllContactList()
    }

    private fun addToGroup() {
        // Adding needs at least one pick, while creating a group needs two.
        if (addedContactAdapter.itemCount == 0) {
            D.showToastShort(context, getString(R.string.not_enough_user))
            return
        }

        val tempUserArray = JSONArray()
        val userItems = addedContactAdapter.allItems
        for (user in userItems) {
            tempUserArray.put(user?.userName)
        }

        val progressBar = findViewById<ProgressBar>(R.id.pbGroupCreate)
        progressBar.visibility = View.VISIBLE
        // Disabled so a second tap cannot send a duplicate request; only onError turns it back on,
        // because success closes the screen.
        findViewById<Button>(R.id.btnCreateGroupCreate).isEnabled = false

        // Null entries are dropped before the picks are sent to the server.
        ThreadApis.addGroupMember(context, threadIdForGroupMemberAdd, ArrayList(userItems.filterNotNull()), object : GenericCallbacks {
            override fun onSuccess(vararg args: Any) {
                Lg.d(TAG, "Join to this Group Successfully")
                // Appends the new usernames to the cached member list, so screens that read the
                // cache see them without a refetch; e.g. a cached ["amy","bo"] plus a pick of "cy"
                // is saved as ["amy","bo","cy"].
                val messageThread = CacheManager.getThreadDetailFromCache(threadIdForGroupMemberAdd)!!
                val userArray = JSONArray(messageThread.jaUserNamesStr)
                for (userItem in userItems) {
                    userArray.put(userItem!!.userName)
                }
                messageThread.jaUserNamesStr = userArray.toString()
                CacheManager.putThreadDetailCache(threadIdForGroupMemberAdd, messageThread)
                D.showToastShort(context, "Members Added Successfully")
                findViewById<ProgressBar>(R.id.pbGroupCreate).visibility = View.GONE
                finish()
            }

            override fun onError(errorStr: String?) {
                Lg.e(TAG, "Group Join Error : $errorStr")
                findViewById<ProgressBar>(R.id.pbGroupCreate).visibility = View.GONE
                findViewById<Button>(R.id.btnCreateGroupCreate).isEnabled = true
            }
        })
    }

    private fun createGroupRequest() {
        // A new group needs at least two picked contacts besides the user; with fewer, a toast is
        // shown and no request is made.
        if (addedContactAdapter.itemCount < 2) {
            D.showToastShort(context, getString(R.string.not_enough_user))
            return
        }
        val tempUserArray = JSONArray()
        val userItems = addedContactAdapter.allItems
        for (user in userItems) {
            tempUserArray.put(user?.userName)
        }
        // The request body holds the picked usernames under "users" and a fixed name made of "Dial
        // " plus the localized group string.
        val body: ArrayMap<String, Any?> = ArrayMap()
        body["users"] = tempUserArray
        body["name"] = "Dial " + getString(R.string.group)
        val putBody = Rester.getPUTBody(body)
        val progressBar = findViewById<ProgressBar>(R.id.pbGroupCreate)
        progressBar.visibility = View.VISIBLE
        Rester.execute(
                context,
                Rester.API.CREATE_GROUP,
                arrayOf<Any>(putBody),
                Rester.ResterPack(
                        this@CreateGroupActivity,
                        { resp, joResp, e ->
                            findViewById<ProgressBar>(R.id.pbGroupCreate).setVisibility(View.GONE)
                            val btnGroupCreate =
                                findViewById<Button>(R.id.btnCreateGroupCreate)
                            btnGroupCreate.isEnabled = true
                            // Only status 200 is parsed; any other code is shown raw in a toast on
                            // the UI thread.
                            if (resp == 200) {
                                parseCreatedGroup(joResp)
                            } else {
                                runOnUiThread {
                                    D.showToastShort(
                                            this@CreateGroupActivity,
                                            "" + resp.toString()
                                    )
                                }
                            }
                        }
                , { isLoading ->
                    findViewById<ProgressBar>(R.id.pbGroupCreate).setVisibility(
                        if (isLoading) View.VISIBLE else View.GONE
                    )
                    val btnCancelGroupCreate =
                        findViewById<Button>(R.id.btnCancelGroupCreate)
                    btnCancelGroupCreate.isEnabled = !isLoading
                    // Create is disabled while the request is in flight; offline (false) leaves it usable.
                    findViewById<Button>(R.id.btnCreateGroupCreate).isEnabled = !isLoading
                }))
    }

    /**
     * Reads data.thread from the create response and opens GroupFinalizeActivity for the new
     * thread; a JSONException is printed and leaves this screen open.
     */
    fun parseCreatedGroup(joResp: JSONObject?) {
        try {
            val data = U.getJSONObjectJ(joResp, "data")
            val thread = data.getJSONObject("thread")
            val threadId = thread.getString("threadId")
            val type = thread.getString("type") ?: "group"
            val jaUsers = thread.getJSONArray("users")
            val sb = StringBuilder()
            val len = jaUsers.length()
            // Joins display names with ", " and leaves none after the last, so users amy, bo and
            // cy give "Amy, Bo, Cy" if those are their display names.
            for (i in 0 until len) {
                sb.append(UserNameHelper.getDisplayName(jaUsers[i].toString()))
                if (i != len - 1) sb.append(", ")
            }
            startActivity(
                Intent(
                        this@CreateGroupActivity,
                        GroupFinalizeActivity::class.java
                )
                        .putExtra("threadTitle", sb.toString())
                        .putExtra("threadSubtitle", sb.toString())
                        .putExtra("callee_username", sb.toString())
                        .putExtra("threadType", type)
                        .putExtra("call_IO", "call_OUT")
                        .putExtra("threadId", threadId)
                        .putExtra("users_str", jaUsers.toString())
            )
            // Closing here keeps Back on the finalize screen from returning to the picker.
            finish()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)

        val myActionMenuItem = menu?.findItem(R.id.action_search)
        val searchView = myActionMenuItem?.actionView as SearchView
        // Lets the expanded search field take the whole toolbar width instead of the default cap.
        searchView.maxWidth = Integer.MAX_VALUE

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Both submit and every keystroke run the same adapter filter, so the list narrows as
            // the user types.
            override fun onQueryTextSubmit(query: String): Boolean {
                contactAdapter.filter.filter(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                contactAdapter.filter.filter(newText)
                return true
            }
        })

        val searchManager = getSystemService(SEARCH_SERVICE)

        // Searchable info is attached only when the system service really is a SearchManager.
        if (searchManager is SearchManager) {
            val searchableInfo = searchManager.getSearchableInfo(componentName)
            searchView.setSearchableInfo(searchableInfo)
        }
        return true
    }

    /**
     * Flattens every user of every stored entry into one list and skips null users, null
     * usernames, the user's own name and current group members; e.g. with members ["bo"] and
     * stored contacts bo and cy, only cy is listed.
     */
    private fun getAllContactList() {
        val phoneNumberItems = ArrayList<OiiUser>()
        val db = DatabaseManager.getInstance(context)
        val userItems = db.userItems
        for (item in userItems) {
            val users = item.users
            val size = users.size
            for (i in 0 until size) {
                val phoneNumberItem = users[i] ?: continue
                val userName = phoneNumberItem.userName ?: continue
                if (userName != myUserName) {
                    // skip users who are already members of the group
                    var isThere = false
                    if(jaUserArray != null){
                        // Linear scan of the member array for each contact; in create mode the
                        // array is null and this is skipped.
                        for(j in 0 until jaUserArray!!.length()){
                            if (jaUserArray!![j] == userName) {
                                isThere = true
                                break
                            }
                        }
                    }
                    if(!isThere)
                        phoneNumberItems.add(phoneNumberItem)
                }
            }
        }
        // Replaces the adapter's whole list instead of appending, so a second call would not add
        // duplicates.
        contactAdapter.replace(phoneNumberItems)
    }

    override fun onContactSelected(contact: CreateGroupItem?) {

    }

    /**
     * Finds the first contact whose phoneNumberOiiFormat equals the reported phone, marks it
     * selected and appends it to the added list; no match changes nothing.
     */
    override fun onContactAdded(addedPhone: String?) {
        val userItems = contactAdapter.allItems
        for (user in userItems) {
            if (user.phoneNumberOiiFormat == addedPhone) {
                val index = userItems.indexOf(user)
                user.setIsSelected(true)
                addedContactAdapter.add(user)
                userItems[index].setIsSelected(true)
                break
            }
        }
        // The "no user" hint shows only while the added list is empty.
        findViewById<TextView>(R.id.tvNoUserGroupCreate).visibility =
            if (addedContactAdapter.itemCount < 1) View.VISIBLE else View.GONE
    }

    /**
     * Reverses onContactAdded for the first matching phone: clears the flag, redraws that row in
     * the full list and drops the contact from the added list.
     */
    override fun onContactRemoved(removedPhone: String?) {
        val userItems = contactAdapter.allItems
        for (user in userItems) {
            if (user.phoneNumberOiiFormat == removedPhone) {
                val index = userItems.indexOf(user)
                user.setIsSelected(false)
                userItems[index].setIsSelected(false)
                // Redraws the row so its selected look is cleared at once.
                contactAdapter.notifyItemChanged(index)
                addedContactAdapter.remove(user)
                break
            }
        }

        findViewById<TextView>(R.id.tvNoUserGroupCreate).visibility =
            if (addedContactAdapter.itemCount < 1) View.VISIBLE else View.GONE
    }

    companion object {
        private val TAG = CreateGroupActivity::class.java.simpleName
    }
}

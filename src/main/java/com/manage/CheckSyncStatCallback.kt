/*
 * Reads the info row from each listed content provider and picks the one whose version equals
 * PROVIDER_VERSION and whose update index is highest above the stored index. It then copies six
 * tables from that provider into the local databases inside open transactions. Read errors and
 * version mismatches are reported to the handler, and a mismatched provider holding newer data
 * stops the check before any sync. After a sync, the new index is saved and listen totals from
 * before and after are compared to detect lost statistics. The finally block clears
 * DatabaseManager.syncInProgress on every exit, including the early return.
 */
package com.manage

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import com.crashlytics.android.Crashlytics
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager.MessageType
import com.talvelio.common.ContactUsActivity
import com.talvelio.common.R
import com.talvelio.common.util.ZApplication
import org.json.JSONObject

internal class CheckSyncStatCallback(private val providerLists : ArrayList<String>,private val resolver : ContentResolver,private val handler : Handler) : (Function4<Int?, Int?, String?, Boolean?, Unit>) -> Unit {
    override fun invoke(onProgress : Function4<Int?, Int?, String?, Boolean?, Unit>) {
        try {
            val pref = SettingsManager.appPreferences
            // Starts from the saved index, or 0 if none was saved, so only a provider with a
            // strictly higher index can be chosen; it then rises to the best index seen so far.
            var maxPersistentIndex = pref.getLong(DatabaseManager.UPDATE_INDEX_KEY, 0)
            ELog.PersistentLog("self last update index $maxPersistentIndex")
            // An empty string means no provider has been chosen, which skips the sync block below.
            var selectedProvider = ""
            // This flag is never reset inside the loop, so after one provider fails,
            // PROVIDER_RESPONSE_ERROR is also sent for each provider checked after it.
            var bigMistake = false
            for ( provider in providerLists ) {
                ELog.PersistentLog("start checking provide $provider")
                val path = DatabaseManager.Companion.ProviderUris.INFO
                val pathStr = DatabaseManager.uriPathes[path]
                val uri = Uri.Builder().scheme("content").authority(provider).path(pathStr).build()
                
                // retry the provider query up to three times
                var cursor : Cursor? = null
                // Tries three times and sleeps 100 ms after each null cursor, so cursor can still
                // be null after the loop.
                for ( i in 0..2 ) {
                    cursor = resolver.query(uri, null, null, null, null)
                    if ( cursor==null ) {
                        Thread.sleep(100)
                    } else {
                        break
                    }
                }
                val providerInfo : ProviderInfo? = try {
                    // A null cursor makes the !! throw, and the outer catch treats that the same
                    // as any other failed read; use closes the cursor.
                    cursor!!.use { c ->
                        if ( !c.moveToFirst() ) {
                            ELog.PersistentLog("cursor is empty on provider $provider")
                            null
                        } else {
                            // The first column of the first row must be a JSON object holding
                            // title, version and update_index. A missing key or bad JSON goes to
                            // the inner catch.
                            val info = c.getString(0)
                            try {
                                val jo = JSONObject(info)
                                ProviderInfo(jo.getString("title"), jo.getInt("version"), jo.getLong("update_index"))
                            } catch ( mistake : Exception ) {
                                ELog.PersistentLog("error occured on provider $provider")
                                ELog.Log("*** sync json parse failed ***")
                                ELog.Log(provider)
                                ELog.Log(info)
                                ELog.Log(EelException.GetErrorInfo(mistake))
                                val e = Exception("sync json parse failed\n$provider\n$info", mistake)
                                Crashlytics.logException(e)
                                bigMistake = true
                                null
                            }
                        }
                    }
                } catch ( mistake : Exception ) {
                    ELog.PersistentLog("error occured (outer) on provider $provider")
                    ELog.Log("*** sync cursor failed ***")
                    ELog.Log(EelException.GetErrorInfo(mistake))
                    val e = Exception("sync cursor failed\n$provider", mistake)
                    Crashlytics.logException(e)
                    bigMistake = true
                    null
                }
                
                if ( bigMistake ) {
                    DatabaseManager.SendMessage(handler, MessageType.PROVIDER_RESPONSE_ERROR,null)
                }
                
                if ( providerInfo!=null ) {
                    ELog.PersistentLog("checking provider $provider with update index ${providerInfo.updateIndex}")
                    // Example: saved index 5, provider A at 8, then provider B at 12. A is chosen
                    // first and B replaces it. A provider whose index only equals the current best
                    // does not replace it.
                    if ( providerInfo.version==PROVIDER_VERSION ) {
                        if ( providerInfo.updateIndex>maxPersistentIndex ) {
                            maxPersistentIndex = providerInfo.updateIndex
                            selectedProvider = provider
                        }
                    } else {
                        
                        ELog.PersistentLog("provider has wrong version $provider ${providerInfo.version}")
                        // An older provider reports its own title, while a newer one reports this
                        // app's title.
                        val title : String? = if ( providerInfo.version<PROVIDER_VERSION ) {
                            providerInfo.title
                        } else {
                            ZApplication.appLocaleContext.resources.getString(R.string.app_title)
                        }
                        
                        // A mismatched provider with no newer data only produces a warning, and
                        // the loop goes on. One with newer data sends the force-close message and
                        // returns, so no sync runs even if an earlier provider was chosen.
                        if ( providerInfo.updateIndex<=maxPersistentIndex ) {
                            DatabaseManager.SendMessage(handler, MessageType.PROVIDER_VERSION_MISSMATCH, title)
                        } else {
                            DatabaseManager.SendMessage(handler, MessageType.PROVIDER_VERSION_MISSMATCH_FORCE_CLOSE, title)
                            DatabaseManager.newerAppMayExists = true
                            return
                        }
                    }
                }
                
                ELog.PersistentLog("provider checking done $provider")
            }
            
            
            if ( selectedProvider.length>0 ) {
                ELog.Log("starting syncing database from $selectedProvider")
                ELog.PersistentLog("syncing starts from $selectedProvider")
                // Listen totals taken before the sync, to be compared after it.
                val statBeforeSync = DatabaseManager.statisticsDatabase.GetAllOfTotalLstn()
                
                // All five databases enter a transaction before any copy starts, so if any SyncDB
                // call throws, the catch block can end every open transaction.
                DatabaseManager.wpDatabase.BeginTransaction()
                DatabaseManager.statisticsDatabase.BeginTransaction()
                DatabaseManager.leitnerDatabase.BeginTransaction()
                DatabaseManager.partDatabase.BeginTransaction()
                DatabaseManager.collectionDatabase.BeginTransaction()
                
                // One progress adapter is shared by all six SyncDB calls.
                val syncProgress = SyncProgressCallback(onProgress)
                DatabaseManager.SyncDB(selectedProvider, resolver, DatabaseManager.Companion.ProviderUris.WPS, syncProgress)
                DatabaseManager.SyncDB(selectedProvider, resolver, DatabaseManager.Companion.ProviderUris.LEITNER, syncProgress)
                DatabaseManager.SyncDB(selectedProvider, resolver, DatabaseManager.Companion.ProviderUris.LEITNER_STORE, syncProgress)
                DatabaseManager.SyncDB(selectedProvider, resolver, DatabaseManager.Companion.ProviderUris.STATISTICS, syncProgress)
                DatabaseManager.SyncDB(selectedProvider, resolver, DatabaseManager.Companion.ProviderUris.COLLECTIONS, syncProgress)
                DatabaseManager.SyncDB(selectedProvider, resolver, DatabaseManager.Companion.ProviderUris.PARTS, syncProgress)
                
                DatabaseManager.wpDatabase.EndTransaction()
                DatabaseManager.statisticsDatabase.EndTransaction()
                DatabaseManager.leitnerDatabase.EndTransaction()
                DatabaseManager.partDatabase.EndTransaction()
                DatabaseManager.collectionDatabase.EndTransaction()
                
                val statAfterSync = DatabaseManager.statisticsDatabase.GetAllOfTotalLstn()
                
                // Saved only after the transactions have ended, so a sync that throws keeps the
                // old index.
                SettingsManager.appPreferences.edit().putLong(DatabaseManager.UPDATE_INDEX_KEY, maxPersistentIndex).commit()
                ELog.PersistentLog("syncing ends from $selectedProvider $maxPersistentIndex")
                ELog.PersistentLog("old $statBeforeSync")
                ELog.PersistentLog("new $statAfterSync")
                var missWrongSync = false
                // Every key from before must still exist and must not have a lower total. Example:
                // before {a:10}, after {a:9}, which is flagged; after {a:10, b:3} is not flagged.
                for ( entry in statBeforeSync.entries ) {
                    if ( !statAfterSync.containsKey(entry.key)||statAfterSync[entry.key]!!<statBeforeSync[entry.key]!! ) missWrongSync = true
                }
                if ( missWrongSync ) {
                    ELog.Log("error after syncing")
                    ELog.PersistentLog("error after syncing")
                    // The sync still counts as finished, because the new index was already saved.
                    ContactUsActivity.AutoErrorReport_Persistent("sync error")
                }
            }
            // Reached only when the loop did not return early and nothing threw.
            DatabaseManager.newerAppMayExists = false
        } catch ( mistake : Exception ) {
            // A sync that failed part way ends its open transactions uncommitted, so the tables
            // keep their old rows and stay usable.
            for ( db in arrayOf(DatabaseManager.wpDatabase, DatabaseManager.statisticsDatabase, DatabaseManager.leitnerDatabase, DatabaseManager.partDatabase, DatabaseManager.collectionDatabase) )
                if ( db.opened && db.database.inTransaction() ) db.database.endTransaction()
            // A failure at any stage of the check or sync sends the same PROVIDER_RESPONSE_ERROR
            // message that a failed provider read sends.
            DatabaseManager.SendMessage(handler, MessageType.PROVIDER_RESPONSE_ERROR,null)
            ELog.Log("error while syncing")
            ELog.PersistentLog("error while syncing")
            ContactUsActivity.AutoErrorReport_Persistent("sync error")
        } finally {
            DatabaseManager.syncInProgress = false
        }
    }
}

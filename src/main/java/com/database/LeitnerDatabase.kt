/*
 * Keeps the leitner table of an SQLite database mirrored in a map keyed by WPId, and all instances
 * share that map. Open restores any pending backup file and opens the database through
 * LeitnerDatabaseHelper. If an older database file exists, Open then rewrites the current rows
 * step by step, based on that file's version. Initialize must follow Open: it loads every row into
 * the map, and the methods after it reach the map through !!, so they throw until it has run.
 * AddLeitner, UpdateLeitner and RemoveLeitner change the map and the table together, while
 * GetLeitner hands out copies.
 */
package com.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.util.FileManager
import java.io.File
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONObject

 class LeitnerDatabase : BaseDatabase() {

companion object{

    @Volatile
    private var leitners :HashMap<WPId, LeitnerData>? = null

    fun GetDBName() :String{
        return LeitnerDatabaseHelper.GetDBName()
    }
}


    /**
     * Assigned in Open; any method that reads it before Open has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dbHelper : LeitnerDatabaseHelper





    //--------------------------------------------------------------------------------
    /**
     * Restores a pending backup if present, opens the database and upgrades
     * data left in an old database file.
     */
    //--------------------------------------------------------------------------------
    override fun Open(context: Context){

        // A backup file beside the database means a restore is pending. It is copied over the live
        // file before the helper opens it, then deleted so the restore happens only once.
        val fileName = DatabaseUtil.GetBackupDbName(LeitnerDatabaseHelper.GetDBName())
        val backupFile :File = context.getDatabasePath(fileName)
        if(backupFile.exists()){
            try{
                // On the first Open dbHelper is still uninitialized, so this throws; that
                // exception, like any failure to close, is swallowed so the restore can go on.
                dbHelper.close()
            }catch (e :Exception){
            }

            ELog.Log("Restore l database")
            val databaseFile :File = context.getDatabasePath(LeitnerDatabaseHelper.GetDBName())
            //restore database;
            FileManager.CopyFile(backupFile, databaseFile)
            backupFile.delete()
        }

        // The helper is initialized before writableDatabase is taken; database and opened are
        // inherited from BaseDatabase.
        dbHelper = LeitnerDatabaseHelper(context)
        dbHelper.Initialize()
        database = dbHelper.writableDatabase
        opened = true


       // The old file is read only for its version number. Every step below rewrites rows in the
       // current database, and the old file is deleted afterwards so the upgrade runs once.
       val oldDbFile :File = dbHelper.GetOldDB()
       if(oldDbFile.exists()){
           ELog.Log("Upgrading l database")
           var oldDb = SQLiteDatabase.openDatabase(oldDbFile.absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS )

            val oldVersion = oldDb.version
            // Steps are cumulative: an old version of 1 runs all four blocks, version 3 runs only
            // the last two, and a version not below the current one skips them all. Order matters,
            // because the first two steps find rows by word_id, which the third step renames to
            // id.
            if(oldVersion < database.version){
                database.beginTransaction()
                if(oldVersion <= 1){// in this upgrade we have change file names
                    // leitner
                    val assetFileName = "v7_0_0_files_map.csv"
                    // Each CSV line is split on commas and both parts are trimmed, so "a, b" maps
                    // "a" to "b". A line without a comma maps "NA" to "NA", and for a repeated key
                    // associate keeps the last line.
                    val fileNames = context.assets.open(assetFileName).bufferedReader(Charsets.UTF_8).readLines()
                    val map = fileNames.associate { (it.split(",")).let{
                            if(it.size < 2) Pair("NA","NA")
                            else Pair(it[0].trim(), it[1].trim())
                        }
                    }

                    // The cursor covers every row, but this block only changes rows whose address
                    // JSON has an audioName found in the map.
                    val c = database.query("leitner", null, null, null, null, null, null )
                    c.moveToFirst()
                    while(!c.isAfterLast){
                        val id :Int = c.getInt(c.getColumnIndex("word_id"))
                        val addrString = c.getString(c.getColumnIndex("address"))
                        if(!TextUtils.isEmpty(addrString)){
                            try{
                                // Text that is not JSON, or JSON without audioName, throws here
                                // and is only logged, so that row stays unchanged.
                                val address = JSONObject(addrString)
                                val oldName :String = address.getString("audioName")
                                val newName :String? = map[oldName]
                                if(newName != null){
                                    try{
                                        address.put("audioName", newName)
                                        // Rows are updated while the cursor over the same table is
                                        // still open; only the address column changes.
                                        database.execSQL("UPDATE leitner SET address = ? WHERE word_id = ?", arrayOf<Any>(address.toString(), id))
                                    }catch (e :Exception){
                                        ELog.Log(EelException.GetErrorInfo(e))
                                    }
                                }

                            }catch (e :Exception){
                                ELog.Log(EelException.GetErrorInfo(e))
                            }
                        }
                        c.moveToNext()
                    }
                    c.close()
                }

                if(oldVersion <= 2){// in this upgrade every address gets appNum 1.
                    // leitner
                    val c = database.query("leitner", null, null, null, null, null, null )
                    c.moveToFirst()
                    while(!c.isAfterLast){
                        val id :Int = c.getInt(c.getColumnIndex("word_id"))
                        val addrString = c.getString(c.getColumnIndex("address"))
                        if(!TextUtils.isEmpty(addrString)){
                            try{
                                val address = JSONObject(addrString)
                                // put replaces any existing appNum, so a row that already has
                                // appNum 1 ends up the same.
                                address.put("appNum", 1)
                                database.execSQL("UPDATE leitner SET address = ? WHERE word_id = ?", arrayOf<Any>(address.toString(), id))
                            }catch (e :Exception){
                                ELog.Log(EelException.GetErrorInfo(e))
                            }
                        }
                        c.moveToNext()
                    }
                    c.close()
                }

                if(oldVersion <= 3){//in this update we add type to each Word.
                    // Adding the column first lets the INSERT ... SELECT below copy a type of 1
                    // into every row. The rebuilt table renames word_id to id and makes (id, type)
                    // the primary key.
                    database.execSQL("ALTER TABLE leitner ADD COLUMN type INTEGER NOT NULL DEFAULT 1;")
                    database.execSQL("ALTER TABLE leitner RENAME TO _leitner_old;")
                    database.execSQL("CREATE TABLE leitner (id INTEGER NOT NULL, type INTEGER NOT NULL, date INTEGER NOT NULL, right_answer INTEGER NOT NULL, wrong_answer INTEGER NOT NULL, address TEXT, sentence TEXT NOT NULL, PRIMARY KEY (id, type));")
                    database.execSQL("INSERT INTO leitner (id, type, date, right_answer, wrong_answer, address, sentence) SELECT word_id, type, date, right_answer, wrong_answer, address, sentence from _leitner_old;")
                    database.execSQL("drop table IF EXISTS _leitner_old;")

                    // store is rebuilt with the same columns, in the same order, as leitner;
                    // RemoveLeitner depends on that when it copies rows with SELECT *.
                    database.execSQL("ALTER TABLE store ADD COLUMN type INTEGER NOT NULL DEFAULT 1;")
                    database.execSQL("ALTER TABLE store RENAME TO _store_old;")
                    database.execSQL("CREATE TABLE store (id INTEGER NOT NULL, type INTEGER NOT NULL, date INTEGER NOT NULL, right_answer INTEGER NOT NULL, wrong_answer INTEGER NOT NULL, address TEXT, sentence TEXT NOT NULL, PRIMARY KEY (id, type));")
                    database.execSQL("INSERT INTO store (id, type, date, right_answer, wrong_answer, address, sentence) SELECT word_id, type, date, right_answer, wrong_answer, address, sentence from _store_old;")
                    database.execSQL("drop table IF EXISTS _store_old;")
                }

                if(oldVersion <= 4){//in this update audio names starting with "content" lose their first 8 characters
                    // leitner
                    val c = database.query("leitner", null, null, null, null, null, null)
                    c.moveToFirst()
                    while (!c.isAfterLast) {
                        // From here on rows are found by id and type, because step 3 has already
                        // rebuilt the table.
                        val id = c.getInt(c.getColumnIndex("id"))
                        val type = c.getInt(c.getColumnIndex("type"))
                        val addrString = c.getString(c.getColumnIndex("address"))
                        if (!TextUtils.isEmpty(addrString)) {
                            try {
                                val address = JSONObject(addrString)
                                val audioName = address.getString("audioName")
                                // The prefix check ignores case, but the name that is kept is the
                                // original text from index 8 onward.
                                if (audioName.toLowerCase().startsWith("content")) {
                                    address.put("audioName", audioName.substring(8))
                                    database.execSQL("UPDATE leitner SET address = ? WHERE id = ? and type = ?", arrayOf<Any>(address.toString(), id, type))
                                }
                            } catch (e: Exception) {
                                ELog.Log(EelException.GetErrorInfo(e))
                            }
                        }
                        c.moveToNext()
                    }
                    c.close()
                }

                // Marking success before endTransaction commits all the steps together.
                database.setTransactionSuccessful()
                database.endTransaction()
            }

            oldDb.close()
            oldDbFile.delete()
       }

    }


    //--------------------------------------------------------------------------------
    /**
     * Loads all leitners into memory.
     */
    //--------------------------------------------------------------------------------
    override fun Initialize(prepareCallback: ((Int, Int, String?) -> Unit)?)  {

        // Replaces the whole shared map, so entries held in a previous map are dropped.
        leitners = GetAllLeitners(prepareCallback)
    }


    //--------------------------------------------------------------------------------
    /** Reads every leitner row into a map, reporting progress every 500 rows.
     *
     */
    //--------------------------------------------------------------------------------
    private fun GetAllLeitners(prepareCallback: ((Int, Int, String?) -> Unit)?) :HashMap<WPId, LeitnerData> {

        // Get cursor.
        val cursor  = database.query(LeitnerDatabaseHelper.TABLE_LEITNER, null, null, null, null, null, null)
        // count sets the map's initial capacity and is the total passed to every progress call.
        val count = cursor.count

        val leitnerMap = HashMap<WPId, LeitnerData>(count)


        var iCount = 0
        // Progress starts at (0, count). With 1200 rows, the later calls report only 500 and 1000,
        // so the final total is reported only when count is a multiple of 500.
        prepareCallback?.let { it(0, count, null) }


        // Move to first.
        cursor.moveToFirst();

        // Loop till not after last.
        while (cursor.isAfterLast == false) {

            // Get a leithner.
            val lei :LeitnerData = CursorToLeitner(cursor)
            leitnerMap.put(lei.id, lei)


             // iCount grows only when a callback was given, because the ++ sits inside let.
             prepareCallback?.let { prepareCallback ->
                 if(++iCount % 500 == 0){
                     prepareCallback(iCount, count, null)
                 }
             }

            // Move to next item in cursor.
            cursor.moveToNext();
        }
        // Free the cursor.
        cursor.close() // close cursor when complete using

        return leitnerMap
    }



    fun GetLeitner(id :WPId): LeitnerData? {
        // Returns a copy, so a caller's changes reach neither the map nor the table until they are
        // passed to UpdateLeitner; an unknown id gives null.
        leitners!![id]?.let{return LeitnerData(it) }
        return null
    }

    fun GetLeitnerList(): Array<WPId> {
        // The array is a snapshot of the keys at the time of the call.
        val ids = leitners!!.keys
        return ids.toTypedArray()
    }



    /**
     * New entries start with zero right and zero wrong answers, both in the map and in the row;
     * the map is updated before the insert.
     */
    fun AddLeitner(id: WPId, date: Long, addr: String, sentence: String) {
        // Make leitner object.
        val lei : LeitnerData = LeitnerData(id, date, 0, 0, addr, sentence)

        // Add leitner to list for later uses.
        leitners!![id] = lei

        // Add to database.
        // Values to be inserted.
        val values = ContentValues()

        // id and type together form the table's primary key.
        values.put(LeitnerDatabaseHelper.COLUMN_ID, id.id)
        values.put(LeitnerDatabaseHelper.COLUMN_TYPE, id.type.v)
        values.put(LeitnerDatabaseHelper.COLUMN_DATE, date)
        values.put(LeitnerDatabaseHelper.COLUMN_RIGHT_ANSWER, 0)
        values.put(LeitnerDatabaseHelper.COLUMN_WRONG_ANSWER, 0)
        values.put(LeitnerDatabaseHelper.COLUMN_ADDRESS, addr)
        values.put(LeitnerDatabaseHelper.COLUMN_SENTENCE, sentence)

        // Insert the values.
        database.insert(LeitnerDatabaseHelper.TABLE_LEITNER, null, values)
    }

    //--------------------------------------------------------------------------------
    /**
     * @param id :Id of the leitner to remove
     * @param moveToStore :If it was true, the row is first copied to the store table with today's date.
     */
    //--------------------------------------------------------------------------------
    fun RemoveLeitner(id :WPId, moveToStore :Boolean) {
        // Should we save it in a store db?
        if (moveToStore) {
            // Copy data from here to store.
            database.execSQL("INSERT OR REPLACE INTO ${LeitnerDatabaseHelper.TABLE_STORE} " +
                    "SELECT * FROM ${LeitnerDatabaseHelper.TABLE_LEITNER}" +
                    " WHERE ${LeitnerDatabaseHelper.COLUMN_ID} = ${id.id} AND ${LeitnerDatabaseHelper.COLUMN_TYPE} = ${id.type.v};")

            // Current time in the 'Asia/Tehran' zone.
            val today = DateTime.now(DateTimeZone.forID("Asia/Tehran"))

            // Now, fix the time to midnight time exactly.
            val cst = today.withTimeAtStartOfDay()


            // Update entry in store db.
            val values = ContentValues()
            // The copied row keeps its old date until this update sets it to midnight today in the
            // Asia/Tehran zone, the same value setCurrentDate computes.
            values.put(LeitnerDatabaseHelper.COLUMN_DATE, cst.millis)
            // Matches the same id and type as the copy; if no leitner row existed, nothing was
            // copied and this updates nothing.
            database.update(
                LeitnerDatabaseHelper.TABLE_STORE, values, "${LeitnerDatabaseHelper.COLUMN_ID} = ${id.id} AND " +
                        "${LeitnerDatabaseHelper.COLUMN_TYPE} = ${id.type.v}", null
            )
        }

        // Remove it from DB.
        database.delete(
            LeitnerDatabaseHelper.TABLE_LEITNER,
            "${LeitnerDatabaseHelper.COLUMN_ID} = ${id.id} AND ${LeitnerDatabaseHelper.COLUMN_TYPE} = ${id.type.v}",
            null
        )

        // Remove it from the hashmap.
        leitners!!.remove(id)
    }




    //--------------------------------------------------------------------------------
    /**
     * Constructs a LeitnerData object from a cursor which loops over all database leitners.
     * @param cursor, a Cursor object.
     * @return a LeitnerData object.
     */
    //--------------------------------------------------------------------------------
    private fun CursorToLeitner(cursor: Cursor): LeitnerData {
        // Get leitner id.
        val id :Int = cursor.getInt(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_ID))
        // Get leitner type.
        val type :Int = cursor.getInt(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_TYPE))
        // Get leitner date.
        val date :Long= cursor.getLong(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_DATE))
        // Get number of right answers.
        val rAns :Int= cursor.getInt(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_RIGHT_ANSWER))
        // Get number of wrong answers.
        val wAns :Int= cursor.getInt(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_WRONG_ANSWER))
        // Get the address.
        val addr :String = cursor.getString(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_ADDRESS))
        // Get the sentence.
        val sent :String = cursor.getString(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_SENTENCE))
        // Make leitner object and return.
        val wType = WPId.CREATOR.ValueToWpType(type)
        val wId = WPId(id,wType)
        // A new LeitnerData is built for each row, so map entries never share state with the
        // cursor.
        return LeitnerData(wId, date, rAns, wAns, addr, sent)
    }

    //--------------------------------------------------------------------------------
    /**
     * Updates a leitner
     * @param leitner
     */
    //--------------------------------------------------------------------------------
    fun UpdateLeitner(leitner : LeitnerData) {
        // Replace the old leitner.
        leitners!![leitner.id] = LeitnerData(leitner)

        // Update the database.
        UpdateLeitnerInDb(leitner)
    }





    //--------------------------------------------------------------------------------
    /**
     * Updates a leitner entry in the database, does not update
     * the leitner in the hashmap.
     * @param lei
     */
    //--------------------------------------------------------------------------------
    private fun UpdateLeitnerInDb(lei :LeitnerData) {
        // Values to be updated.
        val values = ContentValues()
        // id and type appear only in the WHERE clause and are never changed; if no row matches,
        // the table stays as it was even though UpdateLeitner has already put the entry into the
        // map.
        values.put(LeitnerDatabaseHelper.COLUMN_DATE, lei.date)
        values.put(LeitnerDatabaseHelper.COLUMN_RIGHT_ANSWER, lei.rightAns)
        values.put(LeitnerDatabaseHelper.COLUMN_WRONG_ANSWER, lei.wrongAns)
        values.put(LeitnerDatabaseHelper.COLUMN_ADDRESS, lei.address)
        values.put(LeitnerDatabaseHelper.COLUMN_SENTENCE, lei.sentence)

        database.update(
            LeitnerDatabaseHelper.TABLE_LEITNER, values, "${LeitnerDatabaseHelper.COLUMN_ID} = ${lei.id.id} AND " +
                    "${LeitnerDatabaseHelper.COLUMN_TYPE} = ${lei.id.type.v}", null
        )
    }

    //--------------------------------------------------------------------------------
    /**
     * Version reported by the database helper.
     */
    //--------------------------------------------------------------------------------
    fun GetVersion(): Int {
        return dbHelper.GetVersion()
    }

    override fun erase() {
        // Clears both the leitner and store tables through the base class.
        super.erase(LeitnerDatabaseHelper.TABLE_LEITNER)
        super.erase(LeitnerDatabaseHelper.TABLE_STORE)
    }

    override fun Close() {
        // The database is closed before the helper that opened it, and opened is reset so Open
        // must run again before further use.
        database.close()
        dbHelper.close()
        opened = false
    }

    override fun queryTable(tableType : Int): Cursor {
        return when(tableType){
            // 0 selects the leitner table; any other value, negatives included, selects store.
            0 -> super.queryTable(LeitnerDatabaseHelper.TABLE_LEITNER)
            else -> super.queryTable(LeitnerDatabaseHelper.TABLE_STORE)
        }
    }

    fun  RemoveFile(context: Context){
        // Closing first releases the connection before the main database file is deleted; the
        // shared map keeps whatever entries it already holds.
        Close()
        context.getDatabasePath(LeitnerDatabaseHelper.GetDBName()).delete()
    }
}

/*
 * Holds the statistics for one date: word counts per column, split by WpType, and listen counts
 * per app. Listen counts are stored in a JSONObject keyed by the app index as a string. Instances
 * sort by date. updateWPCount merges new counts in, and reduceWPCount subtracts counts without
 * going below zero.
 */
package com.database

import org.json.JSONObject

class StatisticsData : Comparable<StatisticsData> {
    val date:Long
    private var wordCount:Array<MutableMap<WPId.WpType, Double>>
    private lateinit var listen: JSONObject

    /**
     * Carries the WCW and WCY maps forward from pre by reference rather than copying them. Because
     * of that, setWordCount on either object changes both. The WCY2W map stays fresh, and listen
     * counts start empty.
     */
    constructor(date: Long, pre: StatisticsData): this(date) {
        wordCount[INDEX_WCW] = pre.wordCount[INDEX_WCW]
        wordCount[INDEX_WCY] = pre.wordCount[INDEX_WCY]
        listen = JSONObject()
    }

    constructor(date: Long, wordCount:Array<MutableMap<WPId.WpType, Double>>, listen: JSONObject): this(date) {
        this.wordCount = wordCount
        this.listen = listen
    }

    /**
     * The result shares the word count array and the listen JSONObject with stat, so changes to
     * one show in the other.
     */
    constructor(stat: StatisticsData) : this(stat.date) {
        wordCount = stat.wordCount
        listen = stat.listen
    }

    constructor(date: Long) {
        this.date = date
        // Creates one map per entry of COLUMN_WORD_COUNT. The INDEX_ constants must stay below
        // that size.
        wordCount = Array(StatisticsDatabaseHelper.COLUMN_WORD_COUNT.size) { WPId.CREATOR.EmptyWpTypeMap(0.0)}
        listen = JSONObject()
    }

    fun getWordCount(index: Int, type: WPStatisticsIndex): Double {
        return when (type) {
            // SUM adds every type present in that column's map.
            WPStatisticsIndex.SUM -> wordCount[index].values.sum()
            WPStatisticsIndex.WORD -> wordCount[index][WPId.WpType.WORD] ?: 0.0
            WPStatisticsIndex.PHRASALS -> wordCount[index][WPId.WpType.PHRASAL_VERB] ?: 0.0
            WPStatisticsIndex.PHRASES -> wordCount[index][WPId.WpType.PHRASE] ?: 0.0
        }
    }

    fun getWordCount(index: Int, type: WPId.WpType): Double = wordCount[index][type] ?: 0.0

    /**
     * For example, with listen {"1":3,"2":5}, SUM gives 8 and ZOOM (ordinal 2) gives 5. A missing
     * key gives 0.
     */
    fun getListen(appInd: AppStatisticsIndex): Int {
        var listenV = 0
        if(appInd == AppStatisticsIndex.SUM)
            listen.keys().forEach {
                listenV += listen.getInt(it)
            }
        else if (listen.has(appInd.ordinal.toString()))
            listenV += listen.getInt(appInd.ordinal.toString())
        return listenV
    }

    fun setListen(index: Int, value: Int) {
        listen.put(index.toString(), value)
    }

    fun getListenString(): String {
        return listen.toString()
    }

    fun setWordCount(index: Int, type: WPId.WpType, value: Double) {
        wordCount[index][type] = value
    }

    override fun compareTo(other: StatisticsData): Int {
        // The sign of the date difference, truncated to Int, puts earlier dates first.
        return (date - other.date).toInt()
    }

    enum class AppStatisticsIndex{
        SUM, ZAPP, ZOOM, ZBOOK
    }

    enum class WPStatisticsIndex{
        SUM, WORD, PHRASALS, PHRASES
    }

    companion object {
        val INDEX_WCW = 0
        val INDEX_WCY = 1
        val INDEX_WCY2W = 2
    }

    /**
     * Only types present in wc are touched. For WCY2W the incoming value is added, so 2.0 plus 3.0
     * gives 5.0. Every other column is overwritten with the incoming value, so it becomes 3.0.
     */
    fun updateWPCount(wc: Array<MutableMap<WPId.WpType, Double>>) {
        for (index in StatisticsDatabaseHelper.COLUMN_WORD_COUNT.indices) {
            wc[index].keys.forEach {type ->
                if (index != INDEX_WCY2W)
                    wordCount[index][type] = wc[index][type] ?: 0.0
                else
                    wordCount[index][type] = (wordCount[index][type] ?: 0.0) + (wc[index][type] ?: 0.0)
            }
        }
    }

    /**
     * Each subtraction is clamped at zero, so 2.0 minus 5.0 gives 0.0. The WCY2W column is never
     * reduced here.
     */
    fun reduceWPCount(wcw: Map<WPId.WpType, Double>, wcy: Map<WPId.WpType, Double>) {
        wcw.keys.forEach { type ->
            wordCount[INDEX_WCW][type] = Math.max(0.0, (wordCount[INDEX_WCW][type] ?: 0.0) - (wcw[type] ?: 0.0))
        }
        wcy.keys.forEach { type ->
            wordCount[INDEX_WCY][type] = Math.max(0.0, (wordCount[INDEX_WCY][type] ?: 0.0) - (wcy[type] ?: 0.0))
        }
    }
}

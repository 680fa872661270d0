/*
 * Fields parsed from one provider's info JSON row; title may be null.
 */
package com.manage

class ProviderInfo(val title:String? = null, val version:Int, val updateIndex:Long)

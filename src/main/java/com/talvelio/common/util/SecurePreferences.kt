/*
 * Wraps a named private SharedPreferences file so that every key is stored as its MD5 hex digest
 * and every value as Base64 of AES ciphertext. Numbers and booleans are turned into strings before
 * encryption, so all typed getters read a string, decrypt it and parse it back. The inner Editor
 * sends writes through the same hashing and encryption to one underlying editor, and nothing is
 * saved until its commit or apply runs. Because hashing is one-way, getAll and change listeners
 * only see the stored digests, not the original keys.
 */
package com.talvelio.common.util

import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Base64

import com.exception.ELog
import com.exception.EelException

import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

//====================================================================
class SecurePreferences(context: Context, name: String) : SharedPreferences {

    //çççççççççççççççççççççççççççççççççççççççççççççççççççç
    inner class Editor : SharedPreferences.Editor {
        /**
         * Obtained once per Editor, so writes made through one Editor instance are batched and
         * saved together.
         */
        private val mEditor: SharedPreferences.Editor

        //ç---------------------------------------------------------
        init {
            mEditor = sharedPreferences.edit()
        }

        //ç---------------------------------------------------------
        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            mEditor.putString(hashPrefKey(key), encrypt(value))
            return this
        }

        //ç---------------------------------------------------------
        fun putUnencryptedString(key: String, value: String): SharedPreferences.Editor {
            // Stores the value as is under the hashed key; getString would then try to decrypt it
            // and return null when that fails, so such entries are read with getEncryptedString.
            mEditor.putString(hashPrefKey(key), value)
            return this
        }

        //ç---------------------------------------------------------
        @TargetApi(11)
        override fun putStringSet(key: String, values: Set<String>?): SharedPreferences.Editor {

            // A null set throws here, and a value whose encryption fails throws at the !! below,
            // before this call adds anything to the underlying editor.
            val encryptedValues = HashSet<String>(values!!.size)
            for (value in values) {
                encryptedValues.add(encrypt(value)!!)
            }
            mEditor.putStringSet(hashPrefKey(key), encryptedValues)
            return this
        }

        //ç---------------------------------------------------------
        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            // Numbers are kept as encrypted decimal text, e.g. 42 becomes the encryption of "42",
            // which is why getInt reads a string rather than an int.
            mEditor.putString(hashPrefKey(key), encrypt(Integer.toString(value)))
            return this
        }

        //ç---------------------------------------------------------
        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            mEditor.putString(hashPrefKey(key), encrypt(java.lang.Long.toString(value)))
            return this
        }

        //ç---------------------------------------------------------
        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            mEditor.putString(hashPrefKey(key), encrypt(java.lang.Float.toString(value)))
            return this
        }

        //ç---------------------------------------------------------
        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            mEditor.putString(hashPrefKey(key), encrypt(java.lang.Boolean.toString(value)))
            return this
        }

        //ç---------------------------------------------------------
        override fun remove(key: String): SharedPreferences.Editor {
            mEditor.remove(hashPrefKey(key))
            return this
        }

        //ç---------------------------------------------------------
        override fun clear(): SharedPreferences.Editor {
            // Empties the whole underlying file, including entries not written through this class.
            mEditor.clear()
            return this
        }

        //ç---------------------------------------------------------
        override fun commit(): Boolean {
            return mEditor.commit()
        }

        //ç---------------------------------------------------------
        @TargetApi(9)
        override fun apply() {
            mEditor.apply()
        }
    }

    private val sharedPreferences: SharedPreferences

    companion object {

        //ç-----------------------------------------------------------------------------------
        private fun GetCipher(encryptMode:Boolean): Cipher {
            val charset = Charset.forName("UTF-8")
            // The key is the UTF-8 bytes of this fixed string; AES accepts only 16, 24 or 32 byte
            // keys, so Cipher.init throws for any other length.
            val keyValue = "YOUR_AES_KEY_16B"
            val keyBytesArr = keyValue.toByteArray(charset)

            val secretKeySpec = SecretKeySpec(keyBytesArr, "AES")
            val cipher = Cipher.getInstance("AES")
            cipher.init(if (encryptMode) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, secretKeySpec)
            return cipher
        }

        /************************************************************************************/
        fun hashPrefKey(prefKey:String):String?{
            try {
                val m = MessageDigest.getInstance("MD5")
                m.update(prefKey.toByteArray())
                val digest = m.digest()
                // Signum 1 keeps the number positive. toString(16) drops leading zeros, so a
                // digest starting with byte 0x0a yields 31 hex digits, and %32s pads it with one
                // leading space, not a zero. The same key always gives the same string, which is
                // what lets reads find what writes stored.
                val bigInt = BigInteger(1,digest)
                return String.format(Locale.ENGLISH,"%32s", bigInt.toString(16))
            }catch (ex:Exception){
                ELog.Log("*** error spref hash key ***")
                ELog.Log(EelException.GetErrorInfo(ex))
                return null
            }
        }
    }

    //ç---------------------------------------------------------
    init {
        // Set here before any method or Editor can run, since Editor reads it in its own init.
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    //ç---------------------------------------------------------
    private fun encrypt(value: String?) =
            if (TextUtils.isEmpty(value))
                /**
                 * Null and empty strings skip encryption and are stored as they are; decrypt
                 * passes them back the same way, so an empty value survives a round trip.
                 */
                value
            else try {
                val cipher = GetCipher(true)
                val vUtf8 = value!!.toByteArray(Charset.forName("utf-8"))
                Base64.encodeToString(cipher.doFinal(vUtf8), Base64.DEFAULT)
            } catch (e: Exception) {
                ELog.Log("*** error spref encrypt ***")
                ELog.Log(EelException.GetErrorInfo(e))
                // Returns null on any failure, which callers such as putStringSet turn into a
                // thrown exception with !!.
                null
            }

    //ç---------------------------------------------------------
    private fun decrypt(value: String?) =
             if (TextUtils.isEmpty(value))
                 value
             else try  {
                 val cipher = GetCipher(false)
                 val vBytes = Base64.decode(value!!, Base64.DEFAULT)
                 String(cipher.doFinal(vBytes), Charsets.UTF_8)
             } catch (e: Exception) {
                 ELog.Log("*** error spref decrypt ***")
                 ELog.Log(EelException.GetErrorInfo(e))
                 // A stored value that is not valid Base64 or not valid ciphertext comes back as
                 // null, not as an exception.
                 null
             }


    //ç---------------------------------------------------------
    override fun getAll(): Map<String, String?> {
        val encryptedMap = sharedPreferences.getAll()
        val decryptedMap = HashMap<String, String?>(encryptedMap.size)

        // Keys in the result are the stored digests, since the original keys cannot be recovered
        // from them.
        for ((key, v) in encryptedMap) {
            if (v != null) {
                try {
                    decryptedMap[key] = decrypt(v.toString())!! /*instead of hashPrefKey(key) which is one way function*/
                } catch (e: Exception) {
                    ELog.Log("*** error spref get all ***")
                    ELog.Log(EelException.GetErrorInfo(e))
                    // When decryption fails, decrypt returns null, !! throws, and the raw stored
                    // text is kept instead, so the map can mix decrypted and raw values.
                    decryptedMap[key] = v.toString()
                }
            }

        }
        return decryptedMap
    }

    //ç---------------------------------------------------------
    override fun getString(key: String, defValue: String?): String? {
        val v = sharedPreferences.getString(hashPrefKey(key), null)
        // Only a missing entry yields defValue; an entry that fails to decrypt yields null.
        return if (v != null) decrypt(v) else defValue
    }

    fun getEncryptedString(key: String, defaultValue:String): String? {
            // Returns the stored text without decrypting it, which makes it the reading side of
            // putUnencryptedString; defaultValue applies only when the hashed key is absent.
            return sharedPreferences.getString(hashPrefKey(key), defaultValue)
    }

    //ç---------------------------------------------------------
    @TargetApi(11)
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? {
        val encryptedSet = sharedPreferences.getStringSet(hashPrefKey(key), null)
        return if (encryptedSet != null) {
            val decryptedSet = HashSet<String>(encryptedSet.size)
            for (encryptedValue in encryptedSet) {
                // One value that fails to decrypt makes the !! throw, so the whole call fails
                // instead of returning a partial set.
                decryptedSet.add(decrypt(encryptedValue)!!)
            }
            decryptedSet
        } else defValues
    }

    //ç---------------------------------------------------------//TOSO: if PrefKey not exist it return defValues
    @Throws(ClassCastException::class)
    override fun getInt(key: String, defValue: Int): Int {
        val v = sharedPreferences.getString(hashPrefKey(key), null) ?: return defValue
        try {
            // If decrypt fails it returns null, parseInt(null) throws NumberFormatException, and
            // the caller sees a ClassCastException, just as for any non-numeric text.
            return Integer.parseInt(decrypt(v))
        } catch (nfe: NumberFormatException) {
            throw ClassCastException(nfe.message)
        }

    }

    //ç---------------------------------------------------------
    @Throws(ClassCastException::class)
    override fun getLong(key: String, defValue: Long): Long {
        val v = sharedPreferences.getString(hashPrefKey(key), null) ?: return defValue
        try {
            return java.lang.Long.parseLong(decrypt(v))
        } catch (nfe: NumberFormatException) {
            throw ClassCastException(nfe.message)
        }

    }

    //ç---------------------------------------------------------
    @Throws(ClassCastException::class)
    override fun getFloat(key: String, defValue: Float): Float {
        val v = sharedPreferences.getString(hashPrefKey(key), null) ?: return defValue
        try {
            return java.lang.Float.parseFloat(decrypt(v))
        } catch (nfe: NumberFormatException) {
            throw ClassCastException(nfe.message)
        }

    }

    //ç---------------------------------------------------------
    @Throws(ClassCastException::class)
    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        val v = sharedPreferences.getString(hashPrefKey(key), null) ?: return defValue
        try {
            // parseBoolean never throws; it yields true only for "true" in any letter case, so a
            // value that cannot be decrypted reads as false.
            return java.lang.Boolean.parseBoolean(decrypt(v))
        } catch (nfe: NumberFormatException) {
            throw ClassCastException(nfe.message)
        }

    }

    //ç---------------------------------------------------------
    override fun contains(key: String): Boolean {
        return sharedPreferences.contains(hashPrefKey(key))
    }

    //ç---------------------------------------------------------
    override fun edit(): Editor {
        return Editor()
    }

    //ç---------------------------------------------------------
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    //ç---------------------------------------------------------
    fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener, encrypted: Boolean) {
        if (!encrypted)
            // Registers only when encrypted is false; the listener then receives the hashed keys
            // as stored, not the names passed to the setters.
            registerOnSharedPreferenceChangeListener(listener)
    }

    //ç---------------------------------------------------------
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}

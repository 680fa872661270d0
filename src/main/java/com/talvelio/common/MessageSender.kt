/*
 * Builds a Message carrying what, obj, arg1 and arg2, sends it to the handler and returns whether
 * it was enqueued.
 */
package com.talvelio.common

import android.os.Handler
import android.os.Message

object MessageSender : Function5<Handler, Int, Any?, Int, Int, Boolean> {
    override fun invoke(handler: Handler, what: Int, obj: Any?, arg1: Int, arg2: Int): Boolean {
        val msg = Message()
        msg.what = what
        msg.arg1 = arg1
        msg.arg2 = arg2
        msg.obj = obj
        return handler.sendMessage(msg)
    }
}

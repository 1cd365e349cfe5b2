// Stand-in for Google Play services tasks (not served to this build): told the result of a Task.
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

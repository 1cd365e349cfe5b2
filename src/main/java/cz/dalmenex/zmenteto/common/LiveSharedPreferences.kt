/*
 * Exposes one SharedPreferences entry as LiveData. On activation it posts the stored value if it
 * differs and starts listening for changes, and on deactivation it stops listening.
 */
package cz.dalmenex.zmenteto.common

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import androidx.lifecycle.LiveData

/**
 * Lifecycle friendly SharedPreferences listener, using LiveData.
 *
 * Don't forget to use always same preference key.
 */
class LiveSharedPreferences<T : Any>(private val sharedPreferences: SharedPreferences, private val preferenceKey: String, private val defaultValue: T) : LiveData<T>() {

    /**
     * Kept in a field because SharedPreferences keeps no strong reference to its listeners. The
     * listener fires for every key, so changes to other keys are filtered out.
     */
    private val mListener = OnSharedPreferenceChangeListener { preferences: SharedPreferences, key: String? -> if (key == preferenceKey) {

        @Suppress("UNCHECKED_CAST")postValue(preferences.get(preferenceKey, defaultValue))

    }
    }

    override fun onActive() {
        super.onActive()
        val preferenceValue = sharedPreferences.get(preferenceKey, defaultValue)

        if (value != preferenceValue) {
            postValue(preferenceValue)
        }
        sharedPreferences.registerOnSharedPreferenceChangeListener(mListener)
    }

    override fun onInactive() {
        super.onInactive()
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(mListener)
    }
}

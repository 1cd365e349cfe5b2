/*
 * Sets up logging and Koin dependency injection once per process, before any activity asks Koin
 * for a dependency.
 */
package cz.dalmenex.zmenteto

import android.app.Application
import cz.dalmenex.zmenteto.common.CrashReportingTree
import cz.dalmenex.zmenteto.koin.ViewModelModule
import cz.dalmenex.zmenteto.koin.authModule
import cz.dalmenex.zmenteto.koin.moshiModule
import cz.dalmenex.zmenteto.koin.networkModule
import cz.dalmenex.zmenteto.koin.repoModule
import cz.dalmenex.zmenteto.koin.topModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import timber.log.Timber

class ZmentetoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Release builds log through CrashReportingTree; every other build type logs through
        // Timber's DebugTree.
        Timber.plant(if (BuildConfig.BUILD_TYPE == "release") CrashReportingTree() else Timber.DebugTree())
        startKoin {
            androidContext(this@ZmentetoApp)
            // ViewModelModule is a module declaration rather than a module, so module() wraps it
            // here; the other modules are passed as they are.
            modules(authModule, moshiModule, repoModule, networkModule, topModule, module(moduleDeclaration = ViewModelModule))
        }
    }
}

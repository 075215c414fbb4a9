package zw.co.zimbiz

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/** Entry point. Hilt generates the dependency-injection container from this class. */
@HiltAndroidApp
class BizApplication : Application()

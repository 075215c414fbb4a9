package zw.co.zimbiz

import dagger.hilt.android.HiltAndroidApp

/** Entry point. Hilt generates the dependency-injection container from this class. */
@HiltAndroidApp
class BizApplication : Hilt_BizApplication()

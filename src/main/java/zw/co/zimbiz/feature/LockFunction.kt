package zw.co.zimbiz.feature

/**
 * Wraps the receiver's lock call as a no-argument function, so it can be passed where a plain
 * callback is expected.
 */
private class LockFunction(private val receiver: BizViewModel) :
    Function0<Unit> {
    override fun invoke() = receiver.lock()
}

/*
 * Drives CommonUtils.wrapContext, intercepted and resumeCancellableWith with a dispatcher that
 * only queues tasks, a job that is never active and frames that log each result beside the
 * ExecutionContext installed while it arrived. The tests cover key replacement, one cached wrapper
 * per frame, dispatched and in-place resumes, nested resumes held until the outer one returns,
 * cancellation, a throwing frame and a plain Resumable, and check that no context stays installed.
 */
package unnamed

import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutinesTest {
    /**
     * With needsDispatch true the resume is handed over as a Runnable, which runs only when a test
     * runs it; with false the frame resumes on the calling thread.
     */
    private class Dispatcher(val needsDispatch: Boolean) : TaskDispatcher() {
        val tasks = ArrayList<Runnable>()
        override fun needsDispatch() = needsDispatch
        override fun dispatch(context: ExecutionContext, block: Runnable) {
            tasks.add(block)
        }
    }

    /**
     * Never active, so a resume through a context holding it is expected to deliver the
     * cancellation instead of the value.
     */
    private class Job : JobHandle() {
        val cancellation = CancellationException("job cancelled")
        override fun isActive() = false
        override fun getCancellationException() = cancellation
    }

    // Records each result with the context installed while it was delivered.
    private class Frame(context: ExecutionContext, val log: MutableList<Any?> = ArrayList()) : ResumableFrame(context) {
        var body: () -> Unit = {}
        override fun resumeWith(result: Result<Any?>) {
            log.add(result.getOrElse { it })
            log.add(ThreadContexts.current())
            body()
        }
    }

    /**
     * Folds left to right, so a later element replaces an earlier one of the same key: three
     * elements below give two entries.
     */
    private fun contextOf(vararg elements: ContextElement) =
        elements.fold(ExecutionContext(emptyMap())) { context, element -> CommonUtils.wrapContext(element, context) }

    @Test
    fun wrapContextReplacesTheElementOfTheSameKey() {
        val second = Dispatcher(false)
        val job = Job()
        val context = contextOf(Dispatcher(true), job, second)
        assertEquals(2, context.elements.size)
        assertSame(second, context.get(TaskDispatcher.Key))
        assertSame(job, context.get(JobHandle.Key))
    }

    @Test
    fun interceptedWrapsFramesWithADispatcherOnce() {
        val frame = Frame(contextOf(Dispatcher(true)))
        val intercepted = CommonUtils.intercepted(frame)
        assertTrue(intercepted is DispatchedResumable)
        assertSame(intercepted, CommonUtils.intercepted(frame))
        val plain = Frame(contextOf())
        assertSame(plain, CommonUtils.intercepted(plain))
    }

    @Test
    fun resumeCancellableWithDispatchesWhenTheDispatcherNeedsIt() {
        val dispatcher = Dispatcher(true)
        val context = contextOf(dispatcher)
        val frame = Frame(context)
        val failure = IllegalStateException("failed")
        CommonUtils.resumeCancellableWith(CommonUtils.intercepted(frame), Result.success(5))
        // Nothing arrives until the queued task runs; run then installs the one-element context,
        // and the failure, stored as a FailedState, comes back as Result.failure.
        assertTrue(frame.log.isEmpty())
        dispatcher.tasks.removeAt(0).run()
        CommonUtils.resumeCancellableWith(CommonUtils.intercepted(frame), Result.failure(failure))
        dispatcher.tasks.removeAt(0).run()
        assertEquals(listOf(5, context, failure, context), frame.log)
        assertNull(ThreadContexts.current())
    }

    @Test
    fun resumeCancellableWithResumesInPlaceAndQueuesNestedResumes() {
        val context = contextOf(Dispatcher(false))
        val log = ArrayList<Any?>()
        val inner = Frame(context, log)
        val outer = Frame(context, log)
        // This inner resume starts while the outer frame is still running, so it is expected to
        // wait in the thread's event loop: 'outer done' is logged before 'inner', and the use
        // count is back to 0.
        outer.body = {
            CommonUtils.resumeCancellableWith(CommonUtils.intercepted(inner), Result.success("inner"))
            log.add("outer done")
        }
        CommonUtils.resumeCancellableWith(CommonUtils.intercepted(outer), Result.success("outer"))
        assertEquals(listOf("outer", context, "outer done", "inner", context), log)
        assertNull(ThreadContexts.current())
        assertEquals(0L, EventLoops.current().useCount)
    }

    @Test
    fun resumeCancellableWithHandlesCancelledJobsAndFailingFrames() {
        val job = Job()
        val cancelled = Frame(contextOf(Dispatcher(false), job))
        CommonUtils.resumeCancellableWith(CommonUtils.intercepted(cancelled), Result.success(1))
        assertSame(job.cancellation, cancelled.log[0])

        val failure = IllegalStateException("frame failed")
        val failing = Frame(contextOf(Dispatcher(false)))
        failing.body = { throw failure }
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        val uncaught = ArrayList<Throwable>()
        // The thrown failure is expected to reach this thread's handler as the cause of a wrapping
        // error, not to propagate; finally puts the previous handler back.
        thread.setUncaughtExceptionHandler { _, error -> uncaught.add(error) }
        try {
            CommonUtils.resumeCancellableWith(CommonUtils.intercepted(failing), Result.success(1))
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
        assertSame(failure, uncaught.single().cause)
        assertNull(ThreadContexts.current())

        val plain = object : Resumable {
            val results = ArrayList<Result<Any?>>()
            override val context = contextOf()
            override fun resumeWith(result: Result<Any?>) {
                results.add(result)
            }
        }
        CommonUtils.resumeCancellableWith(plain, Result.success(2))
        assertEquals(listOf(Result.success(2)), plain.results)
    }
}
